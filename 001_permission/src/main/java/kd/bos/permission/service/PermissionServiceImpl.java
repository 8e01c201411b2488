/*
 * Answers permission questions for ordinary forms: which permission items a user holds, which
 * dimension objects carry an item, and which QFilter limits the rows a user may see or operate on.
 * The two filter methods read role rows from the permission database. toFilter turns each stored
 * rule string into a QFilter through NoCodeRuntimeService, and the pieces are joined with or.
 * checkOperationRule reuses getOperationRuleFilter to test given primary keys. A null filter means
 * no restriction, and both filter methods return null for super users before running any query.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.FunPermQuery;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限服务实现（非无代码单据）：功能权限项校验、有权维度对象、基于业务单元的数据规则与操作规则。
 * 规则文本（数据规则 t_perm_datarule.frule、操作规则 t_perm_roleoprule.frule）由运行时服务转为过滤条件。
 */
public class PermissionServiceImpl implements PermissionService {
    /** 查看权限项 */
    private static final String VIEW_PERM_ITEM_ID = "47150e89000000ac";

    /**
     * 实体的组织视图ID。
     */
    public Object queryViewSchemeCfg(String appId, String entityNum) {
        // Returns the org function id from PermCommonUtil and ignores appId.
        return PermCommonUtil.getPermOrgFuncId(entityNum);
    }

