/*
 * Installs a data package: it downloads the package zip, unzips it, reads the package JSON
 * configuration into a list of sub-package configs, and then runs either a pre-check or the
 * install stage. The pre-check builds one modification config per sub-package and hands them to
 * the listeners. The install stage verifies each file's MD5 and picks a handler per sub-package
 * and install way. It then installs the chosen sub-packages in install-code order, logs the run
 * and reports progress and completion. The root directory, parsed config, sub-package list,
 * handler map and modify results are kept in fields between these steps, and release resets them.
 */
package kd.imsc.cc.business.proxy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.TaskHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.cc.business.factory.SubDataPackageDispatchFactory;
import kd.imsc.cc.business.helper.PermissionHelper;
import kd.imsc.cc.business.install.IDataPackageInstallListener;
import kd.imsc.cc.business.install.IDataPackagePreviewListener;
import kd.imsc.cc.business.install.ISubPackageHandler;
import kd.imsc.cc.business.install.json.JsonAdapterHelper;
import kd.imsc.cc.business.install.log.DataPackageInstallLogHelper;
import kd.imsc.cc.business.install.microservice.MicroSubPackageHandlerImpl;
import kd.imsc.cc.business.install.plugin.PluginAdapterHelper;
import kd.imsc.cc.business.resource.ResourceListProxy;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.enums.InstallWay;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.utils.CommonUtils;

import org.apache.commons.io.FileUtils;

/**
 * 数据安装流程统一调用代理
 */

public class DataPackageInstallerProxy {
    private static final Log logger = LogFactory.getLog(DataPackageInstallerProxy.class);

    /**
     * 数据包实例
     */
    private DataPackageInputModel inputModel;

    /**
     * 数据包文件根目录
     */
    private File dataPackageRootFile;

    /**
     * 子包处理器对象，<子包信息,子包处理器>
     */
    private Map<SubDataConfigureInfo, ISubPackageHandler> subDataInstallMap;

    /**
     * json配置文件对象
     */
    private JSONObject configObj;

    /**
     * 子包配置信息
     */
    private List<SubDataConfigureInfo> subDataConfigList;

    /**
     * 修改配置结果
     */
    private Map<String, DataPackageModifyResult> modifyResultMap;

    /**
     * 数据包安装事件监听器
     */
    private IDataPackageInstallListener listener;

    /**
     * 任务id
     */
    private String taskId;

    /**
     * 预览监听器
     */
    private IDataPackagePreviewListener previewListener;
    /**
     * Keyed by form id. The inner map's "dataImportType" and "keyFields" entries overwrite the
     * matching sub-package install info during config parsing; when null, the parsed config is
     * used unchanged.
     */
    private Map<String, Map<String, String>> resourceEntryConfig;

    /**
     * 数据包安装代理类构造方法
     * @param inputModel 数据包安装实例
     */
    public DataPackageInstallerProxy(DataPackageInputModel inputModel) {
        this.inputModel = inputModel;
        // Starts empty; subDataPackageFileCheck fills it, and release replaces it with a fresh
        // empty map.
        subDataInstallMap = new HashMap<>();
    }

    /**
     * 数据包安装代理类构造方法
     * @param inputModel 数据包安装实例
     * @param listener 安装接口监听器
     */
    public DataPackageInstallerProxy(DataPackageInputModel inputModel, IDataPackageInstallListener listener) {
        this(inputModel);
        this.listener = listener;
    }

    /**
     * 数据包安装代理类构造方法
     * @param inputModel 数据包安装实例
     * @param listener 安装接口监听器
     * @param taskId 任务id
     */
    public DataPackageInstallerProxy(DataPackageInputModel inputModel, IDataPackageInstallListener listener, String taskId, Map<String, Map<String, String>> resourceEntryConfig) {
        this(inputModel);
        this.listener = listener;
        this.taskId = taskId;
        // Stored for initDataPackageStreamParse, which applies it only after the sub-package list
        // has been parsed.
        this.resourceEntryConfig = resourceEntryConfig;
    }

