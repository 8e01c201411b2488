package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the click of a hyperlink in a list: the click event (its source is the list). Cancelling stops the bill from opening. */
public class HyperLinkClickArgs {
    private final EventObject hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(EventObject hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public EventObject getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
