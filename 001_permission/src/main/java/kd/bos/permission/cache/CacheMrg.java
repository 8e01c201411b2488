package kd.bos.permission.cache;


/**
 * TODO skeleton.
 */
public class CacheMrg {
    public static String getType4UsableEntities() {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getType4AdminGroupUser() {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getType4AdminUserOld() {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getType4AppUser() {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getCache(String type, String key) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void putCache(String type, String key, String value) {
        throw new UnsupportedOperationException("TODO");
    }

}
