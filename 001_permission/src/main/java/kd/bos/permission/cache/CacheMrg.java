/*
 * Keeps string values in a process-local map split by cache type and key. Only the adminGroupUser
 * type loads itself on a miss; every other type returns null until putCache stores a value, and
 * clearAllCache drops all types at once.
 */
package kd.bos.permission.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 权限缓存管理：按缓存类型分区的内存缓存（类型 -> 键 -> 值）。
 * 管理员组用户类型按用户ID取值，未命中时由管理员组数据生成：
 * {"adminType": 管理员类型, "group": "[管理员组ID...]"}，不是管理员时为"{}"。
 */
public class CacheMrg {
    /**
     * The outer map is concurrent; each inner map is a synchronized HashMap created on first use
     * of its type.
     */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    /** 用户可用实体 */
    public static String getType4UsableEntities() {
        return "usableEntities";
    }

    /** 管理员组模型的管理员 */
    public static String getType4AdminGroupUser() {
        return "adminGroupUser";
    }

    /** 旧管理员模型的管理员 */
    public static String getType4AdminUserOld() {
        return "adminUserOld";
    }

    /** 应用的用户 */
    public static String getType4AppUser() {
        return "appUser";
    }

    /**
     * @return 缓存的值；未命中时为null
     */
    public static String getCache(String type, String key) {
        Map<String, String> typeCache = CACHE.computeIfAbsent(type, k -> Collections.synchronizedMap(new HashMap<>()));
        String value = typeCache.get(key);
        // Lazy load for admin group users: the key must be a numeric user ID or Long.parseLong
        // throws. The computed value, including "{}" for non-admins, is stored so later calls skip
        // the query.
        if (value == null && getType4AdminGroupUser().equals(type)) {
            value = getAdminGroupUserInfo(Long.parseLong(key));
            typeCache.put(key, value);
        }
        return value;
    }

    public static void putCache(String type, String key, String value) {
        CACHE.computeIfAbsent(type, k -> Collections.synchronizedMap(new HashMap<>())).put(key, value);
    }

    /** 清除全部缓存 */
    public static void clearAllCache() {
        CACHE.clear();
    }

    private static String getAdminGroupUserInfo(long userId) {
        String sql = "select g.fid, g.fadmintype from t_perm_admingroupuser gu inner join t_perm_admingroup g on g.fid = gu.fusergroupid "
                + "where gu.fuserid = ? order by g.fadmintype, g.fid";
        Map<String, String> adminInfo = new HashMap<>(2);
        // LinkedHashSet keeps group IDs in query order (admin type, then group ID) while dropping
        // repeats.
        Set<Long> groupIds = new LinkedHashSet<>();
        DB.query(DBRoute.permission, sql, new Object[]{userId}, rs -> {
            while (rs.next()) {
                groupIds.add(rs.getLong(1));
                // putIfAbsent keeps the first row's type, the lowest fadmintype under the
                // ordering; e.g. rows (5,"1"), (3,"2"), (7,"2") give groups [5,3,7] and type "1".
                adminInfo.putIfAbsent("adminType", rs.getString(2));
            }
            return null;
        });
        // No membership rows means not an admin; returning "{}" instead of null still lets the
        // result be cached.
        if (groupIds.isEmpty()) {
            return "{}";
        }
        adminInfo.put("group", SerializationUtils.toJsonString(groupIds));
        return SerializationUtils.toJsonString(adminInfo);
    }
}
