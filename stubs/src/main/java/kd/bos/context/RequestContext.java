// Stand-in for the host platform (not the real kd.bos API): the one current request - user, org,
// account, tenant and language. Settings, read at call time: stub.user.id (default 1),
// stub.org.id (default 100000), stub.account.id (default "stub_account"),
// stub.tenant.id (default "stub_tenant"), stub.lang (default zh_CN).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("stub.user.id", "1"));
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("stub.org.id", "100000"));
    }

    public String getAccountId() {
        return System.getProperty("stub.account.id", "stub_account");
    }

    public String getTenantId() {
        return System.getProperty("stub.tenant.id", "stub_tenant");
    }

    public Lang getLang() {
        return Lang.valueOf(System.getProperty("stub.lang", "zh_CN"));
    }
}
