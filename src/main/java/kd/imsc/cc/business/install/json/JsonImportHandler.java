/*
 * Imports keyed JSON records into one entity in batches and reports how many were saved. Both
 * public sync methods store the compare key in a thread-local, run batchInstallProcess and then
 * clear the key; rollback mode wraps the whole run in one new transaction and rolls it back when
 * any error was recorded, while resume mode keeps the batches that committed. batchInstallProcess
 * splits the ids into batches, gives each batch a transaction from getImportTransaction, builds
 * and saves the objects through batchImport and doBatchSave, and runs afterBatchImport on the same
 * ids. Errors are gathered as text in the shared JsonInstallingInfoRecord and are not thrown.
 * readJSONDataByModify separately rewrites an import file through JsonSheetHandler.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.utils.CommonUtils;

import org.apache.commons.io.FileUtils;

/**
 * @Description: JSON数据批量导入处理
 **/
public class JsonImportHandler {

    private static final Log logger = LogFactory.getLog(JsonImportHandler.class);

    /**
     * Compare key for the current import, read by batchImport at each field fill; only the two
     * sync methods set and remove it, so on any other path get() returns null.
     */
    private static ThreadLocal<Integer> compareKeyHolder = new ThreadLocal<>();
    /**
     * Default number of ids per batch, which is also the number of records per save call in
     * batchInstallProcess.
     */
    private static final int BATCH_SIZE = 2000;

