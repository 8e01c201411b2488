/*
 * Reads permission settings: on/off switches from t_perm_param through isParamOn, per-entity
 * control settings from PermissionControlType, app IDs from t_meta_bizapp and enabled organisation
 * IDs from t_org_org. The class keeps no state, and each database-backed method queries again on
 * every call. The dimension constants translate between the organisation spelling used on user
 * direct grants and the one used on roles and disabled permissions.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.util.StringUtils;

/**
 * 权限通用工具：权限参数开关（t_perm_param，无记录即关闭）、实体的权限控制设置
 * （维度类型、维度字段、组织视图，见 PermissionControlType）、应用标识与组织。
 */
public class PermCommonUtil {
    /** 无维度控制 */
    private static final String DIM_NULL = "DIM_NULL";
    /** 组织维度：用户直接授权记录上的写法 */
    private static final String DIM_ORG = "DIM_ORG";
    /** 组织维度：角色、禁用权限上的写法（组织实体编码） */
    private static final String BOS_ORG = "bos_org";

    /**
     * 传入的可能是应用ID，也可能是应用编码，统一转为应用ID；找不到应用时原样返回。
     */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {
        // Null or empty input is returned unchanged, without a query.
        if (StringUtils.isEmpty(appIdOrNum)) {
            return appIdOrNum;
        }
        // Matches on ID or number and sorts an ID match first, so a value that is one app's ID and
        // another app's number resolves to the app with that ID.
        String appId = DB.query(DBRoute.meta, "select fid from t_meta_bizapp where fid = ? or fnumber = ? order by "
                + "case when fid = ? then 0 else 1 end", new Object[]{appIdOrNum, appIdOrNum, appIdOrNum},
                rs -> rs.next() ? rs.getString(1) : null);
        return appId == null ? appIdOrNum : appId;
    }

    /**
     * 实体是否按维度对象控制权限：控制功能权限且配置了权限维度。
     */
    public static boolean needDimControl(String entityNum) {
        PermissionControlType controlType = PermissionControlType.get(entityNum);
        // Both conditions must hold; an entity that controls function permission with dimension
        // DIM_NULL returns false.
        return controlType.isControlFunction() && !DIM_NULL.equals(controlType.getDimension());
    }

    /**
     * 实体上鉴权的第一（"1"）或第二（"2"）维度对象字段；没有时为null。
     */
    public static String getCheckPermDimObjFieldKey(MainEntityType mainEntityType, String index) {
        // Unlike the single-argument overload, an empty field key is passed through as is rather
        // than turned into null.
        return PermissionControlType.get(mainEntityType.getName()).getDimFieldKey(index);
    }

    /**
     * 所有已启用组织的ID。
     */
    public static List<Long> getAllOrgIds() {
        // Only rows with fenable '1', in ascending fid order; an empty list when none match.
        return DB.query(DBRoute.basedata, "select fid from t_org_org where fenable = '1' order by fid", null, rs -> {
            List<Long> orgIds = new ArrayList<>();
            while (rs.next()) {
                orgIds.add(rs.getLong(1));
            }
            return orgIds;
        });
    }

    /**
     * 实体上鉴权的维度对象字段（第一维度）；没有时为null。
     */
    public static String getCheckPermDimObjFieldKey(String entityNum) {
        String fieldKey = PermissionControlType.get(entityNum).getDimFieldKey("1");
        // An empty field key is normalised to null, so callers test only for null.
        return StringUtils.isEmpty(fieldKey) ? null : fieldKey;
    }

    /** 是否启用单业务身份 */
    public static boolean isEnableSingleBizRole() {
        return isParamOn("enablesinglebizrole");
    }

    /**
     * 实体的权限维度类型：DIM_NULL（无维度）、bos_org（组织）或其他维度的实体编码。
     */
    public static String getDimTypeByEntityNum(String entityNum) {
        String dimType = PermissionControlType.get(entityNum).getDimension();
        // Empty or null dimensions fall back to DIM_NULL, so needDimControl and this method agree
        // on entities without a dimension.
        return StringUtils.isEmpty(dimType) ? DIM_NULL : dimType;
    }

    /**
     * 实体的组织权限所用的组织视图ID。
     */
    public static String getPermOrgFuncId(String entityNum) {
        return PermissionControlType.get(entityNum).getOrgViewId();
    }

    /**
     * 维度类型在各授权记录上的写法：[0] 用户直接授权，[1] 角色、业务身份与禁用权限。
     */
    public static String[] getSuitableDimType(String dimType) {
        // Either organisation spelling maps to the same pair. Example: "bos_org" gives ["DIM_ORG",
        // "bos_org"], while any other type, say "X", gives ["X", "X"].
        if (DIM_ORG.equals(dimType) || BOS_ORG.equals(dimType)) {
            return new String[]{DIM_ORG, BOS_ORG};
        }
        return new String[]{dimType, dimType};
    }

    /** 是否启用旧的管理员模型（perm_admin），否则为管理员组 */
    public static boolean hasEnableOldAdmin() {
        return isParamOn("enableoldadmin");
    }

    /**
     * 各实体的权限控制类型。
     */
    public static Map<String, PermissionControlType> getPermControlType(Set<String> entityNums) {
        // One PermissionControlType.get call per entity; the set already rules out duplicate keys.
        Map<String, PermissionControlType> result = new HashMap<>(entityNums.size());
        for (String entityNum : entityNums) {
            result.put(entityNum, PermissionControlType.get(entityNum));
        }
        return result;
    }

    /** 管理员是否采用超级管理员策略（可见全部注册实体） */
    public static boolean isSuperAdminStrategy() {
        return isParamOn("superadminstrategy");
    }

    /** 是否校验角色分配的生效、失效时间 */
    public static boolean isEnableValidateTime() {
        return isParamOn("enablevalidatetime");
    }

    private static boolean isParamOn(String key) {
        // True only when a row exists and its first fvalue is exactly "1"; a missing row or any
        // other value, such as "0" or null, reads as off.
        return DB.query(DBRoute.permission, "select fvalue from t_perm_param where fkey = ?", new Object[]{key},
                rs -> rs.next() && "1".equals(rs.getString(1)));
    }
}
