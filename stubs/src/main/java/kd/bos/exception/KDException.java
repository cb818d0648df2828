// Stand-in for the host platform (not the real kd.bos API): the platform's unchecked exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }

    public KDException(String message) {
        super(message);
    }
}
