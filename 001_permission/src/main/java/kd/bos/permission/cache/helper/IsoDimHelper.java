package kd.bos.permission.cache.helper;

import java.util.Map;

/**
 * TODO skeleton.
 */
public class IsoDimHelper {
    public static Map<String, String> permCtrlTypeMap() {
        throw new UnsupportedOperationException("TODO");
    }

}