    /**
     * 数据包安装代理类构造方法
     * @param inputModel 数据包安装实例
     * @param previewListener 预览的监听器
     */
    public DataPackageInstallerProxy(DataPackageInputModel inputModel, IDataPackagePreviewListener previewListener) {
        this(inputModel);
        // The preview listener only receives fail and modify-config callbacks, and its modify
        // callback's return value is not kept. The install stage therefore needs an install
        // listener to obtain modify results.
        this.previewListener = previewListener;
    }

    /**
     * 内容包安装预检查调用
     */
    public void invokeDataPackageInstallCheck() {
        // Passes true so the downloaded files and parsed state are dropped once the check ends.
        this.invokeDataPackageInstallCheck(true);
    }

    /**
     * 内容包安装预检查调用
     */
    public void invokeDataPackageInstallCheck(boolean release) {
        // With release false, the files and parsed list stay in place, so a later init on this
        // instance skips the download because subDataConfigList is not empty.
        try {
            if (inputModel == null) {
                // A null input is raised as a KdXkIprmException so it reaches listeners through
                // the same fail-event path as other errors.
                throw new KdXkIprmException(ResManager.loadKDString("安装流程入参异常。","DataPackageInstallerProxy_0","imsc-cc"),404);
            }

            //初始化
            init();

            //内容包安装预检查
            this.subDataPackageInstallPreCheck();
        } catch (KdXkIprmException e) {
            // Only KdXkIprmException is turned into a fail event here; any other runtime exception
            // propagates to the caller after the finally block has run.
            logger.error(e);
            sendInstallFailEvent(e.getCode(), e.getMessage());
        } finally {
            if (release) {
                release();
            }
        }
    }

    /**
     * 内容包加载调用
     */
    public void invokeDataPackageInstallStage() {
        // The pre-check and the install stage each call init. If the pre-check was run with
        // release on, this stage downloads and parses the package again.
        try {
            if (inputModel == null) {
                throw new KdXkIprmException(ResManager.loadKDString("安装流程入参异常。","DataPackageInstallerProxy_0","imsc-cc"),404);
            }

            //初始化
            init();

            //内容包总包检查
            totalDataPackageFileCheck();

            //内容包安装
            startSubDataPackageInstall();
        } catch (KdXkIprmException e) {
            logger.error("内容包加载异常：", e);
            sendInstallFailEvent(e.getCode(), e.getMessage());
        }catch (Exception e) {
            logger.error("内容包加载异常：", e);
            sendInstallFailEvent(500, ResManager.loadKDString("内容包加载失败，请稍后重试。","DataPackageInstallerProxy_1","imsc-cc"));
        }
        finally {
            // Runs after success or failure, so the unzipped files are deleted and another
            // invocation on this instance downloads again.
            release();
        }
    }


