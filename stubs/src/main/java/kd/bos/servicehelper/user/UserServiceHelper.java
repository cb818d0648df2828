// Stand-in for the host platform (not the real kd.bos API): the current user (RequestContext). The user is read
// from bos_user in the store; when absent there, a bos_user object is made from the settings
// stub.user.number (default "admin") and stub.user.name (default "管理员").
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static DynamicObject getCurrentUser(String fields) {
        long id = getCurrentUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", fields, new QFilter[]{new QFilter("id", "=", id)});
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", id);
            user.set("number", System.getProperty("stub.user.number", "admin"));
            user.set("name", System.getProperty("stub.user.name", "管理员"));
        }
        return user;
    }
}
