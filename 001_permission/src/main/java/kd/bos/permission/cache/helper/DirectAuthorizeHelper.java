/*
 * Reads a user's direct authorizations and lists the users with direct grants or disables in an
 * application. The object query joins each authorization header to its detail rows and filters on
 * the header's dimension type, returning the shared ID-to-include-subordinates map. Both user
 * lookups go through queryUserIds with the application as the only parameter.
 */
package kd.bos.permission.cache.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.FunPermQuery;

/**
 * 用户直接授权：授权头（t_perm_userperm，用户+维度对象）及其功能权限明细（t_perm_userpermdetail），
 * 以及用户的禁用功能权限（t_perm_disfunperm）。
 */
public class DirectAuthorizeHelper {

    /**
     * 用户直接授权了该功能权限的维度对象：对象ID -> "1"（包含下级）/"0"。
     */
    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId) {
        String sql = "select h.forgid, h.fisincludesuborg from t_perm_userperm h inner join t_perm_userpermdetail d on d.fid = h.fid "
                + "where h.fuserid = ? and h.fdimtype = ? and d.fbizappid = ? and d.fentitytypeid = ? and d.fpermitemid = ?";
        // Five placeholders in order: user, dimension type, app, entity, item. An object repeated
        // across headers keeps "1" if any header includes subordinates.
        return FunPermQuery.queryDimObjs(sql, userId, dimType, appId, entityNum, permItemId);
    }

    /**
     * 在应用下有直接授权的用户。
     */
    public static Set<Long> getDirectUserId(String appId) {
        return queryUserIds("select distinct fuserid from t_perm_userpermdetail where fbizappid = ?", appId);
    }

    /**
     * 在应用下有禁用功能权限的用户。
     */
    public static Set<Long> getDirectDisFunUserId(String appId) {
        return queryUserIds("select distinct fuserid from t_perm_disfunperm where fbizappid = ?", appId);
    }

    private static Set<Long> queryUserIds(String sql, String appId) {
        return DB.query(DBRoute.permission, sql, new Object[]{appId}, rs -> {
            Set<Long> userIds = new HashSet<>(16);
            while (rs.next()) {
                userIds.add(rs.getLong(1));
            }
            return userIds;
        });
    }
}
