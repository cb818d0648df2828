/*
 * Carries the outcome of a cloud service call as a success flag, an untyped payload, a numeric
 * error code and a message. An object built with the no-argument constructor reads as a failure
 * until success is set.
 */
package kd.imsc.cc.common.constants.iprm.model;

/**
 * 云服务调用结果
 * <p>
 * errorCode: 99 网络异常，5002 使用返回的消息
 */
public class BizOperationResult {

    /**
     * Defaults to FALSE. The score page tests this field with Boolean.TRUE.equals, so a null
     * stored through the setter also counts as a failure.
     */
    private Boolean success = Boolean.FALSE;

    private Object data;

    private int errorCode;

    private String message;

    public BizOperationResult() {
    }

    public BizOperationResult(Boolean success, Object data, int errorCode, String message) {
        this.success = success;
        this.data = data;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
