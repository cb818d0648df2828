/*
 * Pairs the file name of one sub-package with its detailed install result and a numeric status.
 */
package kd.imsc.cc.common.entity;

/**
 * 安装任务反馈：单个子包的安装结果
 */
public class InstallSubDataResult {

    private String fileName;

    private SubDataInstallResult result;

    /**
     * 子包状态：1 成功，2 失败，3 部分成功
     */
    private int subStatus;

    public InstallSubDataResult() {
    }

    /**
     * Stores the three values as given. subStatus is not checked against the documented codes, so
     * any int is accepted.
     */
    public InstallSubDataResult(String fileName, SubDataInstallResult result, int subStatus) {
        this.fileName = fileName;
        this.result = result;
        this.subStatus = subStatus;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public SubDataInstallResult getResult() {
        return result;
    }

    public void setResult(SubDataInstallResult result) {
        this.result = result;
    }

    public int getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }
}
