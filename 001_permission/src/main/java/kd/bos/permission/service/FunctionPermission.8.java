package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.model.FuncPermItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Finds the entities a user may use through roles that hold one fixed permission item, grouped by
 * cloud, application and entity, and lists function permission items. The methods are static and
 * fill maps owned by the caller.
 */
public class FunctionPermission {

    private static Log log = LogFactory.getLog(FunctionPermission.class);

    /**
     * Adds entities reachable through the common roles under the user's business roles. The role
     * ids come from a future filled elsewhere; when it yields null or an empty set, nothing is
     * added.
     */
    private static void getUsableEntInfoByBusiRoleCommrole(Map<String, String> entityNumIdMap,
                                                           Map<String, Map<String, Set<String>>> allRelMap,
                                                           Map<String, String> cloudMap,
                                                           Map<String, String> appMap,
                                                           Map<String, String> entityMap,
                                                           String algoKeyPrefix,
                                                           DataSet cloudAppDSForBizComRolePerm,
                                                           DataSet entityDSForBizComRolePerm,
                                                           Future<Set<String>> bizCommRoleIdFuture,
                                                           String oriAppIdQuerySetStr) {
        //业务角色下的通用角色
        Set<String> bizComRoleIdSet = null;
        try {
            bizComRoleIdSet = bizCommRoleIdFuture.get();
            // An empty set would render "in ()", which is not valid SQL, so the query is skipped.
            if (null == bizComRoleIdSet || bizComRoleIdSet.isEmpty()) {
                return;
            }
        } catch (Exception ex) {
            log.warn(ex);
        }
        StringBuilder sqlSb = new StringBuilder("select rolepd.fentitytypeid rolepd_entnum,rolepd.fbizappid rolepd_appid");
        sqlSb.append(" from t_perm_rolepermdetial rolepd ");
        // All three role queries filter on this same permission item id, so they must change
        // together.
        sqlSb.append(" where rolepd.fpermitemid= '47150e89000000ac' ");

        List<Object> paramList = new ArrayList<>(bizComRoleIdSet.size());
        // One placeholder per role id, bound in the order paramList receives them next; three ids
        // give "in (?,?,?)".
        sqlSb.append(" and rolepd.froleid in (").append(String.join(",", Collections.nCopies(bizComRoleIdSet.size(), "?"))).append(")");
        paramList.addAll(bizComRoleIdSet);
        if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
            appendAppIdParams(sqlSb, oriAppIdQuerySetStr, paramList);
        }
        // Both joins are inner joins. A permission row whose application is missing from the
        // cloud/app dataset, or whose entity is missing from the entity dataset, produces no
        // output.
        try (
                DataSet bizComPermDS = DB.queryDataSet(algoKeyPrefix + "bizComPermDS", DBRoute.permission, sqlSb.toString(), paramList.toArray(new Object[paramList.size()]));


                DataSet tempDS = bizComPermDS.join(cloudAppDSForBizComRolePerm).on("rolepd_appid", "app_id")
                        .select(new String[]{"rolepd_entnum"}, new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();

                DataSet finalDS = tempDS.join(entityDSForBizComRolePerm).on("rolepd_entnum", "entd_num")
                        .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, new String[]{"entd_num", "entd_id", "entd_name"}).finish()
        ) {
            Row row = null;
            while (finalDS.hasNext()) {
                row = finalDS.next();
                //组装结果
                getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
            }
        } catch (Exception ex) {
            // Query and join failures are logged, not rethrown. The maps keep whatever rows were
            // merged before the failure.
            log.warn(ex);
        }
    }


    /**
     * 获取我有权限的实体 普通
     */
    private static void getUsableEntInfoByCommrole(Long userId,
                                                   Map<String, String> entityNumIdMap,
                                                   Map<String, Map<String, Set<String>>> allRelMap,
                                                   Map<String, String> cloudMap,
                                                   Map<String, String> appMap,
                                                   Map<String, String> entityMap,
                                                   String algoKeyPrefix,
                                                   DataSet cloudAppDSForComRole,
                                                   DataSet entityDSForComRole,
                                                   boolean enableValidateTime,
                                                   String oriAppIdQuerySetStr,
                                                   Set<String> oriAppIdQuerySet) {
        StringBuilder userRoleSb = new StringBuilder();
        String sqlPart = "";
        // A role assignment counts as current when now lies between its start and end time. A null
        // bound is open, so an assignment with both bounds null is always current.
        if (enableValidateTime) {
            sqlPart = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) or  (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime )) ";
        }
        userRoleSb.append(" SELECT distinct ur.froleid roleid from t_perm_userrole ur ");
        userRoleSb.append(" inner join t_perm_role r on r.fid = ur.froleid ");
        // Only enabled roles count.
        userRoleSb.append(" where ur.fuserid = ? AND r.fenable = '1' ");
        userRoleSb.append(sqlPart);
        StringBuilder rolePermSb = new StringBuilder();
        rolePermSb.append(" SELECT rolepd.fentitytypeid rolepd_entnum, ");
        rolePermSb.append(" rolepd.fbizappid rolepd_appid, rolepd.fpermitemid rolepd_permitemid,rolepd.froleid roleid ");
        rolePermSb.append(" from t_perm_rolepermdetial rolepd ");
        rolePermSb.append(" where rolepd.fpermitemid = '47150e89000000ac' ");
        List<Object> paramList = new ArrayList<>(10);
        if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
            rolePermSb.append(" and rolepd.fbizappid in (").append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).append(") ");
            for (String oriAppIdQuery : oriAppIdQuerySet) {
                paramList.add(oriAppIdQuery);
            }
        }
        try (//过滤我的角色
             DataSet userRoleDS = DB.queryDataSet(algoKeyPrefix + "userRoleDS", DBRoute.permission, userRoleSb.toString(), new Object[]{userId});
             //基于角色过滤业务
             DataSet rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, rolePermSb.toString(), paramList.toArray(new Object[paramList.size()]));
             //去重
             DataSet rolePermDS2 = rolePermDS.join(userRoleDS).on("roleid", "roleid").select(new String[]{"rolepd_entnum", "rolepd_appid", "rolepd_permitemid"}).finish().distinct();

             //过滤后的业务应用和云
             DataSet tempDS = rolePermDS2.join(cloudAppDSForComRole).on("rolepd_appid", "app_id")
                     .select(new String[]{"rolepd_entnum"}, new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish().distinct();
             //过滤后的业务实体
             DataSet finalDS = tempDS.join(entityDSForComRole).on("rolepd_entnum", "entd_num")
                     .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_name"}, new String[]{"entd_num", "entd_id", "entd_name"}).finish().distinct()
        ) {
            Row row = null;
            while (finalDS.hasNext()) {
                row = finalDS.next();
                //组装结果
                getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
            }
        }
    }

    /**
     * 获取我有权限的实体 用户组
     */
    private static void getUsableEntInfoByUsrGrpCommrole(Long userId,
                                                         Map<String, String> entityNumIdMap,
                                                         Map<String, Map<String, Set<String>>> allRelMap,
                                                         Map<String, String> cloudMap,
                                                         Map<String, String> appMap,
                                                         Map<String, String> entityMap,
                                                         String algoKeyPrefix,
                                                         DataSet cloudAppDSForComRole,
                                                         DataSet entityDSForComRole,
                                                         boolean enableValidateTime,
                                                         String oriAppIdQuerySetStr) {
        String sqlPart = "";
        if (enableValidateTime) {
            sqlPart = " and (now() between a.fstarttime and a.fendtime or (a.fstarttime is null and  a.fendtime is null) or  (now() >= a.fstarttime and a.fendtime is null) or (a.fstarttime is null and now() <=  a.fendtime )) ";
        }
        //过滤我的角色
        StringBuilder userRoleSb = new StringBuilder();
        userRoleSb.append(" select distinct a.froleid roleid from t_perm_usrgrprole a ");
        userRoleSb.append(" inner join t_sec_usergroupstaff b on b.fusergroupid =  a.fusrgrpid ");
        userRoleSb.append(" inner join t_perm_role d on d.fid = a.froleid and d.fenable ='1' ");
        userRoleSb.append(" where b.fuserid  = ?  ");
        userRoleSb.append(sqlPart);
        //基于角色过滤业务
        StringBuilder rolePermSb = new StringBuilder();
        rolePermSb.append(" select rolepd.fentitytypeid rolepd_entnum, ");
        rolePermSb.append(" rolepd.fbizappid rolepd_appid, rolepd.fpermitemid rolepd_permitemid,rolepd.froleid roleid ");
        rolePermSb.append(" from t_perm_rolepermdetial rolepd ");
        rolePermSb.append(" where rolepd.fpermitemid = '47150e89000000ac' ");
        List<Object> paramList = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
            appendAppIdParams(rolePermSb, oriAppIdQuerySetStr, paramList);
        }
        try (//过滤我的角色
             DataSet userRoleDS = DB.queryDataSet(algoKeyPrefix + "userRoleDS", DBRoute.permission, userRoleSb.toString(), new Object[]{userId});
             //基于角色过滤业务
             DataSet rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, rolePermSb.toString(), paramList.toArray(new Object[paramList.size()]));
             DataSet rolePermDS2 = rolePermDS.join(userRoleDS).on("roleid", "roleid").select(new String[]{"rolepd_entnum", "rolepd_appid", "rolepd_permitemid"}).finish();

             //过滤后的业务应用和云
             DataSet tempDS = rolePermDS2.join(cloudAppDSForComRole).on("rolepd_appid", "app_id")
                     .select(new String[]{"rolepd_entnum"}, new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();
             //过滤后的业务实体
             DataSet finalDS = tempDS.join(entityDSForComRole).on("rolepd_entnum", "entd_num")
                     .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_name"}, new String[]{"entd_num", "entd_id", "entd_name"}).finish()
        ) {
            Row row = null;
            while (finalDS.hasNext()) {
                row = finalDS.next();
                //组装结果
                getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
            }
        }
    }

    /**
     * Expects ids joined by ',' without outer quotes: "1001','1002" gives "in (?,?)" with
     * parameters 1001 and 1002. Limit -1 keeps trailing empty pieces, so "1001','" binds 1001 and
     * an empty string.
     */
    private static void appendAppIdParams(StringBuilder sb, String appIdQuerySetStr, List<Object> paramList) {
        String[] appIds = appIdQuerySetStr.split("','", -1);
        sb.append(" and rolepd.fbizappid in (").append(String.join(",", Collections.nCopies(appIds.length, "?"))).append(") ");
        Collections.addAll(paramList, (Object[]) appIds);
    }

    /**
     * 函数权限数据读取结果封装
     */
    private static void getUsableEntInfoWrapResult(Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap, Row row) {
        String cloudId = row.getString("cloudl_id");
        String cloudName = row.getString("cloudl_name");
        String appId = row.getString("app_id");
        String appName = row.getString("app_name");
        String entityId = row.getString("entd_id");
        String entityNum = row.getString("entd_num");
        String entityName = row.getString("entd_name");
        //应用名称转换
        String appNameFromMap = appMap.get(appId);
        if (StringUtils.isEmpty(appNameFromMap)) {
            // A non-empty name from getAppName wins over the row's name. The chosen name is stored
            // either way, so the lookup runs once per id, unless the stored name is empty.
            String appRuntimeName = getAppName(appId);
            if (StringUtils.isNotEmpty(appRuntimeName)) {//如果运行时获取到了结果，则替换一下
                appName = appRuntimeName;
            }
            appMap.put(appId, appName);
        }
        //实体名称转换
        String entityNameFromMap = entityMap.get(entityNum);
        if (StringUtils.isEmpty(entityNameFromMap)) {
            // Same rule as for applications, keyed by entity number rather than id.
            String entityRuntimeName = getRuntimeFormName(entityNum);
            if (StringUtils.isNotEmpty(entityRuntimeName)) {
                //如果运行时获取到了结果，则替换一下
                entityName = entityRuntimeName;
            }
            entityMap.put(entityNum, entityName);
        }
        // For the same key, later rows overwrite the stored cloud name and entity id.
        cloudMap.put(cloudId, cloudName);
        entityNumIdMap.put(entityNum, entityId);
        // Builds cloud id to application id to entity numbers. The set keeps an entity once even
        // when several roles grant it.
        allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
    }

    /**
     * 获取有权限的数据对象
     */
    public static HasPermDimObjResult getAllPermDimObjs(long userId, String dimType, String orgView, String checkPermAppId, String entityNum, String permItemId) {
        return UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, orgView, checkPermAppId, entityNum, permItemId);
    }

    /**
     * Builds one item per cached function permission record. An empty or missing cache result
     * gives an empty list.
     */
    public static List<FuncPermItem> getAllFuncPermItemList() {
        Map<Object, DynamicObject> funcPermMap = BusinessDataServiceHelper.loadFromCache("perm_functionperm", "id, entitytype_id, permitem_id, entitytypeid", null);
        if (CollectionUtils.isEmpty(funcPermMap)) {
            return new ArrayList<>(1);
        }
        Map<String, String> allPermItemIdNameMap = PermItemHelper.getAllPermItemIdNameMap();

        List<FuncPermItem> list = new ArrayList<>(funcPermMap.size());
        FuncPermItem item = null;
        for (Map.Entry<Object, DynamicObject> funcPerm : funcPermMap.entrySet()) {
            String id = (String) funcPerm.getKey();
            DynamicObject value = funcPerm.getValue();
            // Records without a value are left out.
            if (null == value) {
                continue;
            }
            String permItemId = value.getString("permitem_id");
            String permItemName = allPermItemIdNameMap.get(permItemId);
            // Records whose permission item has no name in the item name map are left out too, so
            // the list never holds an item without a name.
            if (StringUtils.isEmpty(permItemName)) {
                continue;
            }

            item = new FuncPermItem();
            item.setId(id);
            // The entity id comes from entitytypeid and the entity number from entitytype_id;
            // swapping the two fields mixes ids with numbers.
            item.setEntId(value.getString("entitytypeid"));
            item.setEntNum(value.getString("entitytype_id"));
            item.setPermItemId(permItemId);
            item.setPermItemName(permItemName);
            list.add(item);
        }

        return list;
    }

}
