package kd.bos.form;

/** Stand-in for how a form opens: in a new main tab or as a modal dialog. */
public enum ShowType {
    MainNewTabPage, Modal
}
