package kd.bos.exception;

/** Stand-in for the platform's error code: a code and a message (the stand-in keeps the message). */
public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public static ErrorCode of(String code, String project, String resId, String message) {
        return new ErrorCode(code, message);
    }

    public String getMessage() {
        return message;
    }
}