    /**
     * 文件下载
     */
    private void dataPackageDownload() throws KdXkIprmException {
        logger.info("inputModel {}",inputModel.toString());
        /*
         * 远程下载方法
         */
        File downloadDir = null;
        // Stays null if creating the temp directory fails; FileUtils.deleteQuietly accepts null.
        try {
          //根据pid为key[每次安装流程不变]
            String dirName = String.format("%s-",inputModel.getId());
            downloadDir = IprmFileUtils.createTempDirectory(dirName);
            File zipFile = new File(downloadDir.getAbsolutePath() + File.separator + inputModel.getId() + ".zip");
            // Only type "localtab" reads the zip from the attachment file service. Any other type,
            // including null, asks ResourceListProxy for a download URL for the package id.
            if("localtab".equals(inputModel.getType())){
                /*
                从服务器文件下载
                 */
                String resourceFileUrl = inputModel.getResourceFileUrl();
                if (StringUtils.isEmpty(resourceFileUrl)) {
                    throw new KdXkIprmException(ResManager.loadKDString("文件下载地址为空，请联系系统管理员。","DataPackageInstallerProxy_2","imsc-cc"), 10001);
                }
                FileService fs = FileServiceFactory.getAttachmentFileService();
                // Try-with-resources closes the service stream; REPLACE_EXISTING overwrites a zip
                // already present at that path.
                try (InputStream in=fs.getInputStream(resourceFileUrl)) {
                    Files.copy(in,zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                dataPackageRootFile = IprmFileUtils.unzipPackage(zipFile);
            }else {
                /*
                 * 从资源下载地址下载
                 */
                String url = ResourceListProxy.downloadFile(inputModel.getId());
                if (StringUtils.isEmpty(url)) {
                    throw new KdXkIprmException(ResManager.loadKDString("文件下载地址为空，请联系系统管理员。","DataPackageInstallerProxy_2","imsc-cc"), 10001);
                }
                // Uses a 5000 ms connect timeout and a 120000 ms read timeout.
                FileUtils.copyURLToFile(IprmFileUtils.linkToURL(url), zipFile, 5000, 120000);
                dataPackageRootFile = IprmFileUtils.unzipPackage(zipFile);
            }
            logger.info("downLoad file finish  dirPath {}",dataPackageRootFile.getAbsolutePath());
        } catch (Exception e) {
            logger.error("文件下载失败|", e);
            // release cannot find the folder of a failed download, so it is deleted here.
            FileUtils.deleteQuietly(downloadDir);
            throw new KdXkIprmException(ResManager.loadKDString("文件下载失败，请检查数据包是否存在并且可用。","DataPackageInstallerProxy_3","imsc-cc"), e, 1004);
        }

    }

    /**
     * 初始化,下载资源文件
     */
    private void init() throws KdXkIprmException {
        // Downloads and parses only when no sub-package list is held. A list left by an unreleased
        // earlier call is reused together with the existing dataPackageRootFile.
        if (subDataConfigList == null || subDataConfigList.isEmpty()) {
            // 下载资源
            dataPackageDownload();

            // 获取安装配置
            initDataPackageStreamParse();
        }
    }
    /**
     * 内容包JSON流解析
     */
    private void initDataPackageStreamParse() throws KdXkIprmException {
        if (null != dataPackageRootFile && dataPackageRootFile.exists()) {
            // The default configuration file name is tried first, and the prefixed name is used
            // only if it is missing.
            File configureFile = new File(dataPackageRootFile.getAbsolutePath() + File.separator + "datapackage_configure.json");
            if (!configureFile.exists()) {
                configureFile = new File(dataPackageRootFile.getAbsolutePath() + File.separator + "cc_datapackage_configure.json");
                if (!configureFile.exists()) {
                    throw new KdXkIprmException(ResManager.loadKDString("数据安装包配置文件不存在","DataPackageInstallerProxy_5","imsc-cc", new Object[0]), 401);
                }
            }

            try {
                // An empty file is rejected here; text that is not a JSON object fails in
                // parseObject and is mapped to the format error below.
                String configureInfo = FileUtils.readFileToString(configureFile, "UTF-8");
                if (StringUtils.isEmpty(configureInfo)) {
                    throw new KdXkIprmException(ResManager.loadKDString("数据安装包安装配置文件为空。","DataPackageInstallerProxy_6","imsc-cc"), 401);
                }
                configObj = JSON.parseObject(configureInfo);
                // The "subdatapacket" array holds one entry per sub-package. The other top-level
                // keys of configObj are used later as expected MD5 values keyed by file name.
                JSONArray subDataArray = configObj.getJSONArray("subdatapacket");
                if (null == subDataArray || subDataArray.isEmpty()) {
                    throw new KdXkIprmException(ResManager.loadKDString("数据安装包中没有子包信息。","DataPackageInstallerProxy_7","imsc-cc"), 401);
                }

                subDataConfigList = subDataArray.toJavaList(SubDataConfigureInfo.class);
                if (subDataConfigList == null || subDataConfigList.isEmpty()) {
                    throw new KdXkIprmException(ResManager.loadKDString("数据安装包中没有子包安装转换信息。","DataPackageInstallerProxy_8","imsc-cc"), 401);
                }
                // 单据加载配置映射
                if (resourceEntryConfig != null) {
                    // Matching is by the form id in each sub-package's install info. A form entry
                    // lacking one of the two keys sets that field to null, because get returns
                    // null for it.
                    for (SubDataConfigureInfo info : subDataConfigList) {
                        SubDataInstallInfo installInfo = info.getInstallInfo();
                        String formId = installInfo.getFormId();
                        Map<String, String> actionInfo = resourceEntryConfig.get(formId);
                        if (actionInfo != null) {
                            installInfo.setDataImportType(actionInfo.get("dataImportType"));
                            installInfo.setKeyFields(actionInfo.get("keyFields"));
                        }
                    }
                }
                logger.info("subDataConfigList：{}", JSON.toJSONString(subDataConfigList));
            } catch (IOException e) {
                // IO errors are wrapped with their own message rather than a localized one.
                throw new KdXkIprmException(e, 401);
            } catch (JSONException e) {
                throw new KdXkIprmException(ResManager.loadKDString("数据安装包JSON配置文件格式化异常。","DataPackageInstallerProxy_9","imsc-cc"), e, 401);
            }
        }else{
            // Raised when the unzip produced no root directory or the directory is gone.
            throw new KdXkIprmException(ResManager.loadKDString("数据安装包文件异常或本地不存在。","DataPackageInstallerProxy_4","imsc-cc"),401);
        }
    }

    /**
     * 安装包总包检查
     */
    private void totalDataPackageFileCheck() throws KdXkIprmException {
        // Requires initDataPackageStreamParse to have filled configObj and subDataConfigList.
        if (configObj != null && !configObj.isEmpty()) {
            //总包个数
            int totalCount = 1;
            int subCount = subDataConfigList.size();
            sendDataPackageInfoEvent(totalCount, subCount);

            StringBuilder totalCheckMsgBuilder = new StringBuilder();
            for (SubDataConfigureInfo configInfo : subDataConfigList) {
                String fileName = configInfo.getFileName();
                // The directory is set here because handlers and the MD5 path rely on it, and
                // parsing leaves it unset.
                configInfo.setFileDirectory(dataPackageRootFile.getAbsolutePath());
                String path = configInfo.getFileDirectory() + File.separator + fileName;
                String md5 = IprmFileUtils.getFileMd5(path);
                logger.info("文件 {} md5检查 原始值 {} 计算值 {}", fileName, configObj.getString(fileName), md5);
                // The expected value is configObj's entry named after the file. A file with no
                // such entry yields null and is reported as modified.
                if (!md5.equals(configObj.getString(fileName))) {
                    // Mismatches are collected one per line so a single exception (code 3001)
                    // lists every altered file.
                    totalCheckMsgBuilder.append(String.format(ResManager.loadKDString("检查到文件“%1$s”内容被修改，无法加载。","DataPackageInstallerProxy_11","imsc-cc"), fileName)).append("\n");
                }
            }

            String totalMsg = totalCheckMsgBuilder.toString();
            if (!StringUtils.isEmpty(totalMsg)) {
                throw new KdXkIprmException(totalMsg, 3001);
            }

            //分包检查
            this.subDataPackageFileCheck();
        } else {
            throw new KdXkIprmException(ResManager.loadKDString("配置数据为空。","DataPackageInstallerProxy_10","imsc-cc"), 402);
        }
    }

    /**
     * 统一检查子包信息
     * 按安装方式选取对应的子包处理器并校验子包
     */
    private void subDataPackageFileCheck() throws KdXkIprmException {
        StringBuilder errorMsgBuilder = new StringBuilder();
        boolean checkResult = true;
        int size = subDataConfigList.size();
        for (int i = 0; i < size; i++) {
            SubDataConfigureInfo configInfo = subDataConfigList.get(i);

            // Sub-packages with pack type "upload" get no handler. If one of them is selected for
            // install, startSubDataPackageInstall records a failed "loader not found" result for
            // it.
            if ("upload".equals(configInfo.getPackType())) {
                continue;
            }

            logger.info("Start Check SubDataPackage fileName {} code {} ", configInfo.getFileName(), configInfo.getInstallCode());
            // 读取安装方式
            InstallWay installWay = InstallWay.findInstallWayWithType(configInfo.getInstallWay());
            ISubPackageHandler subDataPackageHandler =null;
            try {
                // JSON and EXCEL use the factory by install way unless a plugin is set; then the
                // plugin name is adapted and the handler is loaded by class name. CUSTOM_PLUGIN is
                // always loaded by adapted class name, and MICRO_SERVICE uses one registered
                // singleton.
                switch (installWay){
                    case JSON:
                    case EXCEL:
                        if(StringUtils.isEmpty(configInfo.getPlugin())){
                            subDataPackageHandler = SubDataPackageDispatchFactory.getSubDataPackageWithInstallWay(installWay);
                        } else {
                            configInfo.setPlugin(JsonAdapterHelper.pluginAdapter(configInfo.getPlugin()));
                            subDataPackageHandler = SubDataPackageDispatchFactory.getSubDataPackageWithClassName(configInfo.getPlugin());
                        }
                        break;
                    case CUSTOM_PLUGIN:
                        configInfo.setPlugin(PluginAdapterHelper.pluginAdapter(configInfo.getPlugin()));
                        //按插件类名获取具体安装处理器
                        subDataPackageHandler = SubDataPackageDispatchFactory.getSubDataPackageWithClassName(configInfo.getPlugin());
                        break;
                    case MICRO_SERVICE:
                        //微服务
                        subDataPackageHandler = TypesContainer.getOrRegisterSingletonInstance(MicroSubPackageHandlerImpl.class.getName());
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException e) {
                logger.error(e);
            }

            // A missing handler only logs a warning and leaves checkResult untouched, so the
            // package can still pass the check. That sub-package later gets a failed result at
            // install time.
            if (null == subDataPackageHandler) {
                String msg = String.format(ResManager.loadKDString("子包“%1$s”不支持选定的安装方式。","DataPackageInstallerProxy_12","imsc-cc"),installWay.name());
                if (installWay == InstallWay.CUSTOM_PLUGIN) {
                    // For custom plugins the message names both the install way and the plugin,
                    // prefixed by the file name.
                    msg = configInfo.getFileName()+" "+String.format(ResManager.loadKDString("子包“%1$s”不支持安装方式“%2$s”。","DataPackageInstallerProxy_13","imsc-cc"),installWay.name(),configInfo.getPlugin());
                }
                logger.warn(msg);
            } else {
                logger.info("SubDataPackageHandler {}", subDataPackageHandler.getClass().getName());

                // 子包配置检查
                SubDataCheckResult subDataCheckResult = subDataPackageHandler.checkSubDataPackageFile(configInfo);
                // The handler is registered even if its check fails. The map is keyed by the same
                // config objects that the install loop later looks up.
                subDataInstallMap.put(configInfo, subDataPackageHandler);
                // Once false, checkResult stays false, but the loop continues so that errors for
                // every failing sub-package are collected before the single exception (code 402).
                checkResult = checkResult && subDataCheckResult.isSuccess();
                if (!subDataCheckResult.isSuccess()) {
                    errorMsgBuilder.append(ResManager.loadKDString("子包数据：","DataPackageInstallerProxy_14","imsc-cc")).append(configInfo.getConfigItemName()).append(ResManager.loadKDString("异常原因：","DataPackageInstallerProxy_15","imsc-cc")).append(subDataCheckResult.getErrorMsg()).append("\r\n");
                }
            }
        }
        if (!checkResult) {
            throw new KdXkIprmException(errorMsgBuilder.toString(), 402);
        }

        logger.info("所有子包检查通过");
    }
    /**
     * 内容包安装预检查
     */
    private void subDataPackageInstallPreCheck() {
        String pid = inputModel.getId();
        Map<String, DataPackageModifyConfig> dataModifyConfigMap = new LinkedHashMap<>(subDataConfigList.size());
        for (SubDataConfigureInfo configInfo : subDataConfigList) {
            // Looks up the prior install count for this package id and file name.
            int installCount = DataPackageInstallLogHelper.getDataPackageInstallCount(pid, configInfo.getFileName(), 1);

            DataPackageModifyConfig modifyConfig = new DataPackageModifyConfig();
            modifyConfig.setInstallCount(installCount);
            // Install-info fields are copied only when the sub-package has install info; otherwise
            // the config keeps its defaults.
            if (configInfo.getInstallInfo() != null) {
                modifyConfig.setReplaceRegMap(configInfo.getInstallInfo().getDataModifyMap());
                modifyConfig.setOpen(configInfo.getInstallInfo().isOpen());
                modifyConfig.setDataImportType(configInfo.getInstallInfo().getDataImportType());
                modifyConfig.setKeyFields(configInfo.getInstallInfo().getKeyFields());
                modifyConfig.setFormType(configInfo.getInstallInfo().getFormType());
                modifyConfig.setFormId(configInfo.getInstallInfo().getFormId());
            }
            // The pre-check does not run totalDataPackageFileCheck, so the directory must be set
            // here to build the file path.
            configInfo.setFileDirectory(dataPackageRootFile.getAbsolutePath());
            modifyConfig.setPath(configInfo.getFileDirectory() + File.separator + configInfo.getFileName());
            modifyConfig.setDyObjName(configInfo.getConfigItemName());
            modifyConfig.setDyObjType(configInfo.getDyType());
            // String.valueOf turns a missing entry into "null", which parses as false; "true" in
            // any letter case gives true.
            modifyConfig.setDataEncrypt(Boolean.parseBoolean(String.valueOf(inputModel.getObjInfoMap().get("dataencrypt"))));
            modifyConfig.setImportType(configInfo.getInstallWay());
            modifyConfig.setPackType(configInfo.getPackType());

            // Keyed by file name in config order. A later sub-package with the same file name
            // replaces the earlier entry.
            dataModifyConfigMap.put(configInfo.getFileName(), modifyConfig);
        }
        // Passes the configs to the listeners; the install listener's answer becomes
        // modifyResultMap.
        sendDataPackageModifyEvent(dataModifyConfigMap);
    }

    /**
     * 开始安装
     */
    private void startSubDataPackageInstall() throws KdXkIprmException {
        StringBuilder msg = new StringBuilder();
        //按安装顺序 升序
        Collections.sort(subDataConfigList, Comparator.comparing(SubDataConfigureInfo::getInstallCode));
        // Keeps results in install order for the log object.
        Map<SubDataConfigureInfo, SubDataInstallResult> installResultMap = new LinkedHashMap<>(subDataConfigList.size());
        long startTime = System.currentTimeMillis();
        List<String> fileNames = new ArrayList<>();
        // Numbering in msg uses the position in the sorted list, so skipped sub-packages leave
        // gaps. For example, installing the first and third gives lines "1:" and "3:".
        for (int i = 0; i < subDataConfigList.size(); i++) {
            SubDataConfigureInfo info = subDataConfigList.get(i);
            logger.info("Start Load SubDataPackage fileName {} code {} ", info.getFileName(), info.getInstallCode());
            // This may throw when no modify results exist; the first call then aborts the stage
            // before anything is installed.
            if (this.isSubDataPackageInstall(info)) {
                ISubPackageHandler subHandler = subDataInstallMap.get(info);
                SubDataInstallResult result = null;
                long subStartTime = System.currentTimeMillis();
                if (subHandler == null) {
                    result = new SubDataInstallResult(info.getFileName());
                    result.setTotal(1);
                    result.setFailed(1);
                    result.setError(String.format(ResManager.loadKDString("无法安装该数据包。找不到数据包加载器“%1$s”。","DataPackageInstallerProxy_16","imsc-cc"), info.getPlugin()));
                } else {
                    // Cannot be null here, because isSubDataPackageInstall returned true only for
                    // a non-null result.
                    DataPackageModifyResult modifyResult = modifyResultMap.get(info.getFileName());
                    // 替换内容只带新基础资料的 pkId、entityName：载入为子包修改读取的 new_data
                    if (modifyResult.getReplaceRegMap() != null) {
                        // Each replace value is read as a map holding pkId and entityName. It is
                        // copied and given a "new_data" entry with the loaded object, and
                        // replaceAll puts the copy back into modifyResult's own map, so the
                        // handler reads the loaded data.
                        modifyResult.getReplaceRegMap().replaceAll((field, value) -> {
                            Map<String, Object> modifyObj = new HashMap<>((Map<String, Object>) value);
                            modifyObj.put("new_data", BusinessDataServiceHelper.loadSingle(modifyObj.get("pkId"), (String) modifyObj.get("entityName")));
                            return modifyObj;
                        });
                    }
                    // Modifications are applied to the sub-package before installPacket reads it.
                    subHandler.subPackageDataModify(info, modifyResult);
                    // 每个子的分包安装并返回结果
                    result = subHandler.installPacket(info, info.getInstallInfo());
                }
                // For open sub-packages the result carries the form id.
                if (info.getInstallInfo().isOpen()) {
                    result.setFormId(info.getInstallInfo().getFormId());
                }
                long endTime = System.currentTimeMillis();
                result.setStartTime(subStartTime);
                result.setUserTime(CommonUtils.getUsedTime(subStartTime, endTime));
                result.setEndTime(endTime);
                //执行消息汇总
                msg.append(i + 1).append(": ").append(result.getSimpleReport()).append('\n');
                //执行文件汇总
                fileNames.add(info.getFileName());
                // The progress event is given the file name with its extension removed by
                // IprmFileUtils.
                String baseName = IprmFileUtils.getFileNameWithOutExtension(info.getFileName());
                installResultMap.put(info, result);
                logger.info("执行结果为{}", JSON.toJSONString(result));
                int subStatus = this.getSubStatus(result);
                sendInstallProgressEvent(baseName, result, subStatus);
                //校验中断信号量
                if (!StringUtils.isEmpty(taskId)) {
                    if (TaskHelper.isStop(taskId)) {
                        break;
                    }
                }
            }
        }
        long endTime = System.currentTimeMillis();
        //日志保存
        DynamicObject logDyObj = DataPackageInstallLogHelper.convertInstallLogObj(inputModel, msg.toString(), installResultMap, startTime, endTime);
        int status = logDyObj.getInt("status");
        String logId = DataPackageInstallLogHelper.saveDataPackageInstallInfo(logDyObj);
        DataPackageInstallLogHelper.sendInstallLogToGcp(logDyObj);
        this.sendInstallFinishEvent(msg.toString(), logId, status, fileNames);
    }

    /**
     * 获取子项安装状态
     *
     * @param result 安装结果
     * @return 状态
     */
    private int getSubStatus(SubDataInstallResult result) {
        // Maps a result to a code: 1 when it reports success, 3 when not every item failed, and 2
        // otherwise. For example, total 10 with failed 4 gives 6 > 0, so 3; total 1 with failed 1
        // gives 2.
        int subStatus = 0;
        if (result.isSuccess()) {
            subStatus = 1;
        } else if (result.getTotal() - result.getFailed() > 0) {
            subStatus = 3;
        } else {
            subStatus = 2;
        }

        return subStatus;
    }

    /**
     * 子包是否加载校验
     * @param info 子包信息
     * @return 是否加载标识
     * @throws KdXkIprmException 无效安装异常
     */
    private boolean isSubDataPackageInstall(SubDataConfigureInfo info) throws KdXkIprmException {
        //异步获取修改选择
        if (listener != null && modifyResultMap == null) {
            // Fetched from the listener once, on the first sub-package; later calls reuse the
            // stored map.
            modifyResultMap = listener.getDataPackageReplaceAsync();
        }
        // With no listener and no stored results, the stage stops here with code 1001.
        if (modifyResultMap == null || modifyResultMap.isEmpty()) {
            throw new KdXkIprmException(ResManager.loadKDString("请选中要安装的子包列表。","DataPackageInstallerProxy_17","imsc-cc"), 1001);
        }

        DataPackageModifyResult modifyResult = modifyResultMap.get(info.getFileName());

        // A sub-package is installed only when its file name has a result flagged for install.
        return modifyResult != null && modifyResult.isInstall();
    }

    /**
     * 发送安装进度事件
     *
     * @param fileName 文件名
     * @param result  安装结果
     * @param subStatus 子包状态
     */
    private void sendInstallProgressEvent(String fileName, SubDataInstallResult result, int subStatus) {
        if (listener != null) {
            listener.dataPackageInstallProgress(fileName, result, subStatus);
        }
    }

    /**
     * 触发安装结束事件
     */
    private void sendInstallFinishEvent(String msg, String logPKId, int status, List<String> fileNames) {
        if (listener != null) {
            listener.dataPackageInstallFinish(msg, logPKId, status, fileNames);
        }
    }

    /**
     * 发送安装失败事件
     */
    private void sendInstallFailEvent(int code, String errMsg) {
        // Both listeners are told, so a proxy built for preview also learns of failures.
        if (listener != null) {
            listener.dataPackageInstallFail(code, errMsg);
        }
        if (previewListener != null) {
            previewListener.dataPackageInstallFail(code, errMsg);
        }
    }

    /**
     * 获取total包个数和子包
     *
     * @param totalPackageCount 总包个数
     * @param subPackageCount 子包个数
     */
    private void sendDataPackageInfoEvent(int totalPackageCount, int subPackageCount) {
        if (listener != null) {
            listener.dataPackageInstallInfoCallback(totalPackageCount, subPackageCount);
        }
    }

    /**
     * 包数据修改
     */
    private void sendDataPackageModifyEvent(Map<String, DataPackageModifyConfig> modifyConfigMap) {
        //显示名设置到子包项
        Set<Map.Entry<String, DataPackageModifyConfig>> entrySet = modifyConfigMap.entrySet();
        for (Map.Entry<String, DataPackageModifyConfig> pair : entrySet) {
            DataPackageModifyConfig modifyConfig = pair.getValue();
            Map<String, JSONObject> regMap = modifyConfig.getReplaceRegMap();
            if (regMap != null && !regMap.isEmpty()) {
                // The keys of the replace map are looked up as field names of the sub-package's
                // form to get display names.
                Map<String, String> metaDisplayName = PermissionHelper.getMetaDisplayName(modifyConfig.getFormId(), regMap.keySet());
                if (metaDisplayName != null && !metaDisplayName.isEmpty()) {
                    Set<Map.Entry<String, JSONObject>> modifyEntrySet = regMap.entrySet();
                    for (Map.Entry<String, JSONObject> modifyPair : modifyEntrySet) {
                        String key = modifyPair.getKey();
                        String displayName = metaDisplayName.get(key);
                        // Falls back to the raw key when no display name was found.
                        if (StringUtils.isEmpty(displayName)) {
                            displayName = key;
                        }
                        // Writes "display_name" into each replace entry's JSON object before the
                        // configs go to the listeners.
                        modifyPair.getValue().put("display_name", displayName);
                    }
                }
            }
        }

        if (listener != null) {
            // Only the install listener's return value is stored; the preview listener's return
            // value is ignored.
            modifyResultMap = listener.checkDataPackageReplaceCallBack(modifyConfigMap);
        }

        if (previewListener != null) {
            previewListener.checkDataPackageReplaceCallBack(modifyConfigMap);
        }
    }

    /**
     * 做一些清理工作
     */
    private void release() {
        logger.info("资源释放,删除下载及解压的资源");
        try {
            // Clears the parsed state so the next init downloads and parses again.
            subDataInstallMap = new HashMap<>();
            configObj = null;
            subDataConfigList = null;
            modifyResultMap = null;
            if (dataPackageRootFile != null) {
                logger.info("release Directory {}", dataPackageRootFile.getParentFile().getAbsolutePath());
                // Deletes the parent of the unzipped root together with its contents.
                FileUtils.deleteDirectory(dataPackageRootFile.getParentFile());
            }
            dataPackageRootFile = null;
        } catch (IOException e) {
            logger.error("资源释放异常", e);
        }
    }
}
