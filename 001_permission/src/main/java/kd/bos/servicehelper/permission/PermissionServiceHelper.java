/*
 * Provides static entry points for admin and super-user checks, single permission-item checks, the
 * orgs an admin manages, and cache clearing. The admin checks branch on
 * PermCommonUtil.hasEnableOldAdmin: the old model queries the perm_admin entity, and the other
 * model queries the admin group tables directly. checkPermission builds a new
 * PermissionServiceImpl on each call and reads one item from its result map.
 * getAdminChargeOrgWithParaMap expands group orgs into their subordinate orgs through
 * OrgUnitServiceHelper.
 */
package kd.bos.servicehelper.permission;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.util.AppendPermItemAuthUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限服务助手：管理员与超级用户判断、功能权限校验、管理员管辖的组织、权限缓存。
 */
public class PermissionServiceHelper {
    /**
     * 追加权限项授权（升级用）：持有旧实体旧权限项者在同一应用、同一维度下追加新实体新权限项，
     * 行中列出的管理员方案分录也追加；行格式见 AppendPermItemAuthUtil。
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        // Passes both arguments to AppendPermItemAuthUtil.upgrade and returns its result.
        return AppendPermItemAuthUtil.upgrade(rows, info);
    }

    /**
     * 用户是否为该类型的管理员：旧管理员模型看 perm_admin 的管理员类型，否则看所在管理员组的管理员类型。
     */
    public static boolean isAdminUser(long userId, String adminType) {
        if (PermCommonUtil.hasEnableOldAdmin()) {
            return QueryServiceHelper.exists("perm_admin",
                    new QFilter[]{new QFilter("user", "=", userId), new QFilter("admintype", "=", adminType)});
        }
        // With ResultSet::next, the method returns true as soon as one membership row exists in a
        // group of the given type.
        return DB.query(DBRoute.permission, "select gu.fid from t_perm_admingroupuser gu inner join t_perm_admingroup g "
                + "on g.fid = gu.fusergroupid where gu.fuserid = ? and g.fadmintype = ?", new Object[]{userId, adminType}, ResultSet::next);
    }

    /**
     * 用户是否为管理员：旧管理员模型看 perm_admin，否则看是否属于管理员组。
     */
    public static boolean isAdminUser(long userId) {
        if (PermCommonUtil.hasEnableOldAdmin()) {
            return QueryServiceHelper.exists("perm_admin", new QFilter[]{new QFilter("user", "=", userId)});
        }
        // Membership in any admin group counts, whatever that group's admin type.
        return DB.query(DBRoute.permission, "select fid from t_perm_admingroupuser where fuserid = ?", new Object[]{userId},
                ResultSet::next);
    }

    public static boolean isSuperUser(long userId) {
        return SuperUserCache.isSuperUser(userId);
    }

    public static void clearAllCache() {
        CacheMrg.clearAllCache();
    }

    /**
     * 用户在单据上是否有该权限项（超级用户，或在至少一个维度对象上有权）；未传应用时取单据所属应用。
     */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        Set<String> permItemIds = Collections.singleton(permItemId);
        PermissionServiceImpl permService = new PermissionServiceImpl();
        // A null or empty appId selects the overload that resolves the app from the form.
        Map<String, Boolean> result = StringUtils.isEmpty(appId) ? permService.checkMultiPermItemInfos(userId, entityNum, permItemIds)
                : permService.checkMultiPermItemInfos(userId, appId, entityNum, permItemIds);
        // Comparing with Boolean.TRUE turns a missing entry into false.
        return Boolean.TRUE.equals(result.get(permItemId));
    }

    /**
     * 管理员管辖的组织：所在管理员组的组织，标记包含下级（或传入includeSub）时按组织视图含其下级；超级用户拥有全部组织。
     */
    public static HasPermOrgResult getAdminChargeOrgWithParaMap(long userId, String orgViewType, boolean includeSub, Map<String, Object> paramMap) {
        // Super users get the true flag and the full org id list without any query.
        if (SuperUserCache.isSuperUser(userId)) {
            return new HasPermOrgResultImpl(true, PermCommonUtil.getAllOrgIds());
        }
        // The LinkedHashSet drops orgs reached through several groups, or reached both directly
        // and as subordinates, and keeps first-seen order.
        Set<Long> orgIds = new LinkedHashSet<>();
        List<Long> includeSubOrgIds = new ArrayList<>();
        DB.query(DBRoute.permission, "select ao.forgid, ao.fisincludesuborg from t_perm_admingrouporg ao inner join t_perm_admingroupuser gu "
                + "on gu.fusergroupid = ao.fusergroupid where gu.fuserid = ?", new Object[]{userId}, rs -> {
            while (rs.next()) {
                orgIds.add(rs.getLong(1));
                // For example, group orgs 10 (flag "1") and 20 (flag "0") with includeSub false
                // expand only 10, and with includeSub true both are expanded.
                if (includeSub || "1".equals(rs.getString(2))) {
                    includeSubOrgIds.add(rs.getLong(1));
                }
            }
            // The rows are gathered into the enclosing collections, so the query's return value
            // carries nothing.
            return null;
        });
        // Skips the org service call when no org needs to be expanded.
        if (!includeSubOrgIds.isEmpty()) {
            orgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, includeSubOrgIds, true, true));
        }
        return new HasPermOrgResultImpl(false, new ArrayList<>(orgIds));
    }

}
