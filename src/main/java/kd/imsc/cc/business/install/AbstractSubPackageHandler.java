/*
 * Checks a sub data package's configuration and files, then imports its JSON records into a
 * business entity in batches. The two sync methods store a compare key in a thread-local and call
 * batchInstallProcess, which splits the ids into batches and runs each batch in a transaction
 * chosen from the current propagation. For each batch, batchImport turns every JSON record into a
 * loaded or newly created DynamicObject, and doBatchSave picks how to save them. Subclasses can
 * change behaviour through the batch hooks, the save type and the unzip decision. Success, fail
 * and total counts end up in the param map of the returned record.
 */
package kd.imsc.cc.business.install;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.cc.business.helper.TXHelper;
import kd.imsc.cc.business.install.json.JsonDynamicConvertHelper;
import kd.imsc.cc.business.install.json.JsonInstallingInfoRecord;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.exception.CcBizException;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.utils.CommonUtils;

/**
 * Subclasses inherit the check and import flow and override only hooks such as getBatchSaveType,
 * beforeBatchImport, afterBatchImport and afterBatchImportForSpecial.
 */
public abstract class AbstractSubPackageHandler implements ISubPackageHandler {

    private static final Log logger = LogFactory.getLog(AbstractSubPackageHandler.class);

    /**
     * 线程独立变量：数据比较标识
     */
    private static ThreadLocal<Integer> compareKeyHolder = new ThreadLocal<>();

    //单次批量导入大小
    private static final int BATCH_SIZE = 2000;


