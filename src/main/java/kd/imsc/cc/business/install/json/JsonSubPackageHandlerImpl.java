/*
 * Installs data sub-packages that are either a single JSON file or a zip of JSON data files plus
 * attachments. It checks the file suffix and the compare key, then imports each JSON data file
 * through the base class's batch sync modes. For zips, data files are read from an unzipped
 * directory beside the zip, which subPackageDataModify may first rewrite with replacement rules.
 * The zip itself is streamed twice: first for data files and attachment uploads, then for
 * attachment descriptors. Before each batch, beforeBatchImport imports sub-entity records found
 * under "subData", for the entities a subclass returns from getSubEntityList.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.helper.AttachAndPictureTransHelper;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.exception.CcBizException;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

/**
 * @Description: 数据包中存储的是JSON文件。
 */
public class JsonSubPackageHandlerImpl extends AbstractSubPackageHandler {

    private static final Log logger = LogFactory.getLog(JsonSubPackageHandlerImpl.class);

    private static final String FILE_SUFFIX_JSON = ".json";

    /**
     * Key inside each record's map that holds sub-entity data, itself keyed by entity number and
     * then by sub-record id.
     */
    protected static final String SUB_DATA = "subData";

    /**
     * Zip entries ending with this are attachment descriptors: the data pass and
     * subPackageDataModify skip them, and only the second zip pass imports them.
     */
    public static final String ATTACH_FILE_SUFFIX = "_attach.json";
    //附件zip包判断统一变量
    public static final String ATTACH_DIR_SUFFIX = "attach";
    /**
     * Entries under this prefix are attachment files that are uploaded as temporary attachments;
     * the bare directory entry equal to this value is skipped.
     */
    public static final String ATTACH_FILENAME_PREFIX = "attach/";

