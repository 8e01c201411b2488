package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for an event a custom control raises (the control is the source): event name and arguments. */
public class CustomEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String eventName, String eventArgs) {
        super(source);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
