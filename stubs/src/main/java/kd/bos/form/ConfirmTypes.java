package kd.bos.form;

/** Stand-in for the kind of a confirm box. */
public enum ConfirmTypes {
    Delete
}