    private JsonImportHandler() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 批量导入回滚模式，出现错误时整体回滚
     */
    public static JsonInstallingInfoRecord synOnBatchRollbackMode(JSONObject dataMap, String entityName, Set<String> idSet,
                                                                  String keyFields, String dataImportType, int compareKey) {
        // With nothing to import the method returns null rather than an empty record, so callers
        // must check for null.
        if (dataMap == null || idSet == null || idSet.isEmpty()) {
            return null;
        }

        int totalSize = idSet.size();
        logger.info("引入开始， size：{}" + totalSize);

        compareKeyHolder.set(compareKey);

        JsonInstallingInfoRecord installingInfoRecord = new JsonInstallingInfoRecord();
        // Every batch transaction opened inside this block sees REQUIRES_NEW and so joins this one
        // through getImportTransaction, which lets the single rollback below undo every batch,
        // including batches that saved without error.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                installingInfoRecord = batchInstallProcess(dataMap, entityName, idSet, totalSize, keyFields, dataImportType);
                // Any error text, even from one failed record, becomes an exception so that the
                // catch marks the outer transaction for rollback; the exception is not rethrown,
                // and the record with its error text is still returned.
                if (!StringUtils.isEmpty(installingInfoRecord.getErrorStr())) {
                    throw new KdXkIprmException(installingInfoRecord.getErrorStr(), 10001);
                }
            } catch (Exception importError) {
                txHandle.markRollback();
            }
        }
        // The key is cleared after the transaction closes, so a pooled thread does not carry this
        // compare key into a later import.
        compareKeyHolder.remove();

        return installingInfoRecord;
    }

    /**
     * 批量导入接续模式
     */
    public static JsonInstallingInfoRecord synOnBatchResumeMode(JSONObject dataMap, String entityName, Set<String> idSet,
                                                                String keyFields, String dataImportType, int compareKey) {
        if (dataMap == null || idSet == null || idSet.isEmpty()) {
            return null;
        }

        int totalSize = idSet.size();
        logger.info("引入开始， size：{}" + totalSize);

        compareKeyHolder.set(compareKey);

        // There is no enclosing transaction here, so each batch follows the caller's propagation,
        // and batches that saved stay saved when a later batch fails.
        JsonInstallingInfoRecord installProcessRecord = batchInstallProcess(dataMap, entityName, idSet, totalSize, keyFields, dataImportType);

        compareKeyHolder.remove();

        return installProcessRecord;
    }

    /**
     * @Description 修改json文件,将原字段id修改为新建记录的id
     */
    public static File readJSONDataByModify(File inputFile, JsonSheetHandler sheetHandler) throws IOException {
        if (null == inputFile || !inputFile.exists()) {
            throw new IOException(ResManager.loadKDString("文件不存在，请提交评价反馈或稍后再试。",
                    "JsonImportHelper_0", "imsc-cc", new Object[0]));
        }

        // The output file sits beside the input with a "new_" prefix, e.g. /data/a.json becomes
        // /data/new_a.json; an older output with that name is deleted first.
        File newFile = new File(inputFile.getParentFile().getAbsolutePath() + File.separator + "new_" + inputFile.getName());
        if (newFile.exists()) {
            // 文件存在时先删除
            FileUtils.delete(newFile);
        }

        String readStr = FileUtils.readFileToString(inputFile, StandardCharsets.UTF_8);

        try {
            // The whole file is read as UTF-8 and parsed in memory, modified in place by the sheet
            // handler, and written back as UTF-8.
            JSONObject modify = sheetHandler.modify(JSONObject.parseObject(readStr));
            FileUtils.writeByteArrayToFile(newFile, modify.toString().getBytes(StandardCharsets.UTF_8));
            return newFile;
        } catch (JSONException e) {
            // Parse and shape errors are rethrown as a JSONException with a localized message, and
            // the original exception is kept as the cause.
            throw new JSONException(ResManager.loadKDString("JSON格式文件异常，请检查。",
                    "JsonImportHelper_1", "imsc-cc", new Object[0]), e);
        }
    }

    /**
     * @Description  各方式导入代码主体都是一样的
     */
    protected static JsonInstallingInfoRecord batchInstallProcess(JSONObject dataMap, String entityName, Set<String> idSet,
                                                                  int totalSize, String keyFields, String dataImportType) {
        int i = 0;
        int successCount = 0;

        JsonInstallingInfoRecord installInfoRecord = new JsonInstallingInfoRecord();

        List<Object> ids = new ArrayList<>(BATCH_SIZE);
        int batchSize = BATCH_SIZE;
        // Records of bd_accounttype are flushed one per batch, so in resume mode each one is saved
        // and rolled back in its own transaction instead of in groups of 2000.
        if (StringUtils.equals(entityName, "bd_accounttype")) {
            batchSize = 1;
        }

        for (Object id : idSet) {
            ids.add(JsonDynamicConvertHelper.idConvert(entityName, id));
            i++;
            // A batch is flushed when i reaches a multiple of batchSize or the last id; with 4500
            // ids and a size of 2000, flushes happen at i = 2000, 4000 and 4500, and the last
            // batch holds 500 ids.
            if (i % batchSize != 0 && i != totalSize) {
                continue;
            }

            // Each batch opens a transaction that follows the caller's current propagation. A
            // batch that throws is marked for rollback (in rollback mode with every batch), is not
            // counted, and the loop goes on with the next batch.
            TXHandle txHandle = getImportTransaction();
            try {
                try {
                    // batchImport counts only the records the save reported as saved;
                    // afterBatchImport runs in the same transaction, so an exception from it also
                    // rolls the batch back and drops that batch's count.
                    int batchSuccessCount = batchImport(installInfoRecord, entityName, ids, dataMap, keyFields, dataImportType);
                    afterBatchImport(entityName, ids); //保存后的处理
                    successCount += batchSuccessCount;
                    logger.info(String.format("批次%1$s处理成功%2$s条数据！", i, successCount));
                } catch (Exception importError) {
                    logger.error("json分批处理出错", importError);
                    txHandle.markRollback();
                }
            } finally {
                if (txHandle != null) {
                    txHandle.close();
                }
                // ids is cleared after every batch, so a failed batch is not sent again with the
                // next one.
                ids.clear();
            }
        }
        // The summary goes in front of the per-record reasons, e.g. "4500 total, 4300 succeeded,
        // reasons: ..." when 200 records failed.
        if (totalSize != successCount) {
            installInfoRecord.getError().insert(0, String.format(ResManager.loadKDString("共%1$s条数据，处理成功%2$s条数据，错误原因：",
                    "JsonImportHelper_2", "imsc-cc", new Object[0]), totalSize, successCount));
        }
        // failCount is derived, so records that failed field filling, failed save validation or
        // belonged to a failed batch all count as failures.
        Map<String, Object> param = new HashMap<>(2);
        param.put("successCount", successCount);
        param.put("failCount", totalSize - successCount);
        param.put("totalSize", totalSize);
        installInfoRecord.setParam(param);
        logger.info(String.format("共%1$s条数据，处理成功%2$s条数据！", totalSize, successCount));
        return installInfoRecord;
    }

    /**
     * @Description   保存后的处理
     */
    protected static void afterBatchImport(String entityName, List<Object> ids) { //保存后的处理
        // Only evt_subscription has post-save work; for any other entity this method does nothing.
        if (StringUtils.equals(entityName, "evt_subscription")) {
            DynamicObject[] savedSubscriptions = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("evt_subscription"));
            Map<String, List<String>> needCachedEvtNumMap = new HashMap<>(ids.size());
            String groupNumber;

            for (DynamicObject o : savedSubscriptions) {
                String evtNumber = o.getString("eventnumber");
                // The group is the text before the first dot, e.g. "hr.onboard.done" goes into
                // group "hr"; an event number without a dot goes into "defaultGroup".
                if (evtNumber.contains(".")) {
                    groupNumber = evtNumber.split("\\.")[0];
                } else {
                    groupNumber = "defaultGroup";
                }
                List<String> groupEvents = needCachedEvtNumMap.computeIfAbsent(groupNumber, k -> new ArrayList<>());
                groupEvents.add(evtNumber);
            }

            // Each group's event numbers are added to a set in the shared "workflow" cache under
            // "<accountId>.evt.cacheEvent.<group>", with Integer.MAX_VALUE as the expiry argument.
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());
            StringBuilder sb = new StringBuilder();
            sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent");
            Set<Map.Entry<String, List<String>>> entrySet = needCachedEvtNumMap.entrySet();
            for (Map.Entry<String, List<String>> entry : entrySet) {
                String cacheKey = String.format("%s.%s", sb, entry.getKey());
                cache.addToSet(cacheKey, entry.getValue().toArray(new String[0]), Integer.MAX_VALUE);
            }
        }
    }

    /**
     * @Description 数据的前置处理
     */
    protected void beforeBatchImport(List<Object> idList, JSONObject dataMap, SubDataInstallResult outputParams, SubDataInstallInfo installInfo) {

    }

    /**
     * @Description 数据保存后的处理
     */
    protected void afterBatchImport(List<Object> idList, JSONObject dataMap, SubDataInstallResult outputParams) {

    }

    /**
     * @Description 数据保存后的处理
     */
    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, SubDataInstallResult outputParams) {

    }

    /**
     * @Description 批量导入
     */
    public static int batchImport(JsonInstallingInfoRecord installInfoRecord, String entityName, List<Object> ids,
            JSONObject dataMap, String keyFields, String dataImportType) {
        List<DynamicObject> saveDyList = new ArrayList<>();
        BatchModal batchModal = new BatchModal();
        Map<String, DynamicObject> idsMap;
        // Type "new" skips the lookup, so every id becomes a new object that carries that id; any
        // other type loads existing objects by keyFields and updates the ones it finds.
        if (StringUtils.equals(dataImportType, "new")) {
            // 不检查是否存在，直接新建导入
            idsMap = new HashMap<>(2);
        } else {
            idsMap = JsonDynamicConvertHelper.loadDyObjToMap(entityName, keyFields, dataMap, ids);
        }
        for (Object id : ids) {
            // id is the value returned by idConvert. dataMap is read with that object, while idsMap
            // is keyed by its string form.
            Map<String, Object> alldata = (Map) dataMap.get(id);
            // For example, a numeric id 1001 finds the entry stored under "1001"; a hit means
            // update (op 2) and a miss means create (op 1).
            DynamicObject dyObj = idsMap.get(id.toString());
            if (dyObj != null) {
                batchModal.dynamicObject = dyObj;
                batchModal.op = 2;
            } else {
                //新增
                batchModal.dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                //设置id
                batchModal.dynamicObject.set("id", id);
                batchModal.op = 1;
            }
            // batchModal is reused for every id and reset at the end of each pass, so this check
            // is true here; the second check below is the one that drops records whose field fill
            // failed.
            if (batchModal.isSuccess()) {
                try {
                    // Fields are filled in order: plain fields from the record map, then base-data
                    // references from its "bd" sub-map, then special fields; a failure at any step
                    // leaves a partly filled object that is not saved.
                    JsonDynamicConvertHelper.map2DynamicObject(batchModal.dynamicObject, batchModal.op, alldata, compareKeyHolder.get());
                    JsonDynamicConvertHelper.setBdProperties((Map) alldata.get("bd"), batchModal.dynamicObject, batchModal.op, compareKeyHolder.get());
                    JsonDynamicConvertHelper.specialFieldFill(batchModal.dynamicObject);
                } catch (KdXkIprmException e) {
                    logger.error(" id:{} 字段赋值出现未检查到的异常：{} ", id, CommonUtils.getExceptionDetailInfo(e));
                    installInfoRecord.append(String.format(ResManager.loadKDString("%1$s %2$s 的字段赋值出现异常。%n",
                            "JsonImportHelper_3", "imsc-cc", new Object[0]),
                            batchModal.dynamicObject.getDynamicObjectType().getDisplayName(), entityName), e);
                    // Marking the record as failed keeps it out of saveDyList; the error is
                    // appended with the entity's display name and the loop moves on to the next
                    // id.
                    batchModal.success = 1;
                } catch (Exception e) {
                    logger.error("id {} 字段赋值出现未检查到的异常：{}", id, CommonUtils.getExceptionDetailInfo(e));
                    installInfoRecord.append(String.format(ResManager.loadKDString("“%1$s”（%2$s）的字段赋值出现未检查到的异常。%n",
                            "JsonImportHelper_4", "imsc-cc", new Object[0]),
                            batchModal.dynamicObject.getDynamicObjectType().getDisplayName(), entityName), e);
                    batchModal.success = 1;
                }
            }
            if (batchModal.isSuccess()) {
                saveDyList.add(batchModal.dynamicObject);
            }
            batchModal.reset();
        }
        // One save call covers every record of the batch that filled without error; the returned
        // count is what batchInstallProcess adds to successCount.
        return doBatchSave(installInfoRecord, entityName, saveDyList);
    }

    /**
     * @Description 按实体批次保存
     */
    private static int doBatchSave(JsonInstallingInfoRecord infoRecord, String entityName, List<DynamicObject> saveDy) {
        int success = 0;
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("isStrict", "false");
        // result starts as a non-null failed result, so when saveOperate throws, the code still
        // reaches the failure branch and returns 0.
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        try {
            result = SaveServiceHelper.saveOperate(entityName, saveDy.toArray(new DynamicObject[0]), option);
        } catch (Exception e) {
            infoRecord.append(String.format(ResManager.loadKDString("保存时出现异常。异常原因：%1$s。",
                    "JsonImportHelper_5", "imsc-cc", new Object[0]), e.getMessage()));
        }
        // A null result from saveOperate is recorded as a plain save failure and counts as zero
        // saved.
        if (result == null) {
            infoRecord.append(ResManager.loadKDString("保存失败，请检查数据。", "JsonImportHelper_6",
                    "imsc-cc", new Object[0]));
            infoRecord.append("\n");
            return 0;
        }
        // Any unsuccessful result counts zero for the whole batch; the generic message, the result
        // message and every error or validation message are appended, followed by a newline.
        if (!result.isSuccess()) {
            infoRecord.append(ResManager.loadKDString("保存失败，请检查数据。", "JsonImportHelper_6",
                    "imsc-cc", new Object[0])).append(result.getMessage());
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            if (allErrorOrValidateInfo != null) {
                allErrorOrValidateInfo.forEach(x -> infoRecord.getError().append(x.getMessage()));
            }
            infoRecord.append("\n");
        } else {
            // On success the count is the number of primary keys the save reports as saved.
            success = result.getSuccessPkIds().size();
        }

        return success;
    }

    /**
     * @Description JSON批量导入时按当前事务传播方式获取事务
     */
    private static TXHandle getImportTransaction() {
        // The current propagation decides the batch transaction: in rollback mode it is the
        // REQUIRES_NEW opened by synOnBatchRollbackMode, and in resume mode it is whatever the
        // caller set up.
        Propagation importTransactionType = TX.getPropagation();
        TXHandle txHandle = null;
        // REQUIRED and NESTED are mirrored; inside a requires-new transaction the batch joins it,
        // so that its rollback undoes every batch. Any other propagation falls back to
        // notSupported.
        switch (importTransactionType) {
            case REQUIRES_NEW:
                txHandle = TX.required();
                break;
            case REQUIRED:
                txHandle = TX.required();
                break;
            case NESTED:
                txHandle = TX.nested();
                break;
            default:
                txHandle = TX.notSupported();
                break;
        }

        return txHandle;
    }

    /**
     * @Description 批量导入模型对象
     */
    public static class BatchModal {
        /**
         * Object being built for the current id, either loaded for an update or newly created.
         */
        private DynamicObject dynamicObject;
        /**
         * 1 for a new object, 2 for an update of a loaded object, and 0 after reset.
         */
        private int op;
        /**
         * 0 means the record is still good; batchImport sets it to 1 when field filling fails.
         */
        private int success = 0;

        /**
         * @Description 执行操作是否成功
         */
        public boolean isSuccess() {
            return success == 0;
        }

        /**
         * @Description 初始化
         */
        public void reset() {
            this.dynamicObject = null;
            this.op = 0;
            this.success = 0;
        }
    }
}
