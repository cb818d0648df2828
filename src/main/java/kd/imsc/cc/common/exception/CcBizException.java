/*
 * Unchecked exception for business failures. Callers can throw it without declaring it and can
 * keep the underlying cause.
 */
package kd.imsc.cc.common.exception;

/**
 * 内容中心业务运行时异常。
 */
public class CcBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CcBizException(String msg) {
        super(msg);
    }

    public CcBizException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
