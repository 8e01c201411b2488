package kd.bos.permission.cache.helper;

import java.util.Map;

/**
 * TODO skeleton.
 */
public class PermItemHelper {
    public static Map<String, String> getAllPermItemIdNameMap() {
        throw new UnsupportedOperationException("TODO");
    }

}
