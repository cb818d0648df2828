/*
 * Starts a package install as a background job: it fills a JobFormInfo with the task class,
 * parameters, a localized caption and a close callback, then dispatches it from the given view.
 */
package kd.imsc.cc.business.helper.installprogress;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.job.JobForm;
import kd.bos.form.job.JobFormInfo;

/**
 * 内容包安装的后台任务页面
 */
public class InstallProgressHelper {

    private InstallProgressHelper() {
    }

    /**
     * 提交后台任务并打开任务进度页面，任务结果交给关闭回调
     *
     * @param view          发起安装的页面
     * @param taskClassName 后台任务类
     * @param jobParam      任务参数
     * @param closeCallBack 任务页面关闭回调，回调数据为任务结果
     */
    public static void buildAndCommitJobFormInfo(IFormView view, String taskClassName, Map<String, Object> jobParam,
                                                 CloseCallBack closeCallBack) {
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setTaskClassName(taskClassName);
        jobFormInfo.setParams(jobParam);
        jobFormInfo.setCaption(ResManager.loadKDString("内容包加载中", "InstallProgressHelper_0", "imsc-cc"));
        // The callback gets the job's result when the progress page closes; for
        // InstallProgressServiceTaskImpl, that result is its feedback as a JSON string.
        jobFormInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(jobFormInfo, view);
    }
}
