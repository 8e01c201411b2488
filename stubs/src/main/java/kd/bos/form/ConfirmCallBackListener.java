package kd.bos.form;

/**
 * Stand-in for the callback of a confirm box: when a person answers it, the platform calls
 * confirmCallBack of the plugin with this callback id.
 */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
