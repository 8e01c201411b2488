package kd.bos.entity;

/** Stand-in for an entity's permission control settings. TODO skeleton. */
public class PermissionControlType {
    public boolean isControlFunction() {
        throw new UnsupportedOperationException("TODO");
    }
}
