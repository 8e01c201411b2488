/*
 * Lists the permissions a user could be given and the ones given directly to that user, both
 * grouped by cloud, app and menu. Both public methods run DataSet queries and joins over the meta
 * and permission databases. Each result row becomes an AssignPermEntryRow. getAssignablePermInfo
 * folds those rows into a cloud → app → entity → permission-item map. getAssignableMenuInfo then
 * swaps each entity for the app menu whose form id matches it. The assigned-permission path splits
 * its rows per organisation before this conversion, so each organisation gets its own menu map.
 */
package kd.bos.permission.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.AssignPermEntryRow;
import kd.bos.permission.model.AssignPermInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 查询用户直接分配的权限的具体数据查询语句类。
 */
public class UserDirectAssignPermQuery {

    /**
     * 读取所有可分配的功能
     *
     * @param userId 用户Id
     * @return AssignMenuInfo 可分配的菜单信息
     */
    public static AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId) {
        // The current request language name is the locale bound to every *_l table join below, so
        // clouds and permission items without a row in that locale drop out.
        String langStr = RequestContext.get().getLang().name();
        // Each query's algo key is this prefix plus the DataSet's own name, which keeps the keys
        // of this method's queries distinct.
        String algoKeyPrefix = "UserDirectAssginMenuInfo.getUserDirectAssignableMenuInfo.";
        // The outer resource stays open for the whole inner block, because appEntDS is built from
        // it there by a union.
        try (
                // 0. 获取业务单元关联表单
                DataSet bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,
                        "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform")
        ) {
            // The union's later columns are referred to as burf_appid/burf_formid, so entapp_appid
            // and ent_id from the joined set must line up positionally with fbizappid and fformid.
            // The rest is a chain of inner joins: app+entity, then function permission and item
            // name, then non-template entity number, then deployed cloud/app.
            try (
                    // 1. 获取业务对象实体对应的业务应用
                    DataSet bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,
                            "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
                    // 2. 获取实体ID
                    DataSet entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,
                            "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
                    // 3. 融合前面两项，获取业务应用对应的实体ID
                    DataSet bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on(
                            "entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish();
                    // 融合 bizUnitRelFormDS  + bizObjAppDS， 得到业务应用、实体的集合
                    DataSet appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
                    // 3. 读取功能权限及其权限项
                    DataSet funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission,
                            "select funcperm.FDENTITYTYPEID funcperm_entid, funcperm.FID funcperm_id, " +
                                    " permiteml.fid permiteml_id, " +
                                    " permiteml.fname permiteml_name " +
                                    " from t_perm_functionperm funcperm  INNER JOIN t_perm_permitem_l permiteml " +
                                    " ON (permiteml.FID = funcperm.FPERMITEMID AND permiteml.FLOCALEID = ?) ",
                            new Object[]{langStr}).distinct();
                    // 4. 梳理出业务应用包含的权限项，方法是，将前面两个DataSet进行融合
                    DataSet appEntPermItemDS = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
                            .select(new String[]{"burf_appid"}, new String[]{"funcperm_entid", "funcperm_id", "permiteml_id", "permiteml_name"}).finish();
                    // 5. 获取出非模板的实体，方法是直接查询实体设计表，然后去排除掉模板实体，
                    DataSet entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta,
                            "select entd.FID entd_id, entd.fnumber entd_num " +
                                    " from t_meta_entitydesign entd " +
                                    " where entd.FISTEMPLATE = '0'");
                    DataSet appEntPermItemDS2 = appEntPermItemDS.join(entDS).on("funcperm_entid", "entd_id")
                            .select(new String[]{"burf_appid", "funcperm_id", "permiteml_id", "permiteml_name"}, new String[]{"entd_num"}).finish();
                    // 6. 读取已部署的业务云、业务应用
                    DataSet cloudAppDS = getCloudAppDS(algoKeyPrefix, langStr);
                    // 7. 融合获取结果集
                    DataSet finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
                            .select(new String[]{"entd_num", "funcperm_id", "permiteml_id", "permiteml_name"},
                                    new String[]{"cloud_id", "cloud_name", "app_id"}).finish()
                    ) {
                // 5000 is only an initial capacity; the list grows with however many joined rows
                // come back.
                List<AssignPermEntryRow> assignPermInfos = new ArrayList<AssignPermEntryRow>(5000);
                // Each joined row becomes one entry. A repeated cloud/app/entity/item combination
                // is harmless, because getAssignablePermInfo stores item ids in sets.
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    AssignPermEntryRow assignPermInfo = new AssignPermEntryRow();
                    assignPermInfo.setCloudId(row.getString("cloud_id"));
                    assignPermInfo.setCloudName(row.getString("cloud_name"));
                    assignPermInfo.setAppId(row.getString("app_id"));
                    assignPermInfo.setEntityNum(row.getString("entd_num"));
                    assignPermInfo.setPermItemId(row.getString("permiteml_id"));
                    assignPermInfo.setPermItemName(row.getString("permiteml_name"));
                    assignPermInfos.add(assignPermInfo);
                }
                return getAssignableMenuInfo(assignPermInfos);
            }
        }
    }

    /**
     * 获取已部署的业务云及其业务应用，排除全员应用和黑名单中的云
     */
    private static DataSet getCloudAppDS(String algoKeyPrefix, String langStr) {
        // Keeps only apps with deploy status '2'. It drops any app whose own id or master id has
        // an app-runtime row flagged as an all-user app. The cloud name comes from the locale
        // bound as the single parameter.
        StringBuilder sb = new StringBuilder(1500).append("select cloudl.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
                .append(" app.FID app_id ")
                .append(" from t_meta_bizapp app ")
                .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
                .append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
                .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
                .append(" AND app.fdeploystatus = '2' ");
        // The blacklist string is pasted into the SQL text as the body of a NOT IN list, so it
        // must already be a comma-separated list of literals. A null or empty value skips the
        // filter.
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        if (StringUtils.isNotEmpty(cloudIdBlackList)) {
            sb.append(" and cloudl.fid not in (").append(cloudIdBlackList).append(')');
        }
        // The locale remains the only bind parameter, since the blacklist clause adds no
        // placeholders.
        return DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sb.toString(), new Object[]{langStr});
    }

    /**
     * 计算出可分配的权限项
     *
     * @param assignPermInfos 业务数据结构
     */
    private static AssignPermInfo getAssignablePermInfo(final List<AssignPermEntryRow> assignPermInfos) {
        // Fills the nested map cloud id → app id → entity number → permission item ids, plus one
        // id→name map.
        AssignPermInfo api = new AssignPermInfo();
        Map<String, Map<String, Map<String, Set<String>>>> assignPermInfoMap = api.getAssignPermInfoMap();
        Map<String, String> idNameInfoMap = api.getIdNameInfoMap();

        for (AssignPermEntryRow assignPermEntryRow : assignPermInfos) {
            String cloudId = assignPermEntryRow.getCloudId();
            String cloudName = assignPermEntryRow.getCloudName();
            String appId = assignPermEntryRow.getAppId();
            String entityNum = assignPermEntryRow.getEntityNum();
            String permItemId = assignPermEntryRow.getPermItemId();
            String permItemName = assignPermEntryRow.getPermItemName();

            // Example: rows (c1,a1,e1,p1), (c1,a1,e1,p2), (c1,a1,e1,p1) give
            // {c1:{a1:{e1:{p1,p2}}}}. The set absorbs the duplicate p1.
            assignPermInfoMap.computeIfAbsent(cloudId, k -> new HashMap<>())
                    .computeIfAbsent(appId, k -> new HashMap<>())
                    .computeIfAbsent(entityNum, k -> new HashSet<>()).add(permItemId);

            // Cloud ids and permission item ids share one id→name map. If an id repeats, the name
            // from the last row read wins.
            idNameInfoMap.put(cloudId, cloudName);
            idNameInfoMap.put(permItemId, permItemName);
        }
        return api;
    }

    /**
     * 计算出菜单分配的权限
     */
    private static AssignMenuInfo getAssignableMenuInfo(final List<AssignPermEntryRow> assignPermInfos) {
        // 1. 先计算出可分配的权限
        AssignPermInfo api = getAssignablePermInfo(assignPermInfos);
        // The result map has the same shape as the permission map, but the third level is a menu
        // id instead of an entity number.
        AssignMenuInfo ami = new AssignMenuInfo();
        Map<String, Map<String, Map<String, Set<String>>>> assignMenuInfoMap = ami.getAssignMenuInfoMap();
        Map<String, String> idNameInfoMap = ami.getIdNameInfoMap();
        // Cloud and item names are copied first, so menu names added during the scan below land in
        // the same lookup map.
        idNameInfoMap.putAll(api.getIdNameInfoMap());

        Map<String, Map<String, Map<String, Set<String>>>> cloudAppEntPermItemMap = api.getAssignPermInfoMap();
        for (Map.Entry<String, Map<String, Map<String, Set<String>>>> cloudMap : cloudAppEntPermItemMap.entrySet()) {
            for (Map.Entry<String, Map<String, Set<String>>> appMap : cloudMap.getValue().entrySet()) {
                // The app's menu list is fetched once per app and reused for every entity of that
                // app.
                List<AppMenuInfo> appMenusInfos = AppMetadataCache.getAppMenusInfoByAppId(appMap.getKey());
                for (Map.Entry<String, Set<String>> entMap : appMap.getValue().entrySet()) {
                    String entNum = entMap.getKey();
                    // A blank entity number can never match a menu's form id, so it is skipped.
                    if (StringUtils.isEmpty(entNum)) {
                        continue;
                    }
                    boolean foundFlag = false;
                    String menuId = null;
                    String foundMenuId = null;
                    // Every menu with a form id is scanned in full, and its name is recorded
                    // whether it matches or not. If several menus point at the same form, the last
                    // one in list order becomes foundMenuId.
                    for (AppMenuInfo appMenuInfo : appMenusInfos) {
                        menuId = appMenuInfo.getId();
                        String menuName = appMenuInfo.getName().getLocaleValue();
                        String menuEntNum = appMenuInfo.getFormId();
                        if (StringUtils.isEmpty(menuEntNum)) {
                            continue;
                        }
                        if (entNum.equals(menuEntNum)) {
                            foundFlag = true;
                            foundMenuId = menuId;
                        }
                        idNameInfoMap.put(menuId, menuName);
                    }
                    // 实体没有对应的菜单时跳过
                    if (!foundFlag) {
                        // Permissions on entities that no menu of the app opens are left out of
                        // the menu result entirely.
                        continue;
                    }
                    // 计算权限分配
                    assignMenuInfoMap.computeIfAbsent(cloudMap.getKey(), k -> new HashMap<>())
                            .computeIfAbsent(appMap.getKey(), k -> new HashMap<>())
                            .computeIfAbsent(foundMenuId, k -> new HashSet<>()).addAll(entMap.getValue());
                }
            }
        }

        return ami;
    }

    /**
     * 读取用户直接分配的菜单信息
     *
     * @param userId 用户Id
     */
    public static UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId) {
        // The returned object carries the user id, the first detail row's main id and dimension
        // type, the organisation ids with their include-sub flags, and a menu map per
        // organisation.
        UserDirectAssginMenuInfo userDirAssignMenuInfo = new UserDirectAssginMenuInfo();
        userDirAssignMenuInfo.setUserId(userId);
        String langStr = RequestContext.get().getLang().name();
        // This prefix names the algo keys of the queries in this method, separately from those of
        // the assignable-menu query.
        String algoKeyPrefix = "UserDirectAssignPermQuery.loadUserPermFromDB.";
        // Collects the detail rows of each organisation (dimension id) so they can be turned into
        // menu info separately.
        Map<Long, List<AssignPermEntryRow>> orgAssignPermMap = new HashMap<>(50);

        Set<Long> dimObjIdSet;
        // The detail query takes only rows where app, entity and item are not blank and the
        // dimension id is positive. The inner joins then keep only deployed apps, entities of type
        // '0' and items named in the current locale. The final order is cloud, app, entity, item.
        try (
                DataSet userPermDS = DB.queryDataSet(algoKeyPrefix + "userPermDS", DBRoute.permission,
                        "select fid userp_id, fdimid userp_orgid, fisincludesub userp_isincludesub, fdimtype userp_dimtype, fentitytypeid userpd_entnum, "
                                + "fbizappid userpd_appid, fpermitemid userpd_permitemid from t_perm_userpermdetail where fuserid = ? and fbizappid > ' ' and "
                                + "fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ",
                        new Object[]{userId});
                DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                        " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry " + " FROM t_meta_bizapp app "
                                + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                                + " WHERE app.FDEPLOYSTATUS = '2' ",
                        new Object[]{langStr});
                DataSet entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                        " SELECT entd.FID entd_id, entd.FNumber entd_num " + " FROM t_meta_entitydesign entd " + " WHERE entd.FTYPE = '0' ");
                DataSet permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
                        " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num " + " FROM t_perm_permitem permitem "
                                + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
                        new Object[]{langStr});

                DataSet tempDS1 = userPermDS.join(cloudAppDS).on("userpd_appid", "app_id")
                        .select(new String[]{"userp_id", "userp_orgid", "userp_isincludesub", "userp_dimtype", "userpd_entnum", "userpd_permitemid"},
                                new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry"})
                        .finish();
                DataSet tempDS2 = tempDS1.join(entityDS).on("userpd_entnum", "entd_num")
                        .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "userpd_permitemid", "userp_orgid", "userp_isincludesub",
                                "userp_dimtype", "userp_id"}, new String[]{"entd_num", "entd_id"})
                        .finish();
                DataSet finalDS =
                        tempDS2.join(permItemDS).on("userpd_permitemid", "permiteml_id")
                                .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num",
                                        "entd_id", "userp_orgid", "userp_isincludesub", "userp_dimtype", "userp_id"},
                                        new String[]{"permiteml_id", "permitem_num", "permiteml_name"})
                                .finish()
                                .orderBy(new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"})
        ) {
            // The set is created inside the try block, so it is always assigned before its use
            // after the block when the queries succeed.
            dimObjIdSet = new HashSet<Long>(20);
            Map<Long, Boolean> includeSubMap = userDirAssignMenuInfo.getIncludeSubMap();
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                // 前面的条件已经过滤一遍，所以此处不必再过滤条件了。
                AssignPermEntryRow assignPermInfo = new AssignPermEntryRow();
                // 记录第一条明细的主数据信息
                if (userDirAssignMenuInfo.getMainId() == null) {
                    userDirAssignMenuInfo.setMainId(row.getString("userp_id"));
                }
                if (userDirAssignMenuInfo.getDimObjTypeEntNum() == null) {
                    userDirAssignMenuInfo.setDimObjTypeEntNum(row.getString("userp_dimtype"));
                }

                Long orgId = row.getLong("userp_orgid");
                dimObjIdSet.add(orgId);
                // The include-sub flag is recorded from the first row seen for each organisation;
                // later rows for the same organisation are ignored.
                if (includeSubMap.get(orgId) == null) {
                    includeSubMap.put(orgId, row.getBoolean("userp_isincludesub"));
                }

                assignPermInfo.setCloudId(row.getString("cloudl_id"));
                assignPermInfo.setCloudName(row.getString("cloudl_name"));
                assignPermInfo.setAppId(row.getString("app_id"));
                assignPermInfo.setEntityNum(row.getString("entd_num"));
                assignPermInfo.setPermItemId(row.getString("permiteml_id"));
                assignPermInfo.setPermItemName(row.getString("permiteml_name"));
                // Each row is grouped under its organisation id. Rows of one organisation stay in
                // the cloud/app/entity/item sort order.
                orgAssignPermMap.computeIfAbsent(orgId, k -> new ArrayList<AssignPermEntryRow>()).add(assignPermInfo);
            }
        }
        // 返回组织列表
        if (CollectionUtils.isEmpty(userDirAssignMenuInfo.getDimObjIds()) && !CollectionUtils.isEmpty(dimObjIdSet)) {
            List<Long> dimObjIds = new ArrayList<Long>();
            dimObjIds.addAll(dimObjIdSet);
            userDirAssignMenuInfo.setDimObjIds(dimObjIds);
        }
        // 计算组织分配菜单信息
        if (orgAssignPermMap != null) {
            int orgAssignPermMapSize = orgAssignPermMap.size();
            if (orgAssignPermMapSize > 0) {
                Map<Long, AssignMenuInfo> orgAssignMenuInfo = new HashMap<>(orgAssignPermMapSize);
                // Each organisation's rows go through getAssignableMenuInfo on their own. The same
                // permission under two organisations therefore shows up in both menu maps.
                for (Map.Entry<Long, List<AssignPermEntryRow>> entry : orgAssignPermMap.entrySet()) {
                    orgAssignMenuInfo.put(entry.getKey(), getAssignableMenuInfo(entry.getValue()));
                }
                // When the user has no matching detail rows, this map is never set on the result.
                userDirAssignMenuInfo.setOrgAssignMenuInfo(orgAssignMenuInfo);
            }

        }
        // Also returned when no rows matched, holding only the user id and whatever defaults the
        // object has.
        return userDirAssignMenuInfo;
    }

}
