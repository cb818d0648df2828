/*
 * Records whether a sub-package check passed and, if it did not, why. A new instance reads as
 * failed with a null message until setSuccess(true) is called.
 */
package kd.imsc.cc.common.entity;

/**
 * 子包检查结果
 */
public class SubDataCheckResult {

    private boolean success;

    private String errorMsg;

    /**
     * 检查不通过，记录原因
     *
     * @param errorMsg 不通过原因
     */
    public void setFail(String errorMsg) {
        this.success = false;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
