// Stand-in for the platform's operation result: whether the operation succeeded and its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private boolean showMessage;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    /** Whether the result's message is meant to be shown to the user. */
    public boolean isShowMessage() {
        return showMessage;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
