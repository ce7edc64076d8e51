/*
 * Stand-in for the host platform (kd.bos API): roles and permissions, read from the stand-in store's
 * perm_userrole rows (user, role) and perm_grant rows (user, org, appid, entitynum, permitem).
 */
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roles = new HashSet<>();
        for (DynamicObject userRole : DataStore.select("perm_userrole", new QFilter("user", "=", userId).toArray())) {
            roles.add(userRole.getString("role"));
        }
        return roles;
    }

    /** Whether the user was granted the permission item on that form of that app in that organisation. */
    public static boolean checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItem) {
        return QueryServiceHelper.exists("perm_grant", new QFilter[] {new QFilter("user", "=", userId),
                new QFilter("org", "=", orgId), new QFilter("appid", "=", appId),
                new QFilter("entitynum", "=", entityNum), new QFilter("permitem", "=", permItem)});
    }
}
