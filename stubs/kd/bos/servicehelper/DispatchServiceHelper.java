// Stand-in for the host platform's service dispatcher; serves the WBS lookup from table bd_wbs.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        // Only this one service method is served and any other throws, and cloudId and appId go
        // unused, where the platform dispatches any named service.
        if (!"BdWbsService".equals(serviceName) || !"queryBdWbsForProject".equals(methodName)) {
            throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
        Collection<?> projects = (Collection<?>) params[0];
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject wbs : DataStore.rows("bd_wbs")) {
            Object project = DataStore.read(wbs, "project");
            if (projects.stream().anyMatch(id -> Expr.same(id, project))) {
                Map<String, Object> row = new HashMap<>();
                row.put("wbsId", wbs.getPkValue());
                data.add(row);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
