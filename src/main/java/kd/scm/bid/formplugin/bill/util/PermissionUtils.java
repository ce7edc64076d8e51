package kd.scm.bid.formplugin.bill.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具
 */
public class PermissionUtils {

    /** Whether the current user holds the permission item on that form of that app in that organisation. */
    public static boolean checkPermission(String permItem, long orgId, String appId, String formId) {
        return PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getUserId()), orgId, appId,
                formId, permItem);
    }
}
