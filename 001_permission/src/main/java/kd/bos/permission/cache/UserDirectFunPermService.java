/*
 * Checks a user's own grants and disables of a function permission, returning 1 or 0. Grants come
 * from DirectAuthorizeHelper with the first suitable dimension type, and disables from
 * t_perm_disfunperm with the second. Organisation checks pass the object map to
 * FunPermQuery.hitOrg, so an include-subordinates row on a superior counts, while other dimensions
 * need an exact ID.
 */
package kd.bos.permission.cache;

import java.util.Map;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * 用户直接授权与禁用的功能权限判断：命中返回1，否则0。
 * 授权见 DirectAuthorizeHelper；禁用为 t_perm_disfunperm（用户+维度对象+功能权限）。
 */
public class UserDirectFunPermService {
    /**
     * Four placeholders (user, app, entity, item); the trailing space lets cacheGetDisPermDimObj
     * append the dimension filter.
     */
    private static final String DIS_PERM_SQL = "select forgid, fisincludesuborg from t_perm_disfunperm "
            + "where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ";

    /** 不区分维度对象：是否禁用 */
    public static int cacheCheckDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        // Ignores the dimension type, so a disable on any object counts.
        return FunPermQuery.exists(DIS_PERM_SQL, userId, appId, entityNum, permItemId) ? 1 : 0;
    }

    /** 不区分维度对象：是否直接授权 */
    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        // Checks only the detail table, without the header's dimension or objects, so any direct
        // grant counts.
        return FunPermQuery.exists("select fentryid from t_perm_userpermdetail where fuserid = ? and fbizappid = ? "
                + "and fentitytypeid = ? and fpermitemid = ?", userId, appId, entityNum, permItemId) ? 1 : 0;
    }

    /** 组织（含上级组织的包含下级禁用）是否禁用 */
    public static int cacheCheckDisPermWithOrg(long userId, long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        String dimType = PermCommonUtil.getSuitableDimType("bos_org")[1];
        return FunPermQuery.hitOrg(cacheGetDisPermDimObj(userId, dimType, appId, entityNum, permItemId), orgId, orgViewType);
    }

    /** 组织（含上级组织的包含下级授权）是否直接授权 */
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        // Index 0, unlike the disable and role checks at index 1, because direct grant headers are
        // looked up with the first suitable type.
        String dimType = PermCommonUtil.getSuitableDimType("bos_org")[0];
        return FunPermQuery.hitOrg(DirectAuthorizeHelper.cacheGetHasPermDimObj(userId, dimType, appId, entityNum, permItemId),
                orgId, orgViewType);
    }

    /** 其他维度对象是否禁用 */
    public static int cacheCheckDisPermWithDim(long userId, long dimObjId, String dimType, String appId, String entityNum, String permItemId) {
        String disDimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        // Exact ID match; include-subordinates is not expanded for non-org dimensions.
        return cacheGetDisPermDimObj(userId, disDimType, appId, entityNum, permItemId).containsKey(dimObjId) ? 1 : 0;
    }

    /** 其他维度对象是否直接授权 */
    public static int cacheCheckPermissionWithDim(long userId, long dimObjId, String dimType, String appId, String entityNum, String permItemId) {
        String directDimType = PermCommonUtil.getSuitableDimType(dimType)[0];
        return DirectAuthorizeHelper.cacheGetHasPermDimObj(userId, directDimType, appId, entityNum, permItemId)
                .containsKey(dimObjId) ? 1 : 0;
    }

    /**
     * 用户被禁用该功能权限的维度对象：对象ID -> "1"（包含下级）/"0"。
     */
    public static Map<Long, String> cacheGetDisPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId) {
        return FunPermQuery.queryDimObjs(DIS_PERM_SQL + "and fdimtype = ?", userId, appId, entityNum, permItemId, dimType);
    }
}
