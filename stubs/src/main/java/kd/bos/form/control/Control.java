package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

/** Stand-in for a control of a form: its key and the view that holds it. */
public class Control {
    private final String key;
    private final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public FormView getView() {
        return view;
    }
}
