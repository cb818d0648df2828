/*
 * Checked exception, so callers must catch or declare it. Every constructor also stores an int
 * code next to the message or cause.
 */
package kd.imsc.cc.common.exception;

/**
 * 内容中心业务异常（受检），携带错误码。
 */
public class KdXkIprmException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * 错误码
     */
    private final int code;

    public KdXkIprmException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public KdXkIprmException(String msg, Throwable cause, int code) {
        super(msg, cause);
        this.code = code;
    }

    public KdXkIprmException(Throwable cause, int code) {
        // Exception(Throwable) sets the message to the cause's toString when the cause is not
        // null.
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
