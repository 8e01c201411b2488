package kd.bos.form;

/**
 * Stand-in for the callback of an opened form: when it closes, the platform calls closedCallBack
 * of the opener's plugin with this action id.
 */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
