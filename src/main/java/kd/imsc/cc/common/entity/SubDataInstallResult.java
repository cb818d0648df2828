/*
 * Collects the outcome of importing one file: record counts, success and error flags, an
 * appendable message buffer, timing values, the form id and a free-form parameter map. Callers set
 * the counts and flags, call setError(String) or append to add messages, and then ask for
 * getReport or getSimpleReport. Both report methods pick one of four localized templates. They
 * check success first, then error, then whether every record failed, and otherwise report partial
 * success.
 */
package kd.imsc.cc.common.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据迁移安装情况
 */
public class SubDataInstallResult {

    /**
     * The success count is never stored; reports compute it as total - failed.
     */
    private int total;
    private int failed;
    /**
     * Starts true, and both reports check it before any count. A result with failed > 0 therefore
     * still reads as a success until setSuccess(false) or setError(String) is called.
     */
    private boolean success = true;
    private boolean isError = false;
    /**
     * This buffer is mutable and is handed out live by getMsg, so text appended through that
     * reference also appears in getReport.
     */
    private StringBuilder msg = new StringBuilder();
    private String fileName;
    /**
     * Stored and returned as given; no elapsed time is computed from startTime and endTime.
     */
    private String userTime;
    private long startTime;
    private long endTime;

    private String formId;

    /**
     * Starts as an empty HashMap, but setParam can replace it with any map, including null.
     */
    private Map<String,Object> param = new HashMap<>();


    public SubDataInstallResult() {
    }

    public SubDataInstallResult(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 日志输出详细info
     */
    public String getReport() {
        // For example, with success false, isError false, total 10 and failed 3, the last branch
        // reports success 7 and failure 3. With total 5 and failed 5, the full-failure template is
        // used. With total 0 and failed 0 while success is false, total == failed also holds, so
        // the failure template prints zeros.
        String report;
        if (isSuccess()) {
            report = String.format(
                    ResManager.loadKDString("“%1$s”引入成功。总数：%2$d，成功：%3$d。",
                            "SubDataInstallResult_0", "imsc-cc"), fileName, total, total - failed);
        } else if (isError()) {
            report = String.format(
                    ResManager.loadKDString("“%1$s”引入异常。错误信息：%n%2$s", "SubDataInstallResult_1", "imsc-cc"),
                    fileName, msg.toString());
        } else if (total == failed) {
            report = String.format(
                    ResManager.loadKDString("“%1$s”引入失败。 总数：%2$d，失败：%3$d，错误信息：%n%4$s",
                            "SubDataInstallResult_2", "imsc-cc"),
                    fileName, total, failed, msg.toString());
        } else {
            report = String.format(ResManager.loadKDString(
                    "“%1$s”引入部分成功。总数：%2$d，成功：%3$d，失败：%4$d，错误信息：%n%5$s",
                    "SubDataInstallResult_3", "imsc-cc"), fileName, total, total - failed, failed,
                    msg.toString());
        }
        return report;
    }

    /**
     * 日志输出，不包含错误信息
     */
    public String getSimpleReport() {
        // The branch order matches getReport, but no template includes msg. The error branch
        // prints only the file name.
        String report;
        if (isSuccess()) {
            report = String.format(
                    ResManager.loadKDString("“%1$s”引入成功。总数：%2$d，成功：%3$d。",
                            "SubDataInstallResult_0", "imsc-cc"), fileName, total, total - failed);
        } else if (isError()) {
            report = String.format(
                    ResManager.loadKDString("“%1$s”引入异常。具体可查看日志。",  "SubDataInstallResult_4", "imsc-cc"),
                    fileName);
        } else if (total == failed) {
            report = String.format(
                    ResManager.loadKDString("“%1$s”引入失败。总数：%2$d，失败：%3$d，具体可查看日志。", "SubDataInstallResult_5", "imsc-cc"),
                    fileName, total, failed);
        } else {
            report = String.format(ResManager.loadKDString(
                    "“%1$s”引入部分成功。总数：%2$d，成功：%3$d，失败：%4$d，具体可查看日志。",
                    "SubDataInstallResult_6", "imsc-cc"), fileName, total, total - failed, failed);
        }
        return report;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setUserTime(String userTime) {
        this.userTime = userTime;
    }

    public String getUserTime() {
        return userTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * This overload of the boolean setter clears success, sets isError and appends msg with no
     * separator, so repeated calls run messages together unless callers add line breaks. It
     * returns this so calls can be chained.
     */
    public SubDataInstallResult setError(String msg) {
        setSuccess(false);
        setError(true);
        this.msg.append(msg);
        return this;
    }

    /**
     * Adds text only. Neither flag changes, so on its own the appended text does not turn a
     * successful result into an error.
     */
    public SubDataInstallResult append(String msg) {
        this.msg.append(msg);
        return this;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
    public String getFormId() {
        return formId;
    }

    public StringBuilder getMsg() {
        return msg;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
