package kd.bos.permission.cache.helper;

import java.util.Map;
import java.util.Set;

/**
 * TODO skeleton.
 */
public class AppHelper {
    public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIds) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        throw new UnsupportedOperationException("TODO");
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
        throw new UnsupportedOperationException("TODO");
    }

}
