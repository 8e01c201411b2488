package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/** Stand-in for a custom (client-rendered) control: it keeps the last data sent to the client. */
public class CustomControl extends Control {
    private Object data;

    public CustomControl(String key, FormView view) {
        super(key, view);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
