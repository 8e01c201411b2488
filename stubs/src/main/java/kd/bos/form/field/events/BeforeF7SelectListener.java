package kd.bos.form.field.events;

/** Stand-in for the listener called before a basedata field opens its selection list (F7). */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
