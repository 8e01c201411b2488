package kd.bos.permission.cache.helper;

import java.util.Map;
import java.util.Set;

/**
 * TODO skeleton.
 */
public class DirectAuthorizeHelper {
    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Set<Long> getDirectUserId(String appId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Set<Long> getDirectDisFunUserId(String appId) {
        throw new UnsupportedOperationException("TODO");
    }

}
