// Stand-in for the host platform (not the real kd.bos API): function permissions - everything is allowed unless refused.
// Setting: stub.permission.refuse = comma-separated entries, each a permission item, a form id, "formId:permItem",
// or "*" (refuses all); a check matching any entry is refused.
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String formId, String permItem) {
        List<String> refused = Arrays.asList(System.getProperty("stub.permission.refuse", "").split(","));
        return !(refused.contains("*") || refused.contains(permItem) || refused.contains(formId)
                || refused.contains(formId + ":" + permItem));
    }
}
