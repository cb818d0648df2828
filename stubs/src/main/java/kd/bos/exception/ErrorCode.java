// Stand-in for the host platform (not the real kd.bos API): an error code with its message (only the message is read here).
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
