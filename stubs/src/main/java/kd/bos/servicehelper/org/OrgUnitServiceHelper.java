// Stand-in for the host platform (not the real kd.bos API): organisation properties, read from bos_org in the store;
// an org absent there has number and name from the settings stub.org.number (default "100000") and
// stub.org.name (default "默认组织").
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static Map<String, Object> getOrgProperty(long orgId, List<String> properties) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", String.join(",", properties),
                new QFilter[]{new QFilter("id", "=", orgId)});
        Map<String, Object> result = new HashMap<>();
        for (String property : properties) {
            if (org != null) {
                result.put(property, org.get(property));
            } else if ("number".equals(property)) {
                result.put(property, System.getProperty("stub.org.number", "100000"));
            } else if ("name".equals(property)) {
                result.put(property, System.getProperty("stub.org.name", "默认组织"));
            }
        }
        return result;
    }
}
