package kd.bos.form;

/**
 * Stand-in for the callback of a confirm box: when a person answers it, the platform calls
 * confirmCallBack of the form's plugin (in that request) with this callback id.
 */
public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
