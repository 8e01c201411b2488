package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the click of the search button of a list's filter container. */
public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
