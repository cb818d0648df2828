/*
 * Uploads import spreadsheets to the file service on short-lived thread pools, then runs a
 * standard Excel import for each uploaded file. Both upload methods return a list of maps keyed
 * "url" and "fileName", which is the input that batchExecuteExcelImport expects, so uploading has
 * to run before importing. The directory variant also sends files found under attach folders as
 * temporary attachments into the given SubDataInstallResult. The import path builds one
 * FormShowParameter and reuses it for every file. For each file it opens an import page, starts
 * the import service and waits on an import log to read back the outcome.
 */
package kd.imsc.cc.business.install.excel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.SessionManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.cc.business.helper.AttachAndPictureTransHelper;
import kd.imsc.cc.business.install.FileUploadTask;
import kd.imsc.cc.business.proxy.ImportParamAdapterProxy;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.utils.CommonUtils;

/**
 * description:
 * 辅助标准引入工具类
 *
 */
public class StdImportHelper {

    private static final Log LOGGER = LogFactory.getLog(StdImportHelper.class);

    /**
     * Throwing here means the class cannot be instantiated, even through reflection; only its
     * static methods are meant to be used.
     */
    private StdImportHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 上传引入的文件到文件服务，并返回文件地址，做映射
     *
     * @param xlsxFile 单个excel文件，非数据包
     * @param formId   单据标识
     * @return List<Map < String, String>> url:文件服务器上的url fileName 文件名
     * @throws KdXkIprmException 数据包异常
     */
    public static List<Map<String, String>> handleSimpleExcelIntoFileService(File xlsxFile, String formId) throws KdXkIprmException {
        // A null or missing file is rejected with code 1001 before any thread pool is created, so
        // nothing needs to be released on this path.
        if (xlsxFile == null || !xlsxFile.exists()) {
            throw new KdXkIprmException(ResManager.loadKDString("数据包文件不存在", "StdImportHelper_0",
                    "imsc-cc", new Object[0]), 1001);
        }
        List<Map<String, String>> fileInfoList = new ArrayList<>();

        // The form id and current millisecond go into the pool name so that pools from separate
        // calls can be told apart.
        String threadPoolName = "upload_" + formId + "_" + System.currentTimeMillis();
        // The form's app id is passed both to the pool and to the upload task.
        String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{formId});
        // A core size of 1 and a maximum of 2 is enough here, since this pool only ever receives
        // the single upload task below.
        ThreadPool threadPool = ThreadPools.newCachedThreadPool(threadPoolName, 1, 2, appId);
        Future<String> uploadTask = threadPool.submit(new FileUploadTask(appId, formId, xlsxFile.getName(), xlsxFile));
        try {
            Map<String, String> fileInfo = new HashMap<>(2);
            // This waits up to one minute for the uploaded file's URL. A timeout maps to the
            // timeout message; execution or interruption failures map to the general upload error.
            // Both use code 2002.
            fileInfo.put("url", uploadTask.get(1, TimeUnit.MINUTES));
            fileInfo.put("fileName", xlsxFile.getName());
            fileInfoList.add(fileInfo);
        } catch (ExecutionException | InterruptedException e1) {
            throw new KdXkIprmException(ResManager.loadKDString("标准引入上传临时文件异常", "StdImportHelper_1",
                    "imsc-cc", new Object[0]), e1, 2002);
        } catch (TimeoutException e2) {
            throw new KdXkIprmException(ResManager.loadKDString("标准引入上传临时文件超时", "StdImportHelper_2",
                    "imsc-cc", new Object[0]), e2, 2002);
        } finally {
            // The pool is closed in finally so it is released on success, failure and timeout
            // alike.
            threadPool.close();
        }
        return fileInfoList;
    }

    /**
     * 上传引入的文件到文件服务，并返回文件地址，做映射
     *
     * @param xlsxDirectory 目录
     * @param formId        单据标识
     * @return List<Map < String, String>> url:文件服务器上的url fileName 文件名
     * @throws KdXkIprmException 数据包异常
     */
    public static List<Map<String, String>> handleMultipleXlsxZipFile(File xlsxDirectory, String formId, SubDataInstallResult subDataInstallResult) throws KdXkIprmException {
        // Unlike the single-file method, this one also requires the path to be a directory.
        if (xlsxDirectory == null || !xlsxDirectory.exists() || !xlsxDirectory.isDirectory()) {
            throw new KdXkIprmException(ResManager.loadKDString("子数据包解压文件不存在", "StdImportHelper_3",
                    "imsc-cc", new Object[0]), 1001);
        }
        List<Map<String, String>> fileInfoList = new ArrayList<>();
        // Only direct children whose names end in ".xlsx" are picked up; spreadsheets inside
        // subfolders are ignored. listFiles returns null if the directory cannot be read, which is
        // handled next.
        File[] listFiles = xlsxDirectory.listFiles((pathname) -> pathname.getName().endsWith(".xlsx"));
        if (listFiles == null) {
            throw new KdXkIprmException(ResManager.loadKDString("子数据包解压文件夹为空", "StdImportHelper_4",
                    "imsc-cc", new Object[0]), 1001);
        }
        // The pool is sized to the file count, capped at four. For example, 2 files give a pool of
        // 2, while 7 files give a pool of 4 and the other 3 tasks wait in the queue.
        int poolSize = listFiles.length;
        if (poolSize == 0) {
            throw new KdXkIprmException(ResManager.loadKDString("子数据包解压文件夹为空", "StdImportHelper_4",
                    "imsc-cc", new Object[0]), 1001);
        } else if (poolSize >= 4) {
            poolSize = 4;
        }
        List<Future<String>> futureList = new ArrayList<>(poolSize);
        File childFile;
        String threadPoolName = "upload_" + formId + "_" + System.currentTimeMillis();
        String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{formId});
        // At most four uploads run at once; every data sheet is uploaded.
        ThreadPool threadPool = ThreadPools.newCachedThreadPool(threadPoolName, poolSize, poolSize, appId);
        // Every upload is submitted before any result is awaited, so uploads overlap up to the
        // pool size.
        for (int i = 0; i < listFiles.length; i++) {
            childFile = listFiles[i];
            Future<String> future = threadPool.submit(new FileUploadTask(appId, formId, childFile.getName(), childFile));
            futureList.add(future);
        }
        try {
            Future<String> future;
            Map<String, String> mapInfo;
            int size = futureList.size();
            for (int i = 0; i < size; i++) {
                future = futureList.get(i);
                mapInfo = new HashMap<>(2);
                // Each get waits up to one minute on its own, so the uploads can block for up to
                // about one minute per file in total.
                mapInfo.put("url", future.get(1, TimeUnit.MINUTES));
                // futureList.get(i) and listFiles[i] refer to the same file because tasks were
                // submitted in array order. This keeps each URL paired with its name.
                mapInfo.put("fileName", listFiles[i].getName()); // 文件名称
                fileInfoList.add(mapInfo);
            }
            // 上传引入的附件
            List<File> attachFiles = new ArrayList<>();
            // This scans every direct child, not just the .xlsx ones. requireNonNull throws
            // NullPointerException if the second listing fails.
            listAttachFiles(Objects.requireNonNull(xlsxDirectory.listFiles()), attachFiles);
            InputStream in = null;
            try {
                // Each stream is closed and cleared before the next is opened, so the finally
                // block only closes a stream left open by a failure.
                for (File attachFile : attachFiles) {
                    in = Files.newInputStream(attachFile.toPath());
                    AttachAndPictureTransHelper.uploadAttachTemp(attachFile.getName(), in, subDataInstallResult);
                    in.close();
                    in = null;
                }
            } catch (Exception e) {
                // The first attachment failure is logged and ends the loop, so later attachments
                // are not sent. The spreadsheet URL list is still returned.
                LOGGER.error(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LOGGER.error(e);
                    }
                }
            }

        } catch (ExecutionException | InterruptedException e1) {
            throw new KdXkIprmException(ResManager.loadKDString("标准引入上传临时文件异常", "StdImportHelper_1",
                    "imsc-cc", new Object[0]), e1, 2002);
        } catch (TimeoutException e2) {
            throw new KdXkIprmException(ResManager.loadKDString("标准引入上传临时文件超时", "StdImportHelper_2",
                    "imsc-cc", new Object[0]), e2, 2002);
        } finally {
            threadPool.close();
        }
        return fileInfoList;
    }

    /**
     * Collects files whose parent folder ends in the separator followed by "attach". It only
     * descends into directories whose path contains that text. For example, in dir/attach/a.pdf
     * the file is added. In dir/attach/sub/b.pdf the sub folder is entered, but b.pdf is skipped
     * because its parent ends in "sub". A folder like dir/docs is never entered.
     */
    private static void listAttachFiles(File[] files, List<File> attachFiles) {
        for (File file : files) {
            if (file.isDirectory() && file.getPath().contains(File.separator + "attach")) { // 目录，递归寻找附件文件
                listAttachFiles(Objects.requireNonNull(file.listFiles()), attachFiles);
            } else if (file.getParent().endsWith(File.separator + "attach")) {
                attachFiles.add(file);
            }
        }
    }

    /**
     * 批量引入Excel
     *
     * @param fileInfos  文件地址&文件情况
     * @param formId     单据标识
     * @param pageType   页面类型
     * @param excelParams 页面传参
     * @return 子数据包执行结果
     */
    public static SubDataInstallResult batchExecuteExcelImport(List<Map<String, String>> fileInfos, String formId, String pageEnterParam, String pageType, Map<String, String> excelParams, SubDataInstallResult installResult, SubDataConfigureInfo configInfo) {
        // This result only collects the reports from a multi-file run; a single file returns its
        // own result directly.
        SubDataInstallResult sumResult = new SubDataInstallResult(ResManager.loadKDString("批量引入结果", "StdImportHelper_5",
                "imsc-cc", new Object[0]));
        if (fileInfos == null || fileInfos.isEmpty()) {
            return sumResult.setError(ResManager.loadKDString("引入的内容为空", "StdImportHelper_6",
                    "imsc-cc", new Object[0]));
        }
        // The summary takes the first file's name as its file name.
        sumResult.setFileName(fileInfos.get(0).get("fileName"));
        FormShowParameter showParameter;
        try {
            // Failure to build the page parameter ends the batch before any file is imported,
            // returning the exception's message as the error.
            showParameter = ImportParamAdapterProxy.createFormShowParamForImport(formId, pageType, excelParams);
        } catch (KdXkIprmException e) {
            LOGGER.error("创建引入跳转页面异常", e);
            return sumResult.setError(e.getMessage());
        }
        if (showParameter == null) {
            return sumResult.setError(ResManager.loadKDString("创建引入跳转页面异常", "StdImportHelper_7",
                    "imsc-cc", new Object[0]));
        }
        // 处理部分表单的相关参数设置
        ImportParamAdapterProxy.specialFormParameters(pageEnterParam, showParameter);
        // With one file, the caller gets that file's own result, not the summary wrapper.
        if (fileInfos.size() == 1) {
            return executeExcelImport(fileInfos.get(0).get("url"), fileInfos.get(0).get("fileName"), showParameter);// 执行引入
        }
        // The counter starts at 1 because it numbers the batches in the report. Every batch shares
        // showParameter, and executeExcelImport overwrites its Url and logId on each call.
        for (int i = 1; i <= fileInfos.size(); i++) {
            Map<String, String> fileInfo = fileInfos.get(i - 1);
            long start = System.currentTimeMillis();
            SubDataInstallResult subResult = executeExcelImport(fileInfo.get("url"), fileInfo.get("fileName"), showParameter);
            // Each batch adds its number, elapsed time and sub-report to the summary text.
            sumResult.append(String.format(ResManager.loadKDString("\n第%1$d批    引入耗时%2$s \n%3$s", "StdImportHelper_8",
                    "imsc-cc", new Object[0]), i, CommonUtils.getUsedTime(start, System.currentTimeMillis()),
                    subResult.getReport()));
            // A single failed batch marks the whole run failed, but the remaining files are still
            // imported.
            if (!subResult.isSuccess()) {
                sumResult.setSuccess(false);
            }
            // Totals and failure counts are summed across batches. For example, batches of 10/1
            // and 5/0 give 15 total and 1 failed.
            sumResult.setTotal(sumResult.getTotal() + subResult.getTotal());
            sumResult.setFailed(sumResult.getFailed() + subResult.getFailed());
        }
        return sumResult;
    }

    /**
     * 执行引入
     *
     * @param fileUrl      文件地址
     * @param fileName     文件名称
     * @param showParameter 参数
     * @return 子数据包执行结果
     */
    private static SubDataInstallResult executeExcelImport(String fileUrl, String fileName, FormShowParameter showParameter) {
        SubDataInstallResult result = new SubDataInstallResult(fileName);

        // These custom parameters must already be on showParameter. They give the form to open,
        // the app that runs importService and the name used for the log.
        String formId = (String) showParameter.getCustomParam("BillFormId");
        String serviceAppId = (String) showParameter.getCustomParam("ServiceAppId");
        String entityDisplayName = (String) showParameter.getCustomParam("ListName");

        // One import log is created per file. Its id links the page, the import service call and
        // the later wait and parse.
        Object logId = StdImportLoggerHelper.createImportLog(entityDisplayName);
        showParameter.setCustomParam("Url", CommonUtils.checkUrl(fileUrl));
        showParameter.setCustomParam("logId", logId);
        try {
            String pageId = ImportParamAdapterProxy.openFormView(formId, showParameter);
            // The view is looked up without plugins. A null result is reported as missing import
            // access or permission.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            if (view == null) {
                return result.setError(ResManager.loadKDString("引入失败，可能未开放该业务对象的引入操作或用户没有引入权限。" +
                                "请尝试更换登录用户或分配该业务对象的权限之后再试。", "StdImportHelper_9",
                        "imsc-cc", new Object[0]));
            }
            // The import is started on the service's own app, with the page id and log id as a
            // string.
            DispatchServiceHelper.invokeBOSServiceByAppId(serviceAppId, "importService", "startImport", new Object[]{pageId, logId.toString()});
            // This blocks until the import tied to this log ends. A non-empty message counts as
            // failure and skips parsing the log.
            String msg = StdImportLoggerHelper.wait2ImportEnd(logId, formId, pageId);// 等待引入完成
            if (!StringUtils.isEmpty(msg)) {
                result.setError(msg);
                return result;
            }
            StdImportLoggerHelper.parseExcelImportResult(logId, result);// 解析执行结果
        } catch (Exception e) {
            // Any exception from opening, starting, waiting or parsing returns a generic error
            // with the exception details appended, not a thrown exception.
            return result.setError(ResManager.loadKDString("引入时出现未知异常，请检查数据。", "StdImportHelper_10",
                    "imsc-cc", new Object[0])).append(CommonUtils.getExceptionDetailInfo(e));
        }
        return result;
    }

}
