/*
 * Imports business items together with two child entities: parameter relations
 * (bd_busitemrelparam) and bill relations (bd_businessitembill). After the main batch import,
 * afterBatchImportForSpecial deletes the existing rows of each child entity for the imported item
 * ids and then imports them again from the JSON through subEntityImport. Child rows are therefore
 * replaced, not merged. beforeBatchImport is overridden with an empty body.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;

/**
 * 业务项数据处理
 */
public class BusinessItemImpl extends JsonSubPackageHandlerImpl {

    private static final Log logger = LogFactory.getLog(BusinessItemImpl.class);


    /**
     * @return 需要处理的子动态实体列表（包括具体的实体名、所属父实体的字段名、在导入前是否删除现有数据）
     */
    @Override
    protected List<EntityMappingInfo> getSubEntityList() {
        // The capacity of 2 matches the two mappings added below.
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>(2);
        // Each mapping gives the child entity, two id field names, a comma-led key field list and
        // the SAVE batch type.
        entityMappingInfoList.add(new EntityMappingInfo("bd_busitemrelparam", "paramnumber_id", "paramid_id",
                ",businessitem_id,paramid_id", AbstractSubPackageHandler.BatchSaveType.SAVE));
        entityMappingInfoList.add(new EntityMappingInfo("bd_businessitembill", "billtype_id", "billtype_id",
                ",businessitem_id,billtype_id", AbstractSubPackageHandler.BatchSaveType.SAVE));
        return entityMappingInfoList;
    }

    /**
     * 批量导入数据前执行的操作
     *
     * @param idList
     * @param dataMap
     * @param installInfoRecord
     */
    @Override
    protected void beforeBatchImport(List<Object> idList, JSONObject dataMap, JsonInstallingInfoRecord installInfoRecord,
                                     String dataImportType) {
    }

    @Override
    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, String dataImportType) {
        List<EntityMappingInfo> subEntityList = getSubEntityList();
        if (subEntityList == null || subEntityList.isEmpty()) {
            return;
        }
        for (EntityMappingInfo subEntityInfo : subEntityList) {
            // 先删除业务项已有的子实体数据
            logger.info("报账业务类型子实体处理{}", JSONObject.toJSONString(idList));
            // Deletion happens only when ids exist. A null or empty list skips the delete but
            // still reaches subEntityImport.
            if (CollectionUtils.isNotEmpty(idList)) {
                DeleteServiceHelper
                        .delete(subEntityInfo.getEntityNumber(), new QFilter[] {new QFilter(
                                "businessitem.id", "in", idList)});
            }

            // 子实体保存
            subEntityImport(idList, dataMap, subEntityInfo, dataImportType);
        }
    }
}
