package kd.bos.permission.cache;


/**
 * TODO skeleton.
 */
public class SuperUserCache {
    public static boolean isSuperUser(long userId) {
        throw new UnsupportedOperationException("TODO");
    }

}
