/*
 * Imports code rules with two child entities, condition properties and their values, saved in SAVE
 * batches. Before the import, it checks the current user's permission against a fixed application
 * id. After the batch import, it compares two step values for each saved rule: the step of the
 * sequence-type rule entry stored in the database, and the step in the imported JSON. When the two
 * are equal and positive, it pushes that step to every serial counter recorded for the rule in
 * bos_coderule_maxserial, through CodeRuleSigner.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.cc.business.helper.PermissionHelper;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * 编码规则处理
 */
public class CodeRuleImpl extends JsonSubPackageHandlerImpl {

    /**
     * 序号
     */
    private static final String CODE_RULE_TYPE_SEQ = "16";
    // 权限的基础平台应用标识ID
    private static final String CHECKRIGHT_APPID = "18XR3MJ0W0ET";

    /**
     * @return 需要处理的子动态实体列表（包括具体的实体名、所属父实体的字段名）
     */
    @Override
    protected List<EntityMappingInfo> getSubEntityList() {
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>();
        // Both child mappings use "id" as the second field name.
        EntityMappingInfo coderuleappcondpro = new EntityMappingInfo("bos_coderuleappcondpro", "property_id", "id");
        entityMappingInfoList.add(coderuleappcondpro);

        EntityMappingInfo crappcondprovalue = new EntityMappingInfo("bos_crappcondprovalue", "propertyvalue_id", "id");
        entityMappingInfoList.add(crappcondprovalue);
        return entityMappingInfoList;
    }

    @Override
    protected void beforeImportPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info,
                                      SubDataInstallResult sdpOutputParams) {
        // Unlike BillTypeImpl, this handler checks permission against the constant
        // CHECKRIGHT_APPID, not the form's own application.
        super.beforeImportPacket(configInfo, info, sdpOutputParams);
        boolean checked = PermissionHelper
                .checkPermissions(UserServiceHelper.getCurrentUserId(), CHECKRIGHT_APPID, info.getFormId(),
                        info.getEntityId(), sdpOutputParams, "47156aff000000ac", "4715a0df000000ac");
        sdpOutputParams.setSuccess(checked);
    }

    @Override
    protected void afterBatchImport(List<Object> idList, JSONObject dataMap,
                                    JsonInstallingInfoRecord installInfoRecord) {

        // 查询当前的步长
        DynamicObject[] codeRules =
                BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("bos_coderule"));
        // 遍历规则，找到规则类型为序号， 操作流水号实体，修改步长
        for (DynamicObject codeRule : codeRules) {
            // The database side reads ruleentry from the loaded rule, while the JSON side below
            // reads the same ruleentry shape nested under the rule's "data" object.
            DynamicObjectCollection ruleEntry = codeRule.getDynamicObjectCollection("ruleentry");
            String id = codeRule.getString("id");
            // 原有的步长
            int databaseStep = 0;
            // If several entries have the sequence type, the last one's step is kept.
            for (DynamicObject ruleEntryObj : ruleEntry) {
                String attributeType = ruleEntryObj.getString("attributetype");
                if (attributeType.equals(CODE_RULE_TYPE_SEQ)) {
                    databaseStep = ruleEntryObj.getInt("step");
                }
            }
            // 新的步长
            JSONObject codeRuleObj = dataMap.getJSONObject(id);
            // dataMap is keyed by the rule id as a string, the same id read from the loaded rule.
            JSONObject codeRuleData = codeRuleObj.getJSONObject("data");
            JSONArray ruleEntryArr = codeRuleData.getJSONArray("ruleentry");
            // This follows the same rule as the database side: the last sequence entry wins, and
            // the step stays 0 if none is found.
            int newStep = 0;
            for (int i = 0; i < ruleEntryArr.size(); i++) {
                JSONObject ruleEntryObj = ruleEntryArr.getJSONObject(i);
                String attributeType = ruleEntryObj.getString("attributetype");
                if (attributeType.equals(CODE_RULE_TYPE_SEQ)) {
                    newStep = ruleEntryObj.getIntValue("step");
                }
            }
            // 步长一致时，同步更新各分类项流水号的步长
            if (databaseStep > 0 && databaseStep == newStep) {
                // For example, a database step of 2 and a JSON step of 2 update every sort item to
                // 2. A database step of 2 with a JSON step of 5 changes nothing, and so does a
                // database step of 0.
                updateStepForSortItems(id, databaseStep);
            }

        }
    }

    @Override
    protected AbstractSubPackageHandler.BatchSaveType getBatchSaveType() {
        // Code rules are saved with the SAVE batch type.
        return AbstractSubPackageHandler.BatchSaveType.SAVE;
    }
    
    private void updateStepForSortItems(String codeRuleId, Integer newStep){
        QFilter qf = new QFilter("coderuleid", "=", codeRuleId);
        // Only the sortitemvalue field is loaded, since that value is all updateStep needs.
        DynamicObject[] codeRuleMaxSerial = BusinessDataServiceHelper.load( "bos_coderule_maxserial",
                "sortitemvalue", new QFilter[] {qf});
        for (DynamicObject maxSerial:codeRuleMaxSerial) {
            String sortItemValue = maxSerial.getString("sortitemvalue");
            CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance();
            // Makes one updateStep call per serial row found for the rule; a rule with no rows
            // gets no updates.
            codeRuleSigner.updateStep(codeRuleId, sortItemValue, newStep);
        }
        
    }
}
