package kd.bd.mpdm.business.productdept;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产部门查询
 */
public class ProductDeptQueryHelper {

    /**
     * Ids of the departments of the org that are marked as production departments.
     */
    public static Set<Long> getProductDeptIds(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("fisproduce", "=", Boolean.TRUE));
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query("bd_dept", "id", filter.toArray()).forEach(dept -> ids.add(dept.getLong("id")));
        return ids;
    }
}
