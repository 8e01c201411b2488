/*
 * Answers whether a user's business roles grant or disable a function permission, returning 1 or
 * 0. The SQL is built from nested fragments: userBizRoleSql sits inside permBizRoleSql and
 * disPermBizRoleSql, which sit inside the organisation queries, so permParams and disPermParams
 * must list user IDs and keys in exactly the placeholder order. Organisation checks load the role
 * organisation map and hand it to FunPermQuery.hitOrg, while other-dimension checks test the map
 * key directly. For a non-organisation dimension that map is empty, so those checks return 0.
 */
package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务身份的功能权限判断：命中返回1，否则0。
 * 用户的业务身份为直接分配（t_perm_userbizrole）及所在用户组分配（t_perm_usrgrpbizrole）的、已启用且在生效期内的业务身份；
 * 授权为业务身份的功能权限（t_perm_bizroleperm）及其已启用通用角色的功能权限，禁用为 t_perm_bizroledisperm；
 * 维度对象为业务身份的组织（t_perm_bizroleorg），因此只有组织维度。
 */
public class BizRoleFunPermService {

    /** 用户的业务身份ID（两个用户参数） */
    private static String userBizRoleSql() {
        // Two placeholders, both the user ID: the first for direct assignments, the second for
        // user group membership; the union drops role IDs found by both paths.
        return "select ubr.fbizroleid from t_perm_userbizrole ubr inner join t_perm_bizrole br on br.fid = ubr.fbizroleid "
                + "where ubr.fuserid = ? and br.fenable = '1' " + FunPermQuery.validTime("ubr")
                + "union select g.fbizroleid from t_perm_usrgrpbizrole g "
                + "inner join t_sec_usergroupstaff s on s.fusergroupid = g.fusrgrpid "
                + "inner join t_perm_bizrole gbr on gbr.fid = g.fbizroleid "
                + "where s.fuserid = ? and gbr.fenable = '1' " + FunPermQuery.validTime("g");
    }

    /** 授权了该功能权限的业务身份ID */
    private static String permBizRoleSql() {
        // Embeds userBizRoleSql twice, giving ten placeholders in order: user, user, app, entity,
        // item for the direct grant branch, then the same five for the common role branch.
        return "select p.fid from t_perm_bizroleperm p where p.fid in (" + userBizRoleSql() + ") "
                + "and p.fbizappid = ? and p.fentitytypeid = ? and p.fpermitemid = ? "
                + "union select c.fid from t_perm_bizrolecomrole c inner join t_perm_role r on r.fid = c.froleid "
                + "inner join t_perm_rolepermdetial d on d.froleid = c.froleid "
                + "where c.fid in (" + userBizRoleSql() + ") and r.fenable = '1' "
                + "and d.fbizappid = ? and d.fentitytypeid = ? and d.fpermitemid = ?";
    }

    /** 禁用了该功能权限的业务身份ID */
    private static String disPermBizRoleSql() {
        // Five placeholders: the two user IDs of the embedded role query, then app, entity and
        // permission item.
        return "select p.fid from t_perm_bizroledisperm p where p.fid in (" + userBizRoleSql() + ") "
                + "and p.fbizappid = ? and p.fentitytypeid = ? and p.fpermitemid = ?";
    }

    private static Object[] permParams(long userId, String appId, String entityNum, String permItemId) {
        // Must mirror the placeholder order of permBizRoleSql; changing the SQL or this array
        // alone shifts every bound value.
        return new Object[]{userId, userId, appId, entityNum, permItemId, userId, userId, appId, entityNum, permItemId};
    }

    private static Object[] disPermParams(long userId, String appId, String entityNum, String permItemId) {
        // Mirrors disPermBizRoleSql: two user IDs, then app, entity, item.
        return new Object[]{userId, userId, appId, entityNum, permItemId};
    }

    public static int cacheCheckDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        return FunPermQuery.exists(disPermBizRoleSql(), disPermParams(userId, appId, entityNum, permItemId)) ? 1 : 0;
    }

    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        return FunPermQuery.exists(permBizRoleSql(), permParams(userId, appId, entityNum, permItemId)) ? 1 : 0;
    }

    public static int cacheCheckDisPermWithOrg(long userId, long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        // Passes bos_org as the dimension type through cacheGetDisPermDimObj's isOrgDim test; if
        // accepted, the role organisations are matched by FunPermQuery.hitOrg against the org and
        // its superiors in orgViewType.
        return FunPermQuery.hitOrg(cacheGetDisPermDimObj(userId, "bos_org", appId, entityNum, permItemId), orgId, orgViewType);
    }

    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        return FunPermQuery.hitOrg(cacheGetHasPermDimObj(userId, "bos_org", appId, entityNum, permItemId), orgId, orgViewType);
    }

    public static int cacheCheckDisPermWithDim(long userId, long dimObjId, String dimType, String appId, String entityNum, String permItemId) {
        // Exact key match only: unlike the org checks, an object assigned with
        // include-subordinates does not cover its children here.
        return cacheGetDisPermDimObj(userId, dimType, appId, entityNum, permItemId).containsKey(dimObjId) ? 1 : 0;
    }

    public static int cacheCheckPermissionWithDim(long userId, long dimObjId, String dimType, String appId, String entityNum, String permItemId) {
        return cacheGetHasPermDimObj(userId, dimType, appId, entityNum, permItemId).containsKey(dimObjId) ? 1 : 0;
    }

    /**
     * 授权了该功能权限的业务身份的组织：组织ID -> "1"（包含下级）/"0"；非组织维度没有对象。
     */
    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId) {
        // The role organisation table has no dimension column, so only a type mapping to bos_org
        // can have objects; any other type gets an empty map, which makes the WithDim checks
        // return 0.
        if (!FunPermQuery.isOrgDim(dimType)) {
            return new HashMap<>(1);
        }
        // Uses the same ten parameters as permBizRoleSql because that query is nested unchanged as
        // the role ID subquery; an organisation shared by several roles is merged so
        // include-subordinates wins.
        return FunPermQuery.queryDimObjs("select forgid, fisincludesuborg from t_perm_bizroleorg where fid in ("
                + permBizRoleSql() + ")", permParams(userId, appId, entityNum, permItemId));
    }

    /**
     * 禁用了该功能权限的业务身份的组织：组织ID -> "1"（包含下级）/"0"；非组织维度没有对象。
     */
    public static Map<Long, String> cacheGetDisPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId) {
        if (!FunPermQuery.isOrgDim(dimType)) {
            return new HashMap<>(1);
        }
        // The five disPermParams match the nested disPermBizRoleSql.
        return FunPermQuery.queryDimObjs("select forgid, fisincludesuborg from t_perm_bizroleorg where fid in ("
                + disPermBizRoleSql() + ")", disPermParams(userId, appId, entityNum, permItemId));
    }
}
