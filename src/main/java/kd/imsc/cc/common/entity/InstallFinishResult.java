/*
 * Reports the end of an install task: a message, the key of the install log, a status number and
 * the related file names. It is built either all at once through the full constructor or piece by
 * piece through the setters.
 */
package kd.imsc.cc.common.entity;

import java.util.List;

/**
 * 安装任务反馈：安装完成信息
 */
public class InstallFinishResult {

    private String msg;

    /**
     * 安装日志主键
     */
    private String logPKId;

    /**
     * A plain int with no range check. It stays 0 when only the no-argument constructor is used.
     */
    private int status;

    /**
     * The list is stored and returned without a copy, so later changes to the caller's list show
     * through here.
     */
    private List<String> fileNames;

    public InstallFinishResult() {
    }

    public InstallFinishResult(String msg, String logPKId, int status, List<String> fileNames) {
        this.msg = msg;
        this.logPKId = logPKId;
        this.status = status;
        this.fileNames = fileNames;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getLogPKId() {
        return logPKId;
    }

    public void setLogPKId(String logPKId) {
        this.logPKId = logPKId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    public void setFileNames(List<String> fileNames) {
        this.fileNames = fileNames;
    }
}
