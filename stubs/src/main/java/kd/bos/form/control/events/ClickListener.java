package kd.bos.form.control.events;

/** Stand-in for the platform's click listener of controls (a marker here: no member is called). */
public interface ClickListener {
}
