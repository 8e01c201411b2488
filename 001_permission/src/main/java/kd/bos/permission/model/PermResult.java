package kd.bos.permission.model;


/**
 * TODO skeleton.
 */
public class PermResult {
    public boolean isOk() {
        throw new UnsupportedOperationException("TODO");
    }

}
