/*
 * Shared helpers that run function permission SQL on the permission route: object-map queries,
 * plain existence tests, organisation hit tests, and the optional validity-time fragment other
 * classes splice into their SQL.
 */
package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 功能权限查询的公共部分：授权对象集合的读取、按组织视图判断命中、生效时间条件。
 */
public final class FunPermQuery {
    private FunPermQuery() {
    }

    /**
     * 执行返回（对象ID，是否包含下级）的查询，结果为对象ID -> "1"（包含下级）/"0"；同一对象以"1"为准。
     */
    public static Map<Long, String> queryDimObjs(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, rs -> {
            Map<Long, String> dimObjs = new HashMap<>(16);
            while (rs.next()) {
                // Any value other than "1", including null, becomes "0".
                String includeSub = "1".equals(rs.getString(2)) ? "1" : "0";
                // e.g. rows (100,"0") then (100,"1") give 100 -> "1", and (100,"1") then (100,"0")
                // also keep "1".
                dimObjs.merge(rs.getLong(1), includeSub, (oldValue, newValue) -> "1".equals(oldValue) ? oldValue : newValue);
            }
            return dimObjs;
        });
    }

    static boolean exists(String sql, Object... params) {
        // True when at least one row comes back; the row contents are not read.
        return DB.query(DBRoute.permission, sql, params, rs -> rs.next());
    }

    /**
     * 组织是否在授权对象中：直接授权该组织，或授权了包含下级的上级组织（按组织视图）。
     */
    static int hitOrg(Map<Long, String> dimObjs, long orgId, String orgViewType) {
        if (dimObjs.containsKey(orgId)) {
            return 1;
        }
        // Without any include-subordinates entry no superior can cover the org, so the superior
        // lookup is skipped.
        if (!dimObjs.containsValue("1")) {
            return 0;
        }
        // e.g. map {10 -> "1"} and org 12 with 10 among its superiors in this view gives 1; map
        // {10 -> "0"} already returned 0 above.
        List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(orgViewType, orgId);
        for (Long superiorOrg : superiorOrgs) {
            if ("1".equals(dimObjs.get(superiorOrg))) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * 启用生效时间校验时，分配记录（别名alias）须在生效期内；空的开始或结束时间不限制。
     */
    public static String validTime(String alias) {
        if (!PermCommonUtil.isEnableValidateTime()) {
            // A single space keeps the concatenated SQL valid when no condition is added.
            return " ";
        }
        return " and (" + alias + ".fstarttime is null or " + alias + ".fstarttime <= now()) and (" + alias
                + ".fendtime is null or " + alias + ".fendtime >= now()) ";
    }

    static boolean isOrgDim(String dimType) {
        // Compares the second suitable dimension type, the one used for the role and disable
        // tables.
        return "bos_org".equals(PermCommonUtil.getSuitableDimType(dimType)[1]);
    }
}
