package kd.bos.permission.cache;


/**
 * TODO skeleton.
 */
public class UserBizRoleCache {
    public static String getSelBizRole(long userId) {
        throw new UnsupportedOperationException("TODO");
    }

}
