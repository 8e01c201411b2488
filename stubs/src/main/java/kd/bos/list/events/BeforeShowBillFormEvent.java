package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;

/** Stand-in for the event before a list opens a bill: the bill's show parameter. */
public class BeforeShowBillFormEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final BaseShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BaseShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BaseShowParameter getParameter() {
        return parameter;
    }
}
