package kd.bos.permission.cache;

import java.util.Map;

/**
 * TODO skeleton.
 */
public class UserDirectFunPermService {
    public static int cacheCheckDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int cacheCheckDisPermWithOrg(long userId, long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int cacheCheckDisPermWithDim(long userId, long dimObjId, String dimType, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int cacheCheckPermissionWithDim(long userId, long dimObjId, String dimType, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Map<Long, String> cacheGetDisPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

}
