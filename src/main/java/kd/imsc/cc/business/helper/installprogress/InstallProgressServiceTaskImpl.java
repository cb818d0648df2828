/*
 * Runs a package install as a background job and serves as its own install listener. execute
 * decodes the model, the user's replacement choices and the resource entry config from JSON string
 * parameters, then passes itself to DataPackageInstallerProxy. Progress callbacks append one
 * result per sub-package, while the finish and fail callbacks set the final outcome on the same
 * feedback object. That object is serialized as the job's result, and both replacement callbacks
 * return the choices decoded in execute.
 */
package kd.imsc.cc.business.helper.installprogress;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

import kd.bos.form.job.AbstractJobTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.cc.business.install.IDataPackageInstallListener;
import kd.imsc.cc.business.proxy.DataPackageInstallerProxy;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.InstallFailResult;
import kd.imsc.cc.common.entity.InstallFeedbackResult;
import kd.imsc.cc.common.entity.InstallFinishResult;
import kd.imsc.cc.common.entity.InstallSubDataResult;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * 内容包安装后台任务：按加载页面勾选的子包与替换数据安装内容包，安装过程的反馈以 JSON 交回加载页面
 */
public class InstallProgressServiceTaskImpl extends AbstractJobTask implements IDataPackageInstallListener {

    private static final Log LOGGER = LogFactory.getLog(InstallProgressServiceTaskImpl.class);

    /**
     * Shared by every callback of this task and returned, serialized, by execute.
     */
    private final InstallFeedbackResult feedbackResult = new InstallFeedbackResult();

    /**
     * Set by execute and returned unchanged by both replacement callbacks.
     */
    private Map<String, DataPackageModifyResult> replaceData;

    @Override
    public Object execute(String taskId, Map<String, Object> params) {
        // Each parameter arrives as a JSON string and is parsed into its typed form here.
        DataPackageInputModel model = JSON.parseObject((String) params.get("job_param_model"), DataPackageInputModel.class);
        replaceData = JSON.parseObject((String) params.get("job_param_replaceData"),
                new TypeReference<Map<String, DataPackageModifyResult>>() {
                });
        Map<String, Map<String, String>> resourceEntryConfig = JSON.parseObject((String) params.get("resourceEntryConfig"),
                new TypeReference<Map<String, Map<String, String>>>() {
                });
        LOGGER.info("内容包加载任务{}开始：{}", taskId, model);
        // The proxy gets this task as its listener, so its callbacks land in the methods below.
        new DataPackageInstallerProxy(model, this, taskId, resourceEntryConfig).invokeDataPackageInstallStage();
        return JSON.toJSONString(feedbackResult);
    }

    @Override
    public void dataPackageInstallInfoCallback(int totalPackageCount, int subPackageCount) {
        // Only logs the counts; nothing goes into the feedback.
        LOGGER.info("内容包子包总数{}，读取成功{}", totalPackageCount, subPackageCount);
    }

    @Override
    public void dataPackageInstallProgress(String fileName, SubDataInstallResult installResult, int subStatus) {
        // Appends one entry per completed sub-package, in the order the callbacks arrive.
        feedbackResult.getSubInstallResult().add(new InstallSubDataResult(fileName, installResult, subStatus));
    }

    @Override
    public void dataPackageInstallFinish(String installMsg, String id, int status, List<String> fileNames) {
        feedbackResult.setInstallFinishResult(new InstallFinishResult(installMsg, id, status, fileNames));
    }

    @Override
    public void dataPackageInstallFail(int code, String errMsg) {
        feedbackResult.setInstallFailResult(new InstallFailResult(code, errMsg));
    }

    /**
     * 安装阶段不再检查替换数据，替换数据已由加载页面给出
     */
    @Override
    public Map<String, DataPackageModifyResult> checkDataPackageReplaceCallBack(Map<String, DataPackageModifyConfig> beforeDataPackageMap) {
        // beforeDataPackageMap is not consulted; the choices already given by the load page are
        // returned as they are.
        return replaceData;
    }

    @Override
    public Map<String, DataPackageModifyResult> getDataPackageReplaceAsync() {
        return replaceData;
    }
}
