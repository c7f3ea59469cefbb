// Stand-in for the platform's error of an operation: its code and message.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final String errorCode;
    private final String message;

    public OperateErrorInfo(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return errorCode + ": " + message;
    }
}
