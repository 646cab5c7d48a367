// Stand-in for the host platform's permission service: table perm_userorg of the data file.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.DataStore;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /** A user with no row in perm_userorg may use every org. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = DataStore.rows("perm_userorg").stream().filter(row -> row.getLong("user") == userId)
                .map(row -> row.getLong("org")).collect(Collectors.toList());
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }
}
