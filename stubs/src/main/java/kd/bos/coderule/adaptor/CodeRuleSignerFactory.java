// Stand-in for the host platform (not the real kd.bos API): a code-rule signer over bos_coderule_maxserial in the store.
package kd.bos.coderule.adaptor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleSignerFactory {

    private CodeRuleSignerFactory() {
    }

    public static CodeRuleSigner newInstance() {
        return (codeRuleId, sortItemValue, step) -> {
            DynamicObject[] serials = BusinessDataServiceHelper.load("bos_coderule_maxserial", "coderuleid,sortitemvalue,step",
                    new QFilter[]{new QFilter("coderuleid", "=", codeRuleId), new QFilter("sortitemvalue", "=", sortItemValue)});
            for (DynamicObject serial : serials) {
                serial.set("step", step);
            }
            SaveServiceHelper.save(serials);
        };
    }
}
