/*
 * Installs one BOTP conversion-rule package file without unpacking it. installPacket checks the
 * current user's permissions on the target form, then streams the file into the temporary file
 * cache to get a URL. It passes that URL to a rule-upload utility chosen by form id. A denial, a
 * failed import, a success or a thrown exception is each reported through one SubDataInstallResult
 * named after the file, and the package counts as a single item.
 */
package kd.imsc.cc.business.install.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.plugin.botp.BOTPFileUtil;
import kd.bos.devportal.plugin.ctbotp.CtBOTPFileUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.imsc.cc.business.helper.PermissionHelper;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * BOTP导入插件
 *
 */
public class BOTPImpl extends AbstractSubPackageHandler {
    private static final Log logger = LogFactory.getLog(BOTPImpl.class);

    /**
     * BOTPImpl 不解压包
     *
     * @return false
     */
    @Override
    public boolean isZipFileNeedUnzip() {
        // installPacket opens the configured file name directly as one stream, which fits leaving
        // the package packed.
        return false;
    }

    /**
     * 安装BOTP分包数据
     *
     * @param configInfo 配置信息
     * @param info       安装信息
     * @return 安装结果
     */
    @Override
    public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info) {
        SubDataInstallResult result = new SubDataInstallResult(configInfo.getFileName());
        // The path is the directory, the platform separator, then the file name; the stream stays
        // open through the permission check and is read only by the cache upload in step 2.
        String fileName = configInfo.getFileDirectory() + File.separator + configInfo.getFileName();
        try (InputStream inputStream = new FileInputStream(fileName)) {
            // 1.校验单据操作权限
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(info.getFormId());
            String entityName = entityType.getDisplayName().toString();
            // The permission check uses the current user, the entity's app id, the form id and
            // display name, plus three fixed permission item codes; item1 is the verdict and item2
            // the message.
            Tuple<Boolean, String> checkPermissionTuple = PermissionHelper.checkPermissions(
                    UserServiceHelper.getCurrentUserId(), entityType.getAppId(),
                    info.getFormId(), entityName, "47150e89000000ac", "47156aff000000ac", "4715a0df000000ac");
            boolean hasPermissions = checkPermissionTuple.item1;
            // On denial the result carries only the error text; total and failed counts stay unset
            // and nothing is uploaded.
            if (!hasPermissions) {
                result.setError(checkPermissionTuple.item2);
                return result;
            }

            // 2.上传临时文件空间
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String tempFileUrl = cache.saveAsUrl(configInfo.getFileName(), inputStream,
                    18000);
            // A relative cache path is prefixed with the domain context URL, e.g. "tempfile/abc"
            // becomes the domain URL plus "/tempfile/abc"; values containing "http" pass
            // unchanged.
            if (tempFileUrl.startsWith("tempfile") && !tempFileUrl.contains("http")) {
                tempFileUrl = UrlService.getDomainContextUrl() + "/" + tempFileUrl;
            }

            // 3.根据临时文件导入规则
            JSONObject importResult = new JSONObject();
            boolean success;
            // Form id ct_botp_crlist selects the CT utility with type "ctcr"; every other form
            // uses the standard utility with "cr".
            if ("ct_botp_crlist".equals(info.getFormId())) {
                CtBOTPFileUtil ctFileUtil = new CtBOTPFileUtil("ctcr");
                success = ctFileUtil.uploadRule(tempFileUrl, importResult);
            } else {
                BOTPFileUtil fileUtil = new BOTPFileUtil("cr");
                success = fileUtil.uploadRule(tempFileUrl, importResult);
            }
            if (!success) {
                result.setSuccess(false);
                result.setTotal(1);
                result.setFailed(1);
                result.append(importResult.get("ERROR").toString());
                result.append("\n");
            } else {
                result.setSuccess(true);
                result.setTotal(1);
                result.setFailed(0);
            }
        } catch (Exception e) {
            // Any exception above ends here, including one from opening the file; the message
            // names the form id and the exception text, and success is not set in this branch.
            String errorMsg = String.format(ResManager.loadKDString("“%1$s”文件导入失败，失败原因：%2$s。",
                            "BOTPImpl_0", "imsc-cc"), info.getFormId(), e.getMessage());
            logger.error(errorMsg, e);
            result.setTotal(1);
            result.setFailed(1);
            result.setError(errorMsg);
        }
        return result;
    }


}
