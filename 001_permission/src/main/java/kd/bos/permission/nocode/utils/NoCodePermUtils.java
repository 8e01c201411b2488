package kd.bos.permission.nocode.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * TODO skeleton.
 */
public class NoCodePermUtils {
    public static void setDynamicObjectCommonProperty(DynamicObject obj) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void setDynamicObjectModify(DynamicObject obj) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void setDynamicObjectMaintenance(DynamicObject obj) {
        throw new UnsupportedOperationException("TODO");
    }
}
