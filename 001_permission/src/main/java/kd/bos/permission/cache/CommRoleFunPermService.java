/*
 * Checks whether enabled common roles grant a function permission, returning 1 or 0; there is no
 * disable side. Dimension-free checks try the user's own role assignments first and only then the
 * roles of the user's groups. Organisation and other-dimension checks use only the user's own
 * assignments, filtered by the second element of PermCommonUtil.getSuitableDimType.
 */
package kd.bos.permission.cache;

import java.util.Map;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * 通用角色的功能权限判断（只有授权）：命中返回1，否则0。
 * 用户的角色分配（t_perm_userrole，带维度对象）中已启用、在生效期内的角色，其功能权限明细
 * （t_perm_rolepermdetial）含该功能权限；不区分维度对象时也算用户所在用户组的角色（t_perm_usrgrprole）。
 */
public class CommRoleFunPermService {

    private static String userRolePermSql() {
        // Four placeholders: user, app, entity, item. It selects object ID and
        // include-subordinates flag so the same text serves both the existence and the object
        // queries.
        return "select ur.forgid, ur.fisincludesuborg from t_perm_userrole ur "
                + "inner join t_perm_role r on r.fid = ur.froleid "
                + "inner join t_perm_rolepermdetial d on d.froleid = ur.froleid "
                + "where ur.fuserid = ? and r.fenable = '1' and d.fbizappid = ? and d.fentitytypeid = ? and d.fpermitemid = ? "
                + FunPermQuery.validTime("ur");
    }

    /** 不区分维度对象：角色（含用户组的角色）是否授权 */
    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        // Short-circuits on the user's own role assignment, so the group query runs only when that
        // finds nothing.
        if (FunPermQuery.exists(userRolePermSql(), userId, appId, entityNum, permItemId)) {
            return 1;
        }
        String usrGrpSql = "select g.froleid from t_perm_usrgrprole g "
                + "inner join t_sec_usergroupstaff s on s.fusergroupid = g.fusrgrpid "
                + "inner join t_perm_role r on r.fid = g.froleid "
                + "inner join t_perm_rolepermdetial d on d.froleid = g.froleid "
                + "where s.fuserid = ? and r.fenable = '1' and d.fbizappid = ? and d.fentitytypeid = ? and d.fpermitemid = ? "
                + FunPermQuery.validTime("g");
        return FunPermQuery.exists(usrGrpSql, userId, appId, entityNum, permItemId) ? 1 : 0;
    }

    /** 组织（含上级组织的包含下级分配）是否由角色授权 */
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        String dimType = PermCommonUtil.getSuitableDimType("bos_org")[1];
        return FunPermQuery.hitOrg(cacheGetHasPermDimObj(userId, dimType, appId, entityNum, permItemId), orgId, orgViewType);
    }

    /** 其他维度对象是否由角色授权 */
    public static int cacheCheckPermissionWithDim(long userId, long dimObjId, String dimType, String appId, String entityNum, String permItemId) {
        String roleDimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        // Exact ID match; include-subordinates rows do not extend to child objects here.
        return cacheGetHasPermDimObj(userId, roleDimType, appId, entityNum, permItemId).containsKey(dimObjId) ? 1 : 0;
    }

    /**
     * 角色授权了该功能权限的维度对象：对象ID -> "1"（包含下级）/"0"。
     */
    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId) {
        // Appends the dimension type as a fifth placeholder; validTime output always ends in a
        // space, so the appended condition stays separated.
        return FunPermQuery.queryDimObjs(userRolePermSql() + "and ur.fdimtype = ?", userId, appId, entityNum, permItemId, dimType);
    }
}
