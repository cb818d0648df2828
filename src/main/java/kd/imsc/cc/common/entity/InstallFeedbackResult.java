/*
 * Bundles the results of each sub-package with the finish and failure details of one install task.
 * No field depends on another, so a result can carry both the finish and fail parts, either one,
 * or neither.
 */
package kd.imsc.cc.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 安装任务反馈结果：各子包安装结果、安装完成信息、安装失败信息（以 JSON 返回给加载页面）
 */
public class InstallFeedbackResult {

    /**
     * Starts as an empty list, so callers can add to the list returned by the getter directly. The
     * setter replaces the list, and giving it null makes the getter return null.
     */
    private List<InstallSubDataResult> subInstallResult = new ArrayList<>();

    private InstallFinishResult installFinishResult;

    private InstallFailResult installFailResult;

    public List<InstallSubDataResult> getSubInstallResult() {
        return subInstallResult;
    }

    public void setSubInstallResult(List<InstallSubDataResult> subInstallResult) {
        this.subInstallResult = subInstallResult;
    }

    public InstallFinishResult getInstallFinishResult() {
        return installFinishResult;
    }

    public void setInstallFinishResult(InstallFinishResult installFinishResult) {
        this.installFinishResult = installFinishResult;
    }

    public InstallFailResult getInstallFailResult() {
        return installFailResult;
    }

    public void setInstallFailResult(InstallFailResult installFailResult) {
        this.installFailResult = installFailResult;
    }
}
