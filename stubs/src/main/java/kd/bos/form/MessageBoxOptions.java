package kd.bos.form;

/** Stand-in for the buttons of a message box. */
public enum MessageBoxOptions {
    YesNo
}
