/*
 * Builds the list of dimension objects on which a user holds a function permission. Super users
 * short-circuit to the all-objects flag, and an empty dimension type or org view is filled in from
 * the entity. Single-business-role mode uses only the selected role's organisations, and DIM_NULL
 * becomes one yes or no check. Otherwise granted maps from direct, common role and business role
 * sources are merged, disabled maps from the user and business roles are merged, both are expanded
 * through the org view, and the disabled IDs are removed.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.FunctionPermission;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户拥有某功能权限的维度对象：超级用户及无维度控制时有权即为全部对象；
 * 否则为直接授权、通用角色、业务身份授权的对象减去用户与业务身份禁用的对象，包含下级的对象按组织视图展开；
 * 单业务身份模式下为选中业务身份的组织。
 */
public class UserHasPermDimObjCache {

    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String appId, String entityNum, String permItemId) {
        // Passes a null org view so the entity's permission org function ID is used; a null userId
        // throws on unboxing.
        return getAllHasPermDimObjs(userId.longValue(), dimType, null, appId, entityNum, permItemId);
    }

    public static HasPermDimObjResult getAllHasPermDimObjs(long userId, String dimType, String orgView, String appId, String entityNum, String permItemId) {
        if (SuperUserCache.isSuperUser(userId)) {
            // All objects, with an empty list; callers must read the flag rather than the list.
            return new HasPermDimObjResult(true, new ArrayList<>(1));
        }
        if (StringUtils.isEmpty(dimType)) {
            dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
        }
        if (StringUtils.isEmpty(orgView)) {
            orgView = PermCommonUtil.getPermOrgFuncId(entityNum);
        }
        // Checked before DIM_NULL, so in single-business-role mode even an uncontrolled entity
        // returns a list and never the all-objects flag.
        if (PermCommonUtil.isEnableSingleBizRole()) {
            return getSingleBizRoleDimObjs(userId, orgView, appId, entityNum, permItemId);
        }
        // 无维度控制：有权即拥有全部对象
        if ("DIM_NULL".equals(dimType)) {
            // Object ID 0 stands for no particular object; only a result of 1 counts as
            // permission.
            int rst = FunctionPermission.check(userId, orgView, dimType, 0L, appId, entityNum, permItemId);
            return new HasPermDimObjResult(rst == 1, new ArrayList<>(1));
        }
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        Map<Long, String> hasPermDimObjs = new HashMap<>(16);
        // Direct grants use index 0 of the suitable dimension types; the role and business role
        // sources use index 1.
        merge(hasPermDimObjs, DirectAuthorizeHelper.cacheGetHasPermDimObj(userId, suitableDimType[0], appId, entityNum, permItemId));
        merge(hasPermDimObjs, CommRoleFunPermService.cacheGetHasPermDimObj(userId, suitableDimType[1], appId, entityNum, permItemId));
        merge(hasPermDimObjs, BizRoleFunPermService.cacheGetHasPermDimObj(userId, suitableDimType[1], appId, entityNum, permItemId));
        Map<Long, String> disPermDimObjs = new HashMap<>(16);
        merge(disPermDimObjs, UserDirectFunPermService.cacheGetDisPermDimObj(userId, suitableDimType[1], appId, entityNum, permItemId));
        merge(disPermDimObjs, BizRoleFunPermService.cacheGetDisPermDimObj(userId, suitableDimType[1], appId, entityNum, permItemId));

        Set<Long> dimObjIds = expand(hasPermDimObjs, orgView);
        // Disables win over grants after both are expanded: e.g. granted {10 -> "1"} expands to 10
        // plus subordinates 11 and 12, and disabled {11 -> "0"} removes only 11, leaving 10 and
        // 12.
        dimObjIds.removeAll(expand(disPermDimObjs, orgView));
        List<Long> result = new ArrayList<>(dimObjIds);
        // Natural Long order, so the same data gives the same list on every call.
        result.sort(null);
        return new HasPermDimObjResult(false, result);
    }

    /** 选中业务身份有该权限时，其组织（包含下级的展开） */
    private static HasPermDimObjResult getSingleBizRoleDimObjs(long userId, String orgView, String appId, String entityNum, String permItemId) {
        List<Long> result = new ArrayList<>(16);
        // Checks the permission for the selected role with object 0; only a result of 1 loads its
        // organisations.
        if (FunctionPermission.checkBySingleBizRole(userId, 0L, appId, entityNum, permItemId) == 1) {
            String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
            // Reads the business role organisation table directly, with no dimension type or
            // permission filter; the check above has already tested the permission.
            Map<Long, String> bizRoleOrgs = FunPermQuery.queryDimObjs(
                    "select forgid, fisincludesuborg from t_perm_bizroleorg where fid = ?", Long.parseLong(bizRoleId));
            result.addAll(expand(bizRoleOrgs, orgView));
            result.sort(null);
        }
        return new HasPermDimObjResult(false, result);
    }

    /** 同一对象以"1"（包含下级）为准 */
    private static void merge(Map<Long, String> target, Map<Long, String> source) {
        // Same rule as FunPermQuery.queryDimObjs: an existing "1" is kept, otherwise the new value
        // replaces it.
        source.forEach((key, value) -> target.merge(key, value, (oldValue, newValue) -> "1".equals(oldValue) ? oldValue : newValue));
    }

    private static Set<Long> expand(Map<Long, String> dimObjs, String orgView) {
        // Starts from every key whatever its flag, so each listed object is always included
        // itself.
        Set<Long> result = new HashSet<>(dimObjs.keySet());
        List<Long> includeSubIds = new ArrayList<>(8);
        dimObjs.forEach((key, value) -> {
            if ("1".equals(value)) {
                includeSubIds.add(key);
            }
        });
        if (!includeSubIds.isEmpty()) {
            // A single subordinate lookup covers all include-subordinates IDs in the given org
            // view.
            result.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(orgView, includeSubIds, true, true));
        }
        return result;
    }
}