    /**
     * 子数据包检查，验证文件数据的格式等是否符合要求。
     *
     * @param configInfo 子数据包配置信息。
     * @return 检查结果。
     */
    @Override
    public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
        // 基础检查。
        SubDataCheckResult checkResult = super.checkSubDataPackageFile(configInfo);
        // When the base check fails, its result is returned unchanged and the JSON-specific checks
        // are not run.
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        logger.info("开始Json格式数据包 {} 特定检查!", configInfo.getFileName());
        // 文件格式检查 json、zip。
        if (!configInfo.getFileName().endsWith(FILE_SUFFIX_JSON) && !configInfo.getFileName().endsWith(".zip")) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”文件格式异常，只允许JSON格式。", "JsonSubPackageHandlerImpl_0", "imsc-cc"), configInfo.getFileName()));
            return checkResult;
        }

        // 检查是否说明了对象序列化时基础资料的配置方式
        if (configInfo.getInstallInfo().getCompareKey() < 0) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”未说明对象序列化时基础资料如何配置。", "JsonSubPackageHandlerImpl_1", "imsc-cc"), configInfo.getFileName()));
            return checkResult;
        }

        checkResult.setSuccess(true);
        return checkResult;
    }

    @Override
    public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info) {
        // The result is named after the file, or gets an empty name when configInfo is null, so
        // the error below can still be reported.
        SubDataInstallResult result = new SubDataInstallResult(
                configInfo == null ? "" : configInfo.getFileName());
        if (configInfo == null || info == null) {
            result.setError(ResManager.loadKDString("安装入参异常，请重新启动。", "JsonSubPackageHandlerImpl_2", "imsc-cc"));
            return result;
        }

        // 导入前执行。
        beforeImportPacket(configInfo, info, result);
        // 如果存在错误，终止运行。
        if (!result.isSuccess()) {
            // beforeImportPacket may mark the result as failed; in that case no file is opened.
            return result;
        }

        String fileName = configInfo.getFileName();
        File file = new File(
                configInfo.getFileDirectory() + File.separator + configInfo.getFileName());
        // A name with neither suffix matches no branch, and the result is returned as
        // beforeImportPacket left it.
        if (fileName.endsWith(FILE_SUFFIX_JSON)) {
            try (InputStream inputStream = Files.newInputStream(file.toPath())) {
                parseFileAndImport(inputStream, result, configInfo, info);
            } catch (Exception e) {
                // Any exception, including one raised while parsing or importing, ends the install
                // with the message appended to the read-error text.
                logger.error(e);
                return result.setError(
                        ResManager.loadKDString("文件读取发生异常。", "JsonSubPackageHandlerImpl_7", "imsc-cc")
                                + e.getMessage());
            }
        } else if (fileName.endsWith(".zip")) {
            // Running sums across all data entries of the zip; each entry's own counts arrive
            // through result.getParam().
            int totalCount = 0;
            int successCount = 0;
            // 数据文件从解压目录读取，其中已是按所选基础资料修改后的内容
            File unzipDir = new File(configInfo.getFileDirectory() + File.separator
                    + IprmFileUtils.getFileNameWithOutExtension(fileName));
            try (
                    InputStream in = Files.newInputStream(file.toPath());
                    ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("GBK"))
            ) {
                ZipEntry nextEntry;
                while ((nextEntry = zipInputStream.getNextEntry()) != null) {
                    String name = nextEntry.getName();
                    // Descriptors wait for the second pass, and the bare "attach/" entry has no
                    // content to upload.
                    if (name.endsWith(ATTACH_FILE_SUFFIX) || ATTACH_FILENAME_PREFIX.equals(name)) {
                        continue;
                    }
                    // The whole attachment is buffered in memory before upload; read returns -1 at
                    // the end of the current entry, not the end of the zip.
                    if (name.startsWith(ATTACH_FILENAME_PREFIX)) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                        }
                        AttachAndPictureTransHelper.uploadAttachTemp(name, new ByteArrayInputStream(bos.toByteArray()), result);
                    } else {
                        // The zip's own bytes for this entry are not read; the same relative path
                        // is read from the unzipped directory, which holds any replacements made
                        // by subPackageDataModify.
                        parseFileAndImport(new ByteArrayInputStream(Files.readAllBytes(new File(unzipDir, name).toPath())),
                                result, configInfo, info);
                        Map<String, Object> param = result.getParam();
                        // getOrDefault yields 0 when parseFileAndImport stopped before recording
                        // counts. Example: files with 10 total/8 success and 5/5 give totalCount
                        // 15 and successCount 13.
                        int batchSuccessCount = (Integer) param.getOrDefault("successCount", 0);
                        int batchTotalCount = (Integer) param.getOrDefault("totalCount", 0);
                        totalCount += batchTotalCount;
                        successCount += batchSuccessCount;
                        // Zeroing after each entry stops a later entry that fails before writing
                        // counts from adding this entry's numbers a second time.
                        param.put("totalCount", 0);
                        param.put("successCount", 0);
                        param.put("failedCount", 0);
                    }
                }
                // The running totals replace the zeroed per-entry values once every entry has been
                // read, and become the result's counts.
                Map<String, Object> param = result.getParam();
                param.put("totalCount", totalCount);
                param.put("successCount", successCount);
                param.put("failedCount", totalCount - successCount);
                // These overwrite the total and failed values that the last parseFileAndImport
                // call set on the result. With the example above, total is 15 and failed is 2.
                result.setTotal(totalCount);
                result.setFailed(totalCount - successCount);
            } catch (IOException e) {
                // Only IOException is caught here, and its text is appended rather than set;
                // runtime exceptions thrown by the import propagate to the caller.
                logger.error(e);
                return result.append(
                        ResManager.loadKDString("文件读取发生异常。", "JsonSubPackageHandlerImpl_7", "imsc-cc") + e);
            }

            // The second pass starts only after the first has finished, so every attach/ file has
            // been uploaded before any descriptor is imported.
            try (
                    InputStream in = Files.newInputStream(file.toPath());
                    ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("GBK"))
            ) {
                ZipEntry nextEntry;
                while ((nextEntry = zipInputStream.getNextEntry()) != null) {
                    String name = nextEntry.getName();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    // Every entry is read to its end, but only descriptor entries are passed on.
                    if (name.endsWith(ATTACH_FILE_SUFFIX)) {
                        AttachAndPictureTransHelper.importAttContent(new ByteArrayInputStream(bos.toByteArray()), name, result);
                    }
                }
            } catch (IOException e) {
                logger.error(e);
                return result.append(
                        ResManager.loadKDString("文件读取发生异常。", "JsonSubPackageHandlerImpl_7", "imsc-cc") + e);
            }
        }
        return result;
    }

    private void parseFileAndImport(InputStream inputStream, SubDataInstallResult result, SubDataConfigureInfo configInfo, SubDataInstallInfo info) {
        // An empty key-field setting falls back to matching records on "id".
        String keyFields = info.getKeyFields();
        if (StringUtils.isEmpty(keyFields)) {
            keyFields = "id";
        }
        String dataImportType = info.getDataImportType();
        // A null result means the stream failed to read; an empty file is rejected by the same
        // check.
        String dataStr = readSubDataFromStorage(inputStream);
        if (StringUtils.isEmpty(dataStr)) {
            result.setError(String.format(ResManager.loadKDString("文件“%1$s”读取异常。", "JsonSubPackageHandlerImpl_3", "imsc-cc"), configInfo.getFileName()));
            return;
        }

        JSONObject dataObj;
        try {
            // Parsing into a LinkedHashMap keeps the file's record order, so the id set below
            // iterates in file order.
            dataObj = new JSONObject(JSON.parseObject(dataStr,
                    new TypeReference<LinkedHashMap<String, Object>>() {
                    }));
        } catch (JSONException e) {
            result.setError(String.format(ResManager.loadKDString("文件“%1$s”转换JSON异常。", "JsonSubPackageHandlerImpl_4", "imsc-cc"), configInfo.getFileName()));
            return;
        }
        // entityType is a required top-level key; every other top-level key is treated as a record
        // id.
        if (StringUtils.isEmpty(dataObj.getString("entityType"))) {
            result.setError(String.format(ResManager.loadKDString("没有获取到文件“%1$s”中的实体类型entityType，文件可能被窜改或已损坏，请检查。", "JsonSubPackageHandlerImpl_5",
                    "imsc-cc"), configInfo.getFileName()));
            return;
        }
        String entityType = dataObj.getString("entityType");
        // The key is removed first because idSet is a live key view of dataObj and must contain
        // only record ids.
        dataObj.remove("entityType");
        // 全部ID
        Set<String> idSet = dataObj.keySet();
        JsonInstallingInfoRecord infoRecord = null;
        // Sync mode 1 selects the rollback mode; every other value selects the resume mode.
        if (configInfo.getSynMode() == 1) {
            infoRecord = synOnBatchRollbackMode(dataObj, entityType, idSet, keyFields, dataImportType, info.getCompareKey());
        } else {
            infoRecord = synOnBatchResumeMode(dataObj, entityType, idSet, keyFields, dataImportType, info.getCompareKey());
        }
        if (infoRecord == null) {
            result.setError(ResManager.loadKDString("JSON导入失败，请检查数据。", "JsonSubPackageHandlerImpl_6", "imsc-cc"));
            return;
        }
        // 压缩包按文件累计的总数与成功数
        result.getParam().put("totalCount", infoRecord.getParam().get("totalSize"));
        result.getParam().put("successCount", infoRecord.getParam().get("successCount"));
        // On failure, the failed count, the total and the error text are all copied from the
        // install record.
        if (!infoRecord.isSuccess()) {
            result.setSuccess(false);
            result.setFailed((Integer)infoRecord.getParam().get("failCount"));
            result.setTotal((Integer)infoRecord.getParam().get("totalSize"));
            result.setError(infoRecord.getErrorStr());
            return;
        }
        // On success, the total is taken from the record and the failed count is zero.
        result.setTotal((Integer)infoRecord.getParam().get("totalSize"));
        result.setFailed(0);
    }

    @Override
    public void subPackageDataModify(SubDataConfigureInfo configInfo, DataPackageModifyResult result) {
        // Nothing is rewritten when configInfo is null or isModifySourceData reports no change.
        if (configInfo == null || !isModifySourceData(result)) {
            return;
        }
        // zip格式
        try {
            // Only top-level files of the unzipped directory are rewritten; subdirectories such as
            // attach are skipped and not entered.
            if (IprmFileUtils.isFileZipFormatWithFileName(configInfo.getFileName())) {
                File unzipDirectory = new File(new File(configInfo.getFileDirectory())
                        + File.separator + IprmFileUtils.getFileNameWithOutExtension(configInfo.getFileName()));
                File[] listFiles = unzipDirectory.listFiles();
                for (int i = 0; i < listFiles.length; i++) {
                    File listFile = listFiles[i];
                    if (listFile.getName().endsWith(ATTACH_FILE_SUFFIX)
                            || listFile.isDirectory()) {
                        continue;
                    }
                    // JSON文件处理
                    simpleJSONFileModify(result.getReplaceRegMap(), listFile);
                }
            } else {
                // A plain JSON package is rewritten in place in its own directory.
                simpleJSONFileModify(result.getReplaceRegMap(),
                        new File(new File(configInfo.getFileDirectory())
                                + File.separator + configInfo.getFileName()));
            }
        } catch (IOException e) {
            // A rewrite failure is only logged, so the install still goes ahead with whichever
            // files exist.
            logger.error("数据修正失败", e);
        }
    }

    @Override
    protected void beforeBatchImport(List<Object> idList, JSONObject dataMap,
                                     JsonInstallingInfoRecord installInfoRecord, String dataImportType) {
        // By default there are no sub-entities, so only the log line runs; subclasses override
        // getSubEntityList to add them.
        List<EntityMappingInfo> subEntityList = getSubEntityList();
        if (subEntityList == null || subEntityList.isEmpty()) {
            logger.info("没有需要导入的子实体数据。");
            return;
        }
        for (EntityMappingInfo subEntityInfo : subEntityList) {
            // Sub-entities are imported in list order, and a CcBizException from any of them
            // aborts the remaining ones.
            subEntityImport(idList, dataMap, subEntityInfo, dataImportType);
        }
    }

    protected List<EntityMappingInfo> getSubEntityList() {
        return Collections.emptyList();
    }

    protected int batchImportSave(String entityNumber, List<Object> mainIdList, Map<String, Object> subDataEntityMap,
                                  String keyFields, String dataImportType, AbstractSubPackageHandler.BatchSaveType batchSaveType) {
        // A fresh record keeps sub-entity counts and errors separate from the main batch's record.
        JsonInstallingInfoRecord installInfoRecord = new JsonInstallingInfoRecord();
        JSONObject subDataEntityJsonObj = new JSONObject();
        subDataEntityJsonObj.putAll(subDataEntityMap);
        // The main id count only sizes the list; the ids come from the sub-data keys.
        List<Object> subIdList = new ArrayList<>(mainIdList.size());
        subDataEntityMap.keySet().forEach(id -> {
            // Map keys are strings, so each one is converted by idConvert for the sub-entity
            // before the batch import.
            subIdList.add(JsonDynamicConvertHelper.idConvert(entityNumber, id));
        });
        // The returned value is the count that subEntityImport compares with the number of
        // sub-records.
        return batchImport(installInfoRecord, entityNumber, subIdList, subDataEntityJsonObj, keyFields, dataImportType,
                batchSaveType);
    }

    public void subEntityImport(List<Object> idList, JSONObject dataMap, EntityMappingInfo subEntityInfo, String dataImportType) {
        // 子实体标识。
        String entityNumber = subEntityInfo.getEntityNumber();
        // Gathers this entity's sub-records from every main record in the batch into one map.
        Map<String, Object> subEntityDataMap = new HashMap<String, Object>(idList.size());
        for (Object id : idList) {
            // Each value in dataMap is a record map that may hold a subData map keyed by entity
            // number.
            Map<String, Object> allData = (Map<String, Object>) dataMap.get(id);

            Map<String, Object> subDataMap =  (Map<String, Object>)allData.get(SUB_DATA);
            if (subDataMap == null || subDataMap.isEmpty()) {
               continue;
            }
            Map<String, Object> entityDataMap = (Map<String, Object>)subDataMap.get(entityNumber);
            if (entityDataMap == null || entityDataMap.isEmpty()) {
                continue;
            }
            // A sub-record id repeated across main records keeps only the last record's data and
            // counts once. Example: records A and B that both hold sub-id 7 give a map of size 1.
            subEntityDataMap.putAll(entityDataMap);
        }
        if (subEntityDataMap.isEmpty()) {
            return;
        }
        int successCount = batchImportSave(entityNumber, idList, subEntityDataMap, subEntityInfo.getKeyFields(),
                dataImportType, subEntityInfo.getBatchSaveType());
        logger.info("实体" + entityNumber + "成功数量：" + successCount);
        // Any shortfall aborts the import. Example: 5 sub-records with 4 saved throws with the
        // entity, 5 and 4 in the message.
        if (successCount < subEntityDataMap.size()) {
            String error = ResManager.loadKDString("子实体”%1$s“总数 ”%2$s“ 导入成功数量”%3$s“",
                    "JsonSubPackageHandlerImpl_8", "imsc-cc", entityNumber, subEntityDataMap.size(), successCount);
            throw new CcBizException(error);
        }
    }

    @Override
    public boolean isZipFileNeedUnzip() {
        // Returning true asks for zip packages to be unzipped; installPacket and
        // subPackageDataModify both read data files from the unzipped directory.
        return true;
    }

    /**
     * 从输入流读取子数据内容，读取失败时返回 null。
     */
    private String readSubDataFromStorage(InputStream inputStream) {
        try {
            // The content is decoded as UTF-8, unlike the GBK used for zip entry names.
            return IOUtils.toString(() -> inputStream, Charsets.toCharset("UTF-8"));
        } catch (IOException e) {
            logger.error("读取文件名称异常", e);
        }
        return null;
    }

    private void simpleJSONFileModify(Map<String, Object> replaceRegMap, File srcFile) throws IOException {
        JsonSheetHandler sheetHandler = new JsonSheetHandler(replaceRegMap);

        // readJSONDataByModify produces a modified copy; when it returns null or the file does not
        // exist, the source file is left as it was.
        final File newFile = JsonImportHandler.readJSONDataByModify(srcFile, sheetHandler);
        if (newFile != null && newFile.exists()) {
            String absolutePath = srcFile.getAbsolutePath();
            // The original becomes a backup, e.g. data.json becomes data.json_bak, and the copy
            // then takes its name. Both rename results are only logged, so a failed rename is not
            // reported.
            boolean backedUp = srcFile.renameTo(new File(absolutePath + "_bak"));
            boolean renamed = newFile.renameTo(new File(absolutePath));
            logger.info("bakUp {} renameTo {}", backedUp, renamed);
        }
    }

    /**
     * @Description: 实体映射配置
     */
    public static class EntityMappingInfo {
        /**
         * 实体标识。
         */
        private String entityNumber;
        /**
         * 主实体关联字段。
         */
        private String mainEntityRelationKey;
        /**
         * 子实体查询字段。
         */
        private String subEntityQueryKey;
        /**
         * 字段。用于匹配，导入时更新value和这个字段相同的。
         */
        private String keyFields = "id";
        /**
         * 保存方式。默认自动处理。
         */
        private AbstractSubPackageHandler.BatchSaveType batchSaveType = AbstractSubPackageHandler.BatchSaveType.AUTO;

        /**
         * Defaults the save type to AUTO.
         */
        public EntityMappingInfo(String entityNumber, String mainEntityRelationKey, String subEntityQueryKey,
                                 String keyFields) {
            this(entityNumber, mainEntityRelationKey, subEntityQueryKey, keyFields, BatchSaveType.AUTO);
        }

        public EntityMappingInfo(String entityNumber, String mainEntityRelationKey, String subEntityQueryKey) {
            // Defaults the key field to "id" and the save type to AUTO.
            this(entityNumber, mainEntityRelationKey, subEntityQueryKey, "id", BatchSaveType.AUTO);
        }

        /**
         * Every constructor ends here, so the field initializers are always overwritten; passing
         * null keyFields leaves it null rather than "id".
         */
        public EntityMappingInfo(String entityNumber, String mainEntityRelationKey, String subEntityQueryKey,
                                 String keyFields, AbstractSubPackageHandler.BatchSaveType batchSaveType) {
            this.entityNumber = entityNumber;
            this.mainEntityRelationKey = mainEntityRelationKey;
            this.subEntityQueryKey = subEntityQueryKey;
            this.keyFields = keyFields;
            this.batchSaveType = batchSaveType;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getMainEntityRelationKey() {
            return mainEntityRelationKey;
        }

        public void setMainEntityRelationKey(String mainEntityRelationKey) {
            this.mainEntityRelationKey = mainEntityRelationKey;
        }

        public String getSubEntityQueryKey() {
            return subEntityQueryKey;
        }

        public void setSubEntityQueryKey(String subEntityQueryKey) {
            this.subEntityQueryKey = subEntityQueryKey;
        }

        public String getKeyFields() {
            return keyFields;
        }

        public void setKeyFields(String keyFields) {
            this.keyFields = keyFields;
        }

        public AbstractSubPackageHandler.BatchSaveType getBatchSaveType() {
            return batchSaveType;
        }

    }

}
