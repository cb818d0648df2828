/*
 * Handles Excel sub-packages, which are either a single .xlsx file or a zip whose contents sit in
 * a directory named after the archive. The check step accepts only those two formats. Installation
 * checks import permission, uploads the workbooks to the file service and runs the standard import
 * through StdImportHelper; for zips, it then imports the attachment JSON files, but only after the
 * import succeeds. The modify step rewrites each workbook through ExcelSheetHandler and
 * ExcelTableHelper. It then swaps the rewritten copy in for the source and keeps the source under
 * a _bak name.
 */
package kd.imsc.cc.business.install.excel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.imsc.cc.business.helper.AttachAndPictureTransHelper;
import kd.imsc.cc.business.helper.PermissionHelper;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.exception.KdXkIprmException;

public class ExcelSubPackageHandlerImpl extends AbstractSubPackageHandler {

    private final static Log logger = LogFactory.getLog(ExcelSubPackageHandlerImpl.class);

    private static final String XLSX = ".xlsx";

    private static final String KEY_FIELDS = "keyfields";

    private static final String ISOVERRIDEENTRY = "isoverrideentry";

    private static final String DATAIMPORTTYPE = "dataimporttype";

    public static final String CUSTOM = "custom";

    /**
     * 对子数据包文件进行检查，Excel实现类只允许zip或者xlsx文件格式的文件
     *
     * @param configInfo 配置信息
     * @return 子数据包检查结果
     */
    @Override
    public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
        // The base-class checks run first, and a failure there is returned without the format
        // check.
        SubDataCheckResult checkResult = super.checkSubDataPackageFile(configInfo);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }

        logger.info("开始Excel格式数据包{}特定检查!", configInfo.getFileName());

        // The .xlsx test is case-sensitive, so a name ending in ".XLSX" passes only if
        // IprmFileUtils reports it as a zip.
        if (!IprmFileUtils.isFileZipFormatWithFileName(configInfo.getFileName()) && !configInfo.getFileName().endsWith(XLSX)) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”文件格式异常，只允许zip或xlsx格式。", "ExcelSubPackageHandlerImpl_0", "imsc-cc"), configInfo.getFileName()));
            return checkResult;
        }
        checkResult.setSuccess(true);
        return checkResult;
    }

    /**
     * 安装数据包
     *
     * @param configInfo  配置信息
     * @param installInfo 安装信息
     * @return 安装结果
     */
    @Override
    public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo installInfo) {
        //1.先进行资源权限检查
        SubDataInstallResult installResult = new SubDataInstallResult(configInfo.getFileName());
        String formId = installInfo.getFormId();
        // Permission is checked before any upload, so a refused form leads to no upload at all.
        if (!PermissionHelper.hasImportPermission(formId)) {
            installResult.setSuccess(false);
            installResult.setError(String.format(ResManager.loadKDString("引入失败，可能未开放该业务对象的引入操作或用户没有引入权限。请尝试更换登录用户或分配该业务对象的权限之后再试。", "ExcelSubPackageHandlerImpl_2", "imsc-cc"), installInfo.getName()));
            return installResult;
        }

        //2.上传文件
        List<Map<String, String>> fileInfoList;
        try {
            fileInfoList = uploadExcelsIntoFileService(configInfo.getFileName(), configInfo.getFileDirectory(), installInfo, installResult);
        } catch (KdXkIprmException e) {
            installResult.setSuccess(false);
            installResult.setError(e.getMessage());
            return installResult;
        }
        // This path returns the result with only the error text set; the success flag is not
        // changed here.
        if (fileInfoList == null || fileInfoList.isEmpty()) {
            // 无数据
            installResult.setError(ResManager.loadKDString("执行标准引入失败，子包上传临时文件异常。", "ExcelSubPackageHandlerImpl_3", "imsc-cc"));
            return installResult;
        }

        Map<String, String> excelMap = new HashMap<>();
        excelMap.put(KEY_FIELDS, installInfo.getKeyFields());
        excelMap.put(ISOVERRIDEENTRY, installInfo.getIsOverrideEntry());
        excelMap.put(DATAIMPORTTYPE, installInfo.getDataImportType());

        // 页面类型为定制时使用定制页，否则使用所选的页面类型
        String pageType = CUSTOM.equals(installInfo.getPageType().trim()) ? installInfo.getCustomPage(): installInfo.getPageType();
        //3.循环Excel，执行标准引入
        Map<String, Object> uploadParam = installResult.getParam();
        installResult = StdImportHelper.batchExecuteExcelImport(fileInfoList, formId, installInfo.getPageEnterParam(),
                pageType, excelMap, installResult,configInfo);

        //如果引入失败不导入附件图片
        if (installResult == null || !installResult.isSuccess()) {
            return installResult;
        }
        // 上传时记下的附件临时地址（attTemUrl）带入引入结果
        installResult.getParam().putAll(uploadParam);
        // Attachments exist only in the zip form. Each file ending in _attach.json in the
        // extracted directory is passed, with its name, to AttachAndPictureTransHelper.
        if (IprmFileUtils.isFileZipFormatWithFileName(configInfo.getFileName())) {
            File xlsxDirectory = new File(new File(configInfo.getFileDirectory()) + File.separator + IprmFileUtils.getFileNameWithOutExtension(configInfo.getFileName()));
            File[] attachListFiles = xlsxDirectory.listFiles();
            InputStream in = null;
            try {
                if (attachListFiles != null) {
                    for (int i = 0; i < attachListFiles.length; i++) {
                        File childFile = attachListFiles[i];
                        String name = childFile.getName();
                        if (name.endsWith("_attach.json")) {
                            in = Files.newInputStream(childFile.toPath());
                            AttachAndPictureTransHelper.importAttContent(in, name, installResult);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception while reading attachments is appended to the result's message, and
                // the method returns that result.
                return installResult.append(ResManager.loadKDString("文件读取发生异常。", "StdImportHelper_11", "imsc-cc") + e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }
            }
        }
        return installResult;
    }

    /**
     * 子数据包数据修改
     *
     * @param configInfo 配置信息，可用获取对应子包类型和文件名等
     * @param result     通用配置修改结果
     */
    @Override
    public void subPackageDataModify(SubDataConfigureInfo configInfo, DataPackageModifyResult result) {
        if (configInfo == null) {
            return;
        }
        // The must-field setting is a comma list; trimming it and removing its first comma turns
        // ",code,name" into [code, name].
        String conditionMustStr = configInfo.getInstallInfo().getConditionMustField();
        List<String> conditionMustFields = new ArrayList<>(1);
        if (StringUtils.isNotEmpty(conditionMustStr)) {
            conditionMustFields = Arrays.asList(conditionMustStr.trim().replaceFirst(",","").split(","));
        }
        // With no source-data replacement and no must fields there is nothing to rewrite, so the
        // files are left as they are.
        if (!isModifySourceData(result) && CollectionUtils.isEmpty(conditionMustFields)) {
            return;
        }
        try {
            if (IprmFileUtils.isFileZipFormatWithFileName(configInfo.getFileName())) {
                File xlsxDirectory = new File(new File(configInfo.getFileDirectory()) + File.separator + IprmFileUtils.getFileNameWithOutExtension(configInfo.getFileName()));
                // Only .xlsx files are rewritten, so attachment JSON files in the same directory
                // are ignored.
                File[] listFiles = xlsxDirectory.listFiles(pathname -> pathname.getName().endsWith(".xlsx"));
                if (listFiles != null) {
                    for (int i = 0; i < listFiles.length; i++) {
                        simpleExcelFileModify(result.getReplaceRegMap(), listFiles[i], conditionMustFields);
                    }
                }
            } else {
                simpleExcelFileModify(result.getReplaceRegMap(), new File(new File(configInfo.getFileDirectory()) + File.separator + configInfo.getFileName()), conditionMustFields);
            }
        } catch (IOException e) {
            logger.error("数据修正失败", e);
        }

    }

    /**
     * Excel类型的数据包为压缩包时需要解压
     */
    @Override
    public boolean isZipFileNeedUnzip() {
        // Every zip branch in this class reads from the directory named after the archive, so the
        // archive must be extracted.
        return true;
    }

    /**
     * 将Excel文件上传到文件服务
     *
     * @param fileName    文件名，可能是包含多文件的zip格式，也有可能是单独的xlsx文件
     * @param filePath    文件所在目录
     * @param installInfo 安装信息
     * @return 上传到文件服务后的文件信息集合
     */
    private List<Map<String, String>> uploadExcelsIntoFileService(String fileName, String filePath, SubDataInstallInfo installInfo, SubDataInstallResult installResult) throws KdXkIprmException {
        // A zip is uploaded as the workbooks in its extracted directory, and a single file is
        // uploaded as itself.
        if (IprmFileUtils.isFileZipFormatWithFileName(fileName)) {
            File xlsxDirectory = new File(new File(filePath) + File.separator + IprmFileUtils.getFileNameWithOutExtension(fileName));
            return StdImportHelper.handleMultipleXlsxZipFile(xlsxDirectory, installInfo.getFormId(), installResult);
        } else {
            return StdImportHelper.handleSimpleExcelIntoFileService(new File(filePath + File.separator + fileName), installInfo.getFormId());
        }
    }

    /**
     * Writes a modified copy, then renames the source to its name plus "_bak" and the copy to the
     * source name. The rename results are only logged, and nothing is renamed when no copy was
     * produced.
     */
    private void simpleExcelFileModify(Map<String, Object> replaceRegMap, File srcFile, List<String> conditionMustFields) throws IOException {
        ExcelSheetHandler sheetHandler = new ExcelSheetHandler(replaceRegMap,conditionMustFields);
        File newFile = ExcelTableHelper.readExcelDataByModify(srcFile, sheetHandler);
        if (newFile != null && newFile.exists()) {
            String absolutePath = srcFile.getAbsolutePath();
            boolean backedUp = srcFile.renameTo(new File(absolutePath + "_bak"));
            boolean replaced = newFile.renameTo(new File(absolutePath));
            logger.info("bakUp {} renameTo {}", backedUp, replaced);
        }
    }
}
