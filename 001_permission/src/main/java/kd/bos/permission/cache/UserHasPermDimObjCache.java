package kd.bos.permission.cache;

import kd.bos.permission.api.HasPermDimObjResult;

/**
 * TODO skeleton.
 */
public class UserHasPermDimObjCache {
    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static HasPermDimObjResult getAllHasPermDimObjs(long userId, String dimType, String orgView, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

}
