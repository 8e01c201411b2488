package kd.bos.form;

/** Stand-in for the button a person answered a message box with. */
public enum MessageBoxResult {
    Yes, No
}
