package kd.bos.base.utils.msg;

import kd.bos.mvc.form.FormView;

/** Stand-in for the platform's message helper of base data forms. */
public class BaseMessageUtils {
    private BaseMessageUtils() {
    }

    /** Runs the action while the view shows a loading mask (the mask itself is not kept). */
    public static void showLoading(FormView view, Runnable action) {
        action.run();
    }
}