    /**
     * 子单据检查完整性
     *
     * @param configInfo 配置信息
     * @return 检查结果信息
     */
    @Override
    public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
        // Checks run in a fixed order and the first failure returns at once with its message, so
        // success is set only when every check passes. For example, a zip name with an empty
        // directory fails before any unzip is tried.
        SubDataCheckResult checkResult = new SubDataCheckResult();
        // 判断子包配置信息是否为空
        if (configInfo == null) {
            checkResult.setFail(ResManager.loadKDString("子包配置信息为空。", "AbstractSubPackageHandler_0", "imsc-cc"));
            return checkResult;
        }
        // This log runs before the file name is checked, so an empty name still shows up in the
        // log.
        logger.info("开始数据包{}基础检查，数据包存放文件夹路径为{}!", configInfo.getFileName(), configInfo.getFileDirectory());
        // 判断子包的文件名是否为空
        if (StringUtils.isEmpty(configInfo.getFileName())) {
            checkResult.setFail(ResManager.loadKDString("子包的文件名为空。", "AbstractSubPackageHandler_1", "imsc-cc"));
            return checkResult;
        }
        // 判断子包的文件存放路径是否为空，并判断子包的文件夹是否存在
        if (!IprmFileUtils.isFileExistWithFilePath(configInfo.getFileDirectory())) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”存放路径为空或不存在。", "AbstractSubPackageHandler_2", "imsc-cc"),
                    configInfo.getFileName()));
            return checkResult;
        }
        // 如果子包名称是.zip压缩包，检查存放路径是否为空，需要时解压
        // 如果子包名称是文件夹，则检查子包指定存放路径下是否有相关文件，如果没有则提示文件不存在
        if (IprmFileUtils.isFileZipFormatWithFileName(configInfo.getFileName())) {
            // For a zip package, the directory must hold at least one entry before any unzip is
            // attempted.
            if (IprmFileUtils.isFileDirectoryEmptyWithFilePath(configInfo.getFileDirectory())) {
                checkResult.setFail(String.format(ResManager.loadKDString("解压后子包“%1$s”文件存放路径为空。", "AbstractSubPackageHandler_3", "imsc-cc"),
                        configInfo.getFileName()));
                return checkResult;
            }
            //子包的zip包是否需要解压
            if (isZipFileNeedUnzip()) {
                try {
                    // The archive path is the directory joined with the file name by the platform
                    // separator, for example dir + File.separator + "a.zip".
                    unzipSubPackage(configInfo.getFileDirectory() + File.separator + configInfo.getFileName());
                } catch (IOException e) {
                    // An IOException from unzipping becomes a failed result instead of
                    // propagating, and the cause is kept only in the log.
                    logger.error(String.format("文件 %s 解压失败", configInfo.getFileName()), e);
                    checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”解压失败。", "AbstractSubPackageHandler_4", "imsc-cc"),
                            configInfo.getFileName()));
                    return checkResult;
                }
            }
        } else {
            // A name that is not a zip is treated as an entry that must already exist under the
            // directory.
            String subFilePath = configInfo.getFileDirectory() + File.separator + configInfo.getFileName();
            if (!IprmFileUtils.isFileExistWithFilePath(subFilePath)) {
                // Unlike the other messages, this one reports the full joined path rather than the
                // bare file name.
                checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1s”文件不存在。", "AbstractSubPackageHandler_5", "imsc-cc"),
                        subFilePath));
                return checkResult;
            }
        }
        // 检查子包是否有安装配置
        if (configInfo.getInstallInfo() == null) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1s”没有具体安装配置文件。", "AbstractSubPackageHandler_6", "imsc-cc"),
                    configInfo.getFileName()));
            return checkResult;
        }
        // 检查子包的安装配置是否符合规范
        SubDataInstallInfo installInfo = configInfo.getInstallInfo();
        // A package with install info but no form id fails, because the form id names the page
        // document to install into.
        if (StringUtils.isEmpty(installInfo.getFormId())) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1s”未安装到指定页面单据标识中。", "AbstractSubPackageHandler_7", "imsc-cc"),
                    configInfo.getFileName()));
            return checkResult;
        }
        checkResult.setSuccess(true);
        return checkResult;
    }

    /**
     * 修改子数据包
     *
     * @param configInfo 配置信息
     * @param modifyResult 打包任务管理器的出参
     */
    @Override
    public void subPackageDataModify(SubDataConfigureInfo configInfo, DataPackageModifyResult modifyResult) {
    }


    /**
     * 解压子包
     *
     * @param filePath 子包文件路径
     */
    protected void unzipSubPackage(String filePath) throws IOException {
        // Subclasses may override this to unzip differently, and the IOException is passed up to
        // the check, which turns it into a failed result.
        IprmFileUtils.unzipPackage(new File(filePath));
    }

    /**
     * 是否修改源数据
     *
     * @param modifyResult 打包任务管理器的出参
     * @return boolean
     */
    protected boolean isModifySourceData(DataPackageModifyResult modifyResult) {
        // Returns true only for an install that also replaces data and has a non-empty replace
        // map. A null result, or either flag off, gives false.
        if (modifyResult == null || !modifyResult.isInstall() || !modifyResult.isReplace()) {
            return false;
        }
        Map<String, Object> replaceRegMap = modifyResult.getReplaceRegMap();
        return replaceRegMap != null && !replaceRegMap.isEmpty();
    }


    /**
     * 在整体回滚的模式下，同步数据
     */
    public JsonInstallingInfoRecord synOnBatchRollbackMode(JSONObject dataMap, String entityName, Set<String> idSet,
        String keyFields, String dataImportType, int compareKey) {
        // Null data or an empty id set returns null before the thread-local is set, so callers
        // must handle a null record.
        if (dataMap == null || idSet == null || idSet.isEmpty()) {
            return null;
        }

        // size is the total record count, and it is used both for the batch boundary test and for
        // the fail counts.
        final int size = idSet.size(); //总数量
        logger.info("引入开始， size：{}" + size);

        //初始化线程级别的全局对象，供对象赋值时进行判断使用
        compareKeyHolder.set(compareKey);

        //批量保存时提示信息实例化
        JsonInstallingInfoRecord installInfoRecord = new JsonInstallingInfoRecord();

        // The save type is read once, so every batch in this run uses the same save path.
        BatchSaveType batchSaveType = getBatchSaveType();

        //整体事务开启
        try (TXHandle requiresNewTxHandle = TXHelper.getRequiresNewTxHandle()) {
            try {
                // The record is replaced by the one batchInstallProcess builds, which already
                // holds per-batch errors and counts.
                installInfoRecord = batchInstallProcess(dataMap, entityName, idSet, size, keyFields, dataImportType, batchSaveType);
                if (!StringUtils.isEmpty(installInfoRecord.getErrorStr())) {
                    // Error text means at least one batch failed. Turning it into an exception
                    // routes even a partial success into the rollback branch.
                    throw new KdXkIprmException(installInfoRecord.getErrorStr(), 10001);
                }
            } catch (Exception e) {
                // Any exception, including the one raised just above for error text, marks the
                // shared transaction for rollback, so one failed batch undoes every batch and no
                // row stays saved. The exception is not rethrown; the caller sees the failure only
                // through the returned record, which takes the message of any other exception.
                requiresNewTxHandle.markRollback();
                // When the record already has error text, the batch errors were logged earlier, so
                // only an unexpected exception is logged and its message added here.
                if (StringUtils.isEmpty(installInfoRecord.getErrorStr())) {
                    logger.error("json整体回滚模式处理出错", e);
                    installInfoRecord.append(e.getMessage());
                }
                // The counts are overwritten to show that nothing was kept after the rollback. For
                // 4500 ids the result is successCount 0, failCount 4500 and totalSize 4500.
                Map<String, Object> param = new HashMap<>(2);
                param.put("successCount", 0);
                param.put("failCount", size);
                param.put("totalSize", size);
                installInfoRecord.setParam(param);
            }
        }

        //去除本次线程级别的全局对象
        compareKeyHolder.remove();
        // The thread-local is cleared after the transaction block closes, so a reused pool thread
        // does not carry an old compare key.
        return installInfoRecord;
    }

    /**
     * 在逐批提交的模式下，同步数据
     */
    public JsonInstallingInfoRecord synOnBatchResumeMode(JSONObject dataMap, String entityName, Set<String> idSet,
        String keyFields, String dataImportType, int compareKey) {

        // Same guard as rollback mode: null data or no ids gives null, and no thread-local is set.
        if (dataMap == null || idSet == null || idSet.isEmpty()) {
            return null;
        }
        final int size = idSet.size(); //总数量
        logger.info("引入开始， size：{}" + size);

        //初始化线程级别的全局对象，供对象赋值时进行判断使用
        compareKeyHolder.set(compareKey);

        BatchSaveType batchSaveType = getBatchSaveType();

        // Each batch commits or rolls back on its own here, so earlier good batches stay saved
        // when a later one fails.
        try {
            // The finally block below clears the compare key even when batchInstallProcess throws.
            return batchInstallProcess(dataMap, entityName, idSet, size, keyFields, dataImportType, batchSaveType);
        } finally {
            //去除本次线程级别的全局对象
            compareKeyHolder.remove();
        }
    }


    /**
     * 批量安装数据
     *
     * @param dataMap        数据集合
     * @param entityName     实体名字
     * @param idSet          Id集合
     * @param size           数量
     * @param keyFields      主键字段
     * @param dataImportType 数据导入类型：非新增（默认）、新增
     * @return 安装记录
     */
    public JsonInstallingInfoRecord batchInstallProcess(JSONObject dataMap, String entityName,
        Set<String> idSet, int size, String keyFields, String dataImportType, BatchSaveType batchSaveType) {
        //已处理条数
        int i = 0;
        //成功条数
        int successCount = 0;
        //批量保存时提示信息实例化
        JsonInstallingInfoRecord installInfoRecord = new JsonInstallingInfoRecord();

        //每次批量读取的数据
        List<Object> ids = new ArrayList<>(BATCH_SIZE);

        // Batches default to 2000 ids, and the loop below saves whenever the batch size is reached
        // or the last id is read.
        int batchSize = BATCH_SIZE;
        //bd_accounttype 逐条处理
        if (StringUtils.equals(entityName, "bd_accounttype")) {
            // A batch size of 1 gives every bd_accounttype record its own transaction in resume
            // mode, so one bad record does not roll back others.
            batchSize = 1;
        }
        // Ids are converted per entity before use, so the converted objects are both the lookup
        // keys into dataMap and the ids set on new objects.
        for (Object id : idSet) {
            ids.add(JsonDynamicConvertHelper.idConvert(entityName, id));
            i++;
            //达到批次大小或总条数时执行保存
            if (i % batchSize == 0 || i == size) {
                //单批次成功条数
                int batchSuccessCount = 0;
                //单批次事务开启
                try (TXHandle batchHandle = getImportTransaction()) {
                    // Order inside the batch transaction is beforeBatchImport, then batchImport,
                    // then afterBatchImport, so the hooks share the batch's commit or rollback.
                    try {
                        //如果必须特殊处理json内容，在这一步进行处理
                        beforeBatchImport(ids, dataMap, installInfoRecord, dataImportType);
                        batchSuccessCount += batchImport(installInfoRecord, entityName, ids, dataMap, keyFields, dataImportType, batchSaveType);
                        afterBatchImport(ids, dataMap, installInfoRecord);
                        logger.info(String.format("批次%1$s处理成功%2$s条数据！", i, batchSuccessCount));
                        // Any shortfall fails the whole batch. With 2000 ids and 1990 saved, the
                        // partial-success message is thrown, the batch rolls back and its count
                        // becomes zero.
                        if (batchSuccessCount < ids.size()) {
                            String error;
                            if (batchSuccessCount == 0) {
                                error = String.format(ResManager.loadKDString(
                                    "实体”%1$s“批次总数 ”%2$s“ 导入成功数量”%3$s“，导入失败。",
                                    "AbstractSubPackageHandler_10", "imsc-cc"),
                                    entityName, ids.size(),
                                    batchSuccessCount);
                            } else {
                                error = String.format(ResManager.loadKDString(
                                    "实体”%1$s“批次总数 ”%2$s“ 导入成功数量”%3$s“，导入部分成功。",
                                    "AbstractSubPackageHandler_11", "imsc-cc"),
                                    entityName, ids.size(),
                                    batchSuccessCount);
                            }
                            throw new CcBizException(error);
                        }
                    } catch (Exception e) {
                        // The catch covers hook errors and the shortfall exception alike, and each
                        // adds one line to the record.
                        logger.error("json分批处理出错", e);
                        //json保存错误信息如果报错，则不执行保存后的逻辑信息，这里需要回滚
                        batchHandle.markRollback();
                        installInfoRecord.append(System.lineSeparator()).append(e.getMessage());
                        // 回滚后本批次没有成功的数据
                        batchSuccessCount = 0;
                    }
                }

                // 数据保存成功执行特殊处理逻辑
                if (batchSuccessCount == ids.size()) {
                    //单批次事务开启
                    try (TXHandle specialHandle = TX.requiresNew()) {
                        try {
                            // The special hook runs only after a fully saved batch, in its own new
                            // transaction. The batch counts as successful only if this hook does
                            // not throw CcBizException.
                            afterBatchImportForSpecial(ids, dataMap, dataImportType);
                            successCount += batchSuccessCount;
                        } catch (CcBizException e) {
                            logger.error("特殊处理处理出错", e);
                            // Rolling back here undoes only the hook's work; the batch data was
                            // already committed in its own transaction.
                            specialHandle.markRollback();
                            installInfoRecord.append(System.lineSeparator()).append(e.getMessage(), e);
                        }
                    }
                } else {
                    // After a rolled-back batch the count was reset to zero, so nothing is added.
                    successCount += batchSuccessCount;
                }
                // The list is cleared and reused for the next batch instead of being allocated
                // again.
                ids.clear();
            }
        }

        // A summary is placed before the batch errors only when some records failed. For example,
        // 4500 total with 4000 saved reads as 4500 data, 4000 succeeded.
        if (size != successCount) {
            installInfoRecord.getError().insert(0, String.format(ResManager.loadKDString(
                "共%1$s条数据，处理成功%2$s条数据。",
                "AbstractSubPackageHandler_12", "imsc-cc"), size, successCount));
        }
        // The param keys successCount, failCount and totalSize match those set in rollback mode,
        // so callers read both modes the same way.
        Map<String, Object> param = new HashMap<>(2);
        param.put("successCount", successCount);
        param.put("failCount", size - successCount);
        param.put("totalSize", size);
        installInfoRecord.setParam(param);
        logger.info(String.format("共%1$s条数据，处理成功%2$s条数据！", size, successCount));
        return installInfoRecord;
    }

    /**
     * AUTO picks the save path per entity. Subclasses override this to force a direct save or the
     * save operation.
     */
    protected BatchSaveType getBatchSaveType() {
        return BatchSaveType.AUTO;
    }


    /**
     * 具体的数据处理前的逻辑，部分包需要对数据包进行单独的处理
     *
     * @param configInfo       配置信息
     * @param info             安装配置信息
     * @param sdpOutputParams  执行结果
     */
    protected void beforeImportPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info,
        SubDataInstallResult sdpOutputParams) {
        // The default does nothing to the package and only marks the result successful.
        sdpOutputParams.setSuccess(true);
    }

    /**
     * json 批数据处理前业务逻辑
     *
     * @param idList
     * @param installInfoRecord
     * @param dataImportType
     */
    protected void beforeBatchImport(List<Object> idList, JSONObject dataMap,
            JsonInstallingInfoRecord installInfoRecord, String dataImportType) {

    }

    /**
     * json 批处理数据后业务逻辑
     *
     * @param idList
     * @param installInfoRecord
     */
    protected void afterBatchImport(List<Object> idList, JSONObject dataMap, JsonInstallingInfoRecord installInfoRecord) {

    }


    /**
     * json 每批数据处理完毕后，其他特殊处理
     *
     * @param idList
     * @param dataImportType
     */
    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, String dataImportType) {
    }


    /**
     * json 批量导入
     */
    public int batchImport(JsonInstallingInfoRecord installInfoRecord, String entityName, List<Object> ids,
        JSONObject dataMap, String keyFields, String dataImportType, BatchSaveType batchSaveType) {
        //批量保存集合
        List<DynamicObject> saveDyList = new ArrayList<>();
        // One BatchModal is reused for every record and reset at the end of each pass.
        BatchModal batchModal = new BatchModal();

        Map<String, DynamicObject> idsMap;
        // In "new" mode no existing rows are loaded, so every record is created as a new object.
        if (StringUtils.equals(dataImportType, "new")) {
            //新增模式，不需要查询全部数据来进行比较
            idsMap = new HashMap<>(2);
        } else {
            // Existing objects are keyed by the string form of their id, which is why the lookup
            // below uses id.toString().
            idsMap = JsonDynamicConvertHelper.loadDyObjToMap(entityName, keyFields, dataMap, ids);
        }

        for (Object id : ids) {
            // Each record is a map whose "data" and "bd" sub-maps hold plain field values and
            // basedata values.
            Map<String, Object> alldata = (Map) dataMap.get(id);

            DynamicObject dyObj = idsMap.get(id.toString());
            if (dyObj != null) {
                //设置为更新
                batchModal.dynamicObject = dyObj;
                // op 2 marks an update and op 1 a new object. The converters receive op so they
                // can treat the two cases differently.
                batchModal.op = 2;
            } else {
                //设置为新增
                batchModal.dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                // A new object takes the id from the package, so the saved row keeps the same id
                // as its source record.
                batchModal.dynamicObject.set("id", id);
                batchModal.op = 1;
            }

            if (!batchModal.isSuccess()) {
                continue;
            }
            // keyFields
            Set<String> keyFieldsSet = new HashSet<>(
                Arrays.asList(keyFields.trim().replaceFirst(",", "").split(",")));
            // The key-field message is built from the JSON input before conversion, so errors name
            // the record as it appears in the package. A keyFields of ",number,name" becomes
            // {number, name}.
            StringBuilder fieldMsg = buildFieldMsg(keyFieldsSet, batchModal.dynamicObject, alldata);
            try {
                //直接转换赋值
                JsonDynamicConvertHelper.map2DynamicObject(batchModal.dynamicObject,
                    batchModal.op, alldata, compareKeyHolder.get());
                // Basedata fields are filled from the "bd" sub-map after the plain fields.
                JsonDynamicConvertHelper.setBdProperties((Map) alldata.get("bd"), batchModal.dynamicObject,
                    batchModal.op, compareKeyHolder.get());
                //特殊字段填充
                JsonDynamicConvertHelper.specialFieldFill(batchModal.dynamicObject);
            } catch (KdXkIprmException e) {
                // A conversion error adds the record's key-field text and the message, and marks
                // the record failed so it is left out of the save.
                logger.error(e);
                if (StringUtils.isNotBlank(installInfoRecord.getError())) {
                    installInfoRecord.append(System.lineSeparator());
                }
                installInfoRecord.append(fieldMsg).append(e.getMessage());
                batchModal.success = 1;
            } catch (Exception e) {
                // Any other exception also drops only this record, and the message names the
                // entity by display name and by key.
                logger.error("id {} 字段赋值出现未检查到的异常：{}", id, CommonUtils.getExceptionDetailInfo(e));
                installInfoRecord.append(String.format(ResManager.loadKDString(
                    "“%1$s”（%2$s）的字段赋值出现未检查到的异常。%n",
                    "AbstractSubPackageHandler_14", "imsc-cc"),
                    batchModal.dynamicObject.getDynamicObjectType().getDisplayName(), entityName), e);
                batchModal.success = 1;
            }
            // Only records that converted without error are saved, so a failed record lowers the
            // saved count and the caller then treats the batch as failed.
            if (batchModal.isSuccess()) {
                saveDyList.add(batchModal.dynamicObject);
            }

            batchModal.reset();
        }
        // The list may be empty when every record failed to convert; it is still passed to the
        // save path chosen.
        return doBatchSave(entityName, saveDyList, installInfoRecord, batchSaveType);
    }

    /**
     * 通过保存操作批量保存
     *
     * @param installInfoRecord 错误信息
     * @param entityName 实体名字
     * @param saveDy     保存的 DynamicObject
     * @return int 保存成功的数据条数
     */
    private static int batchSaveBySaveOperate(JsonInstallingInfoRecord installInfoRecord, String entityName, List<DynamicObject> saveDy) {
        // The options skip the permission check and turn off strict mode for the platform save
        // operation.
        OperateOption option = OperateOption.create();
        // 设置忽略是否有权限的校验
        option.setVariableValue("ishasright", "true");
        // 设置忽略严格模式的校验
        option.setVariableValue("isStrict", "false");

        // The result starts as a failure, so if saveOperate throws, the code below still reports a
        // failed save and returns 0.
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(false);
        try {
            operationResult = SaveServiceHelper.saveOperate(entityName, saveDy.toArray(new DynamicObject[0]), option);
        } catch (Exception e) {
            installInfoRecord.append(
                String.format(ResManager.loadKDString("保存时出现异常。异常原因：%1$s。",
                    "AbstractSubPackageHandler_15", "imsc-cc"), e.getMessage()));
        }
        // A null result counts as a failure of the whole batch and saves nothing.
        if (operationResult == null) {
            installInfoRecord.append(
                ResManager.loadKDString("保存失败，请检查数据。",
                    "AbstractSubPackageHandler_16", "imsc-cc"));
            installInfoRecord.append("\n");
            return 0;
        }
        //校验是否有保存异常信息
        if (!operationResult.isSuccess()) {
            //是否有其他错误信息
            installInfoRecord.append(
                ResManager.loadKDString("保存失败，请检查数据。",
                    "AbstractSubPackageHandler_16", "imsc-cc"))
                .append(operationResult.getMessage());
            // Each error or validation message is added to the error text, after the overall
            // message.
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if (allErrorOrValidateInfo != null) {
                allErrorOrValidateInfo.forEach(
                    x -> installInfoRecord.getError().append(x.getMessage()));
            }
            installInfoRecord.append("\n");
            return 0;
        }
        // The count is the number of primary keys the operation reports as saved, and the caller
        // compares it with the batch size.
        return operationResult.getSuccessPkIds().size();
    }

    /**
     * 直接保存数据
     *
     * @param entityName 实体名字
     * @param saveDy     保存的 DynamicObject
     * @param installInfoRecord 错误信息
     * @return int 保存成功的数据条数
     */
    private int batchSaveByDbSave(String entityName, List<DynamicObject> saveDy, JsonInstallingInfoRecord installInfoRecord) {
        int success = 0;
        //直接使用Save方法，不对数据进行校验过滤
        try {
            // A direct save runs no operation validation, and the count is the length of the
            // returned array. An exception leaves it at 0 with the entity named in the error.
            success = SaveServiceHelper.save(saveDy.toArray(new DynamicObject[0])).length;
        } catch (Exception e) {
            logger.error(e);
            String error = String.format(ResManager.loadKDString(
                "json通过SaveServiceHelper.save()方法保存实体标识为“%1$s”的数据出现异常。",
                "AbstractSubPackageHandler_17", "imsc-cc"), entityName);
            installInfoRecord.append(error, e);
        }
        return success;
    }

    /**
     * 选择具体的保存方式
     *
     * @param entityName 实体名字
     * @param saveDy     保存的 DynamicObject
     * @param installInfoRecord 错误信息
     * @param batchSaveType 保存类型
     * @return int 保存成功的数据条数
     */
    private int doBatchSave(String entityName, List<DynamicObject> saveDy, JsonInstallingInfoRecord installInfoRecord, BatchSaveType batchSaveType) {
        int success = 0;
        // Switching on a null save type throws NullPointerException, as any switch on an enum
        // does. Values not listed fall to AUTO.
        switch (batchSaveType) {
            case SAVE:
                success = batchSaveByDbSave(entityName, saveDy, installInfoRecord);
                break;
            case SAVE_OPERATE:
                success = batchSaveBySaveOperate(installInfoRecord, entityName, saveDy);
                break;
            case AUTO:
            default:
                success = batchSaveAuto(entityName, saveDy, installInfoRecord);
                break;
        }
        return success;
    }

    /**
     * Uses the save operation when the entity metadata defines one, and otherwise saves directly
     * to the database.
     */
    private int batchSaveAuto(String entityName, List<DynamicObject> saveDy, JsonInstallingInfoRecord installInfoRecord) {
        int success = 0;
        // Operations are read from the metadata cache for the entity key on each call.
        Operations operations = EntityMetadataCache.getDataEntityOperations(entityName);
        if (operations.getSave() == null) {
            success = batchSaveByDbSave(entityName, saveDy, installInfoRecord);
        } else {
            success = batchSaveBySaveOperate(installInfoRecord, entityName, saveDy);
        }
        return success;
    }



    /**
     * 提示信息需要的filedMsg
     *
     * @param keyFieldsSet
     * @return
     */
    private static StringBuilder buildFieldMsg(Set<String> keyFieldsSet, DynamicObject dyo,
        Map<String, Object> allData) {
        // Builds text such as "Label【value】+Label2【value2】" for each key field on the entity. The
        // order follows HashSet iteration, not the order in keyFields.
        StringBuilder fieldMsg = new StringBuilder();

        Map<String, Object> billMap = (Map) allData.get("data");
        Map<String, Object> bdMap = (Map) allData.get("bd");

        for (String keyField : keyFieldsSet) {
            // Key fields that are not properties of the entity are skipped without notice.
            if (dyo != null
                    && dyo.getDataEntityType().getProperties().get(keyField) != null) {
                LocaleString keyName = dyo
                        .getDataEntityType().getProperties().get(keyField).getDisplayName();
                String keyNameString = "";
                if (keyName != null) {
                    keyNameString = keyName.getLocaleValue();
                } else if (StringUtils.equals(keyField, "id") && keyName == null) {
                    keyNameString = ResManager.loadKDString("内码",
                        "AbstractSubPackageHandler_18", "imsc-cc");
                }
                // A field with a blank label is left out of the message.
                if (StringUtils.isNotBlank(keyNameString)) {
                    String value = "";
                    if (dyo != null) {
                        IDataEntityProperty prop = dyo
                                .getDataEntityType().getProperties().get(keyField);
                        // For a basedata property the value is read from the fourth element of its
                        // "bd" list, and a list of three or fewer elements gives an empty value.
                        if (prop instanceof BasedataProp) {
                            if (bdMap.get(keyField) != null) {
                                List<String> valueList = (List<String>) bdMap.get(keyField);
                                if (CollectionUtils.isNotEmpty(valueList)
                                        && valueList.size() > 3) {
                                    value = valueList.get(3);
                                }
                            }
                        } else {
                            // Other fields take their raw value from the "data" sub-map, and a
                            // missing value prints as empty brackets.
                            value = (billMap.get(keyField) == null ? ""
                                    : String.valueOf(billMap.get(keyField)));
                        }
                    }
                    if (StringUtils.isBlank(value)) {
                        value = "";
                    }
                    // "+" goes only between entries, never before the first one.
                    if (StringUtils.isNotBlank(fieldMsg)) {
                        fieldMsg.append("+").append(keyNameString).append("【").append(value)
                                .append("】");
                    } else {
                        fieldMsg.append(keyNameString).append("【").append(value).append("】");
                    }
                }
            }
        }


        return fieldMsg;
    }


    private static TXHandle getImportTransaction() {
        // Follows the current propagation for the batch transaction; inside a requires-new
        // transaction the batch joins it, so that its rollback undoes every batch. Any propagation
        // not listed runs the batch without a transaction.
        Propagation importTransactionType = TX.getPropagation();
        TXHandle txHandle = null;
        switch (importTransactionType) {
            // Requires-new and required both map to TX.required(), so a batch joins the
            // transaction that is already open.
            case REQUIRES_NEW: {
                txHandle = TX.required();
                break;
            }
            case REQUIRED: {
                txHandle = TX.required();
                break;
            }
            case NESTED: {
                // Under nested propagation each batch gets a nested transaction, so marking it for
                // rollback affects only that batch.
                txHandle = TX.nested();
                break;
            }
            default: {
                txHandle = TX.notSupported();
                break;
            }
        }

        return txHandle;
    }

    /**
     * Per-record state while converting: the target object, op (1 new, 2 update, 0 after reset)
     * and a success flag.
     */
    public static class BatchModal {
        /**
         * Holds either the loaded object for an update or a new object with the package id.
         */
        private DynamicObject dynamicObject;
        private int op;
        //0 为成功，其他值为不成功
        private int success = 0;

        /**
         * Any non-zero success value means the record failed conversion and must not be saved.
         */
        public boolean isSuccess() {
            return success == 0;
        }

        /**
         * Clears all three fields so the next record starts as a fresh, successful entry.
         */
        public void reset() {
            this.dynamicObject = null;
            this.op = 0;
            this.success = 0;
        }
    }

    /**
     * Selects the save path for every batch in a run, and doBatchSave treats anything other than
     * SAVE or SAVE_OPERATE as AUTO.
     */
    public enum BatchSaveType {
        //自动处理
        AUTO,
        //直接save
        SAVE,
        //save操作
        SAVE_OPERATE,
    }


}
