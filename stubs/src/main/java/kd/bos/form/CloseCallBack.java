package kd.bos.form;

/**
 * Stand-in for the callback of an opened form: when it closes, the platform calls closedCallBack
 * of the opener's plugin (the plugin of the opening form, in that request) with this action id.
 */
public class CloseCallBack {
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
