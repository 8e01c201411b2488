/*
 * Each call runs the query; no result is kept in memory.
 */
package kd.bos.permission.cache;

/**
 * 超级用户：perm_superuser（t_perm_superuser）中已启用的用户。
 */
public class SuperUserCache {
    public static boolean isSuperUser(long userId) {
        return FunPermQuery.exists("select fid from t_perm_superuser where fuserid = ? and fenable = '1'", userId);
    }
}
