/*
 * A bean that describes a failed install and can be filled field by field. While unset, code is 0
 * and errMsg is null.
 */
package kd.imsc.cc.common.entity;

/**
 * 安装任务反馈：安装失败信息
 */
public class InstallFailResult {

    private int code;

    private String errMsg;

    public InstallFailResult() {
    }

    public InstallFailResult(int code, String errMsg) {
        this.code = code;
        this.errMsg = errMsg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
