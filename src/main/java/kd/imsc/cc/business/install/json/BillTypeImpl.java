/*
 * Imports bill-type parameters from a JSON sub-package. Before the import, it checks the current
 * user's permission within the application of the form being installed, and the result of that
 * check sets the install result's success flag. getSubEntityList declares a single mapping named
 * billTypeParameter. batchImportSave does not save entities row by row; it walks a two-level map
 * and writes each parameter value through ParameterWriter.
 */
package kd.imsc.cc.business.install.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.cc.business.helper.PermissionHelper;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * 单据类型数据处理
 */
public class BillTypeImpl extends JsonSubPackageHandlerImpl {

    @Override
    protected void beforeImportPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info,
                                      SubDataInstallResult sdpOutputParams) {
        // The parent setup runs first, and the setSuccess call below then sets the flag from this
        // handler's own permission check.
        super.beforeImportPacket(configInfo, info, sdpOutputParams);
        // The application id is read from the metadata of the form being installed, so permission
        // is checked within that form's own application rather than a fixed one.
        String appId = EntityMetadataCache.getDataEntityType(info.getFormId()).getAppId();
        boolean checked = PermissionHelper
                .checkPermissions(UserServiceHelper.getCurrentUserId(), appId, info.getFormId(), info.getEntityId(),
                        sdpOutputParams, "47156aff000000ac", "4715a0df000000ac");
        sdpOutputParams.setSuccess(checked);
    }

    /**
     * @return 需要处理的子动态实体列表（包括具体的实体名、所属父实体的字段名、在导入前是否删除现有数据）
     */
    @Override
    protected List<EntityMappingInfo> getSubEntityList() {
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>();
        // The mapping carries only the entity name; both field names are null.
        EntityMappingInfo billTypeParameter = new EntityMappingInfo("billTypeParameter", null, null);
        entityMappingInfoList.add(billTypeParameter);
        return entityMappingInfoList;
    }

    /**
     * 批量保存涉及修改的实体数据
     *
     * @return 返回成功插入的记录数
     */
    @Override
    protected int batchImportSave(String entityNumber, List<Object> mainIdList, Map<String, Object> subDataEntityMap,
                                  String keyFields, String dataImportType,
                                  AbstractSubPackageHandler.BatchSaveType batchSaveType) {
        int successCount = 0;
        // 遍历subDataEntityMap，键为单据类型id，值为该单据类型的参数
        Set<Map.Entry<String, Object>> subDataEntries = subDataEntityMap.entrySet();
        for (Map.Entry<String, Object> dataEntry : subDataEntries) {
            // Each outer value is cast to a map of parameter name to string value, and the outer
            // key must parse as a long. For example, key "123" becomes bill type id 123L, while a
            // non-numeric key throws NumberFormatException after earlier parameters have already
            // been written.
            Map<String, Object> jsonDataMap = (Map<String, Object>) dataEntry.getValue();
            Set<Map.Entry<String, Object>> jsonDataEntries = jsonDataMap.entrySet();
            for (Map.Entry<String, Object> jsonDataEntry : jsonDataEntries) {
                ParameterWriter
                        .saveBillTypeParameter(jsonDataEntry.getKey(), Long.parseLong(dataEntry.getKey()),
                                (String) jsonDataEntry.getValue());
                // The count is per parameter written, not per bill type. Two bill types with three
                // parameters each return 6.
                successCount += 1;

            }
        }
        return successCount;
    }
}