    /**
     * 基于业务单元的数据规则：用户在各组织分配的、有查看权的通用角色上配置的该单据数据规则。
     * 每个分配为"维度字段属于该组织（包含下级时含下级）且满足角色规则之一"，各分配取并集。
     * 超级用户、没有此类分配或都没有规则时不受限（null）。
     */
    public QFilter getDataPermWithOrg(Long userId, String appId, String entityNum) {
        if (SuperUserCache.isSuperUser(userId)) {
            return null;
        }
        // Returns one row per assignment and matching data rule. The inner joins keep only enabled
        // roles that hold the view item on this app and form. The left joins leave frule null when
        // the role has no rule for this form, so the assignment still appears.
        String sql = "select ur.fid, ur.forgid, ur.fisincludesuborg, dr.frule from t_perm_userrole ur "
                + "inner join t_perm_role r on r.fid = ur.froleid "
                + "inner join t_perm_rolepermdetial d on d.froleid = ur.froleid "
                + "left join t_perm_roledatarules rd on rd.froleid = ur.froleid "
                + "left join t_perm_datarulesentry de on de.fid = rd.fdatarulesid and de.fentitytypeid = ? and de.fbizappid = ? "
                + "left join t_perm_datarule dr on dr.fid = de.fdataruleid "
                + "where ur.fuserid = ? and r.fenable = '1' and d.fbizappid = ? and d.fentitytypeid = ? and d.fpermitemid = ? "
                + FunPermQuery.validTime("ur");
        // 分配ID -> [组织ID, 是否包含下级]，分配ID -> 规则
        Map<String, Object[]> assignOrgs = new LinkedHashMap<>(8);
        // Collects rule texts per assignment id. An assignment without rules gets an empty list,
        // which later leaves it unrestricted within its org.
        Map<String, List<String>> assignRules = new HashMap<>(8);
        try (DataSet ds = DB.queryDataSet("PermissionServiceImpl.getDataPermWithOrg", DBRoute.permission, sql,
                new Object[]{entityNum, appId, userId, appId, entityNum, VIEW_PERM_ITEM_ID})) {
            for (Row row : ds) {
                String assignId = row.getString("fid");
                assignOrgs.put(assignId, new Object[]{row.getLong("forgid"), row.getBoolean("fisincludesuborg")});
                List<String> rules = assignRules.computeIfAbsent(assignId, k -> new ArrayList<>(2));
                if (StringUtils.isNotEmpty(row.getString("frule"))) {
                    rules.add(row.getString("frule"));
                }
            }
        }
        // This is also true when no rows came back, because allMatch over an empty stream is true,
        // so a user with no assignment is unrestricted here.
        if (assignRules.values().stream().allMatch(List::isEmpty)) {
            return null;
        }
        // 组织维度的单据才按分配的组织限定规则范围
        String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
        // An assignment's org becomes a filter only when the second element of the suitable dim
        // type is bos_org. For other dimensions each assignment contributes only its rules.
        String dimFieldKey = "bos_org".equals(PermCommonUtil.getSuitableDimType(dimType)[1])
                ? PermCommonUtil.getCheckPermDimObjFieldKey(entityNum) : null;
        String orgView = PermCommonUtil.getPermOrgFuncId(entityNum);
        QFilter result = null;
        for (Map.Entry<String, Object[]> assign : assignOrgs.entrySet()) {
            QFilter ruleFilter = toFilter(entityNum, assignRules.get(assign.getKey()));
            Long orgId = (Long) assign.getValue()[0];
            QFilter orgFilter = null;
            // An org id of null or 0, or a form without an org field key, gives this assignment no
            // org limit.
            if (StringUtils.isNotEmpty(dimFieldKey) && orgId != null && orgId != 0L) {
                List<Long> orgIds = new ArrayList<>(1);
                orgIds.add(orgId);
                if (Boolean.TRUE.equals(assign.getValue()[1])) {
                    // Replaces the single org id with the list that the org service returns for it
                    // under the form's org view.
                    orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgView, orgIds, true, true);
                }
                orgFilter = new QFilter(dimFieldKey, "in", orgIds);
            }
            // 该分配在其组织内（或不分组织时全部数据）不受规则限制
            if (ruleFilter == null && orgFilter == null) {
                // A single assignment with neither rules nor an org limit opens all data, so no
                // union could narrow it and the method stops early.
                return null;
            }
            // For example, org 100 with rules r1 and r2 gives "org in (100) and (r1 or r2)", and
            // with no org limit it gives just "r1 or r2".
            QFilter part = orgFilter == null ? ruleFilter : (ruleFilter == null ? orgFilter : orgFilter.and(ruleFilter));
            // Assignments are joined with or, so a row passes if any one assignment allows it.
            result = result == null ? part : result.or(part);
        }
        return result;
    }

    /**
     * 基于操作的高级数据规则：用户已启用角色上该单据该操作的操作规则，各规则取并集；没有时不受限（null）。
     */
    public QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String opKey, Map<String, Object> paramMap) {
        if (SuperUserCache.isSuperUser(userId)) {
            return null;
        }
        // distinct drops the same rule text reached through several role assignments, so each rule
        // is converted only once.
        String sql = "select distinct o.frule from t_perm_userrole ur "
                + "inner join t_perm_role r on r.fid = ur.froleid "
                + "inner join t_perm_roleoprule o on o.froleid = ur.froleid "
                + "where ur.fuserid = ? and r.fenable = '1' and o.fbizappid = ? and o.fentitytypeid = ? and o.fopkey = ? "
                + FunPermQuery.validTime("ur");
        List<String> rules = DB.query(DBRoute.permission, sql, new Object[]{userId, appId, entityNum, opKey}, rs -> {
            List<String> ruleList = new ArrayList<>(2);
            while (rs.next()) {
                ruleList.add(rs.getString(1));
            }
            return ruleList;
        });
        // An empty rule list makes toFilter return null, so a user without operation rules is
        // unrestricted.
        return toFilter(entityNum, rules);
    }

    /**
     * 用户拥有该权限项的维度对象。
     */
    public HasPermDimObjResult getHasPermDimObjs(Long userId, String appId, String entityNum, String permItemId) {
        return FunctionPermission.getAllPermDimObjs(userId, PermCommonUtil.getDimTypeByEntityNum(entityNum), appId, entityNum, permItemId);
    }

    /**
     * 按单据所属应用校验权限项。
     */
    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNumber, Set<String> permItemIds) {
        // Looks up the form's app, then delegates to the overload that takes an explicit app id.
        return checkMultiPermItemInfos(userId, BizAppServiceHelp.getAppIdByFormNum(entityNumber), entityNumber, permItemIds);
    }

    /**
     * 权限项 -> 用户是否在至少一个维度对象上拥有该权限项。
     */
    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String entityNumber, Set<String> permItemIds) {
        Map<String, Boolean> permItemMap = new HashMap<>(8);
        // A null or empty set of item ids returns an empty mutable map, so a lookup by the caller
        // gets null rather than false.
        if (CollectionUtils.isEmpty(permItemIds)) {
            return permItemMap;
        }
        // Normalizes the app argument once through PermCommonUtil, and every item is then checked
        // against the result.
        String checkAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        for (String permItemId : permItemIds) {
            // Only a check result of exactly 1 counts as granted; any other value maps to false.
            permItemMap.put(permItemId, FunctionPermission.check(userId, null, 0L, checkAppId, entityNumber, permItemId) == 1);
        }
        return permItemMap;
    }

    /**
     * 校验数据是否满足操作规则：主键 -> 是否满足；不满足的主键写入提示。
     */
    @Override
    public Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips) {
        Map<Object, Boolean> pkPermissionMap = new HashMap<>(8);
        // A null or empty key list returns an empty map without reading any rules.
        if (CollectionUtils.isEmpty(pkIds)) {
            return pkPermissionMap;
        }
        QFilter opRuleFilter = getOperationRuleFilter(userId, BizAppServiceHelp.getAppIdByFormNum(entityNum), entityNum, operationKey, null);
        Set<String> matchPks = new HashSet<>(pkIds.size());
        if (opRuleFilter != null) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("PermissionServiceImpl.checkOperationRule", entityNum, "id",
                    new QFilter[]{new QFilter("id", "in", pkIds), opRuleFilter}, null)) {
                for (Row row : ds) {
                    // Ids are kept as strings and keys are compared through String.valueOf, so a
                    // Long 5 and a String "5" both match row id "5".
                    matchPks.add(row.getString("id"));
                }
            }
        }
        for (Object pk : pkIds) {
            boolean match = opRuleFilter == null || matchPks.contains(String.valueOf(pk));
            pkPermissionMap.put(pk, match);
            // A tip is appended only for a failing key and only when a builder was passed, with
            // one localized line per key.
            if (!match && sbNotMatchTips != null) {
                sbNotMatchTips.append(ResManager.loadKDString("数据（%s）不满足操作规则。", "PermissionServiceImpl_0",
                        "bos-mservice-permission", pk)).append('\n');
            }
        }
        return pkPermissionMap;
    }

    /** 规则之一满足即可；没有规则时为null */
    private static QFilter toFilter(String entityNum, List<String> rules) {
        NoCodeRuntimeService runtimeService = ServiceFactory.getService(NoCodeRuntimeService.class);
        QFilter filter = null;
        for (String rule : rules) {
            // Skips rules that the runtime service turns into null, and if every rule is skipped
            // the result stays null.
            QFilter ruleFilter = runtimeService.getQFilter(entityNum, rule);
            if (ruleFilter != null) {
                filter = filter == null ? ruleFilter : filter.or(ruleFilter);
            }
        }
        return filter;
    }
}
