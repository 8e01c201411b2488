package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class FunctionPermission {
    private static Log log = LogFactory.getLog(FunctionPermission.class);


    /**
     * Builds the cloud, app and entity tree usable by an administrator and returns it as JSON.
     * cloudMap, appMap and entityMap are filled in place and are not null-checked, so callers must
     * pass them. A null entityNumIdMap or allRelMap is replaced by a local map, and that map is
     * not visible to the caller.
     */
    private static String getAdminUsableEntitiesInfo(Long adminType, String localeId,
                                                     Map<String, Map<String, Set<String>>> allRelMap,
                                                     Map<String, String> entityNumIdMap,
                                                     Map<String, String> cloudMap, Map<String, String> appMap,
                                                     Map<String, String> entityMap, DataSet adminFuncPerm,
                                                     String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {
        //所有云+云下的所有应用+实体实体
        String algoKeyPrefix = FunctionPermission.class.getName() + ".getAdminUsableEntitiesInfo.";

        if (entityNumIdMap == null) {
            entityNumIdMap = new HashMap();
        }
        if (allRelMap == null) {
            allRelMap = new HashMap();
        }
        StringBuilder cloudAppSb = new StringBuilder();
        List<Object> cloudAppParams = new ArrayList<>();
        // Both locale values go in first because their two placeholders come before any IN list in
        // the SQL text.
        cloudAppParams.add(localeId);
        cloudAppParams.add(localeId);
        cloudAppSb.append(" SELECT cloud.fid cloud_id, cloud.fname cloud_name, app.fid app_id, app.fnumber app_num, b.fname app_name ");
        cloudAppSb.append(" FROM t_meta_bizapp app ");
        cloudAppSb.append(" INNER JOIN t_meta_bizcloud_l cloud ON (cloud.FID = app.FBIZCLOUDID and cloud.FLOCALEID = ?) ");
        cloudAppSb.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
        // Only apps with deploy status '2' in these two clouds are listed. Entities of other apps
        // do not match in the join.
        cloudAppSb.append(" WHERE app.FDEPLOYSTATUS = '2' AND app.fbizcloudid in('83bfebc800000bac', '0QLCSO6KKZC9') ");
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            cloudAppSb.append(" and app.fid in (");
            appendInParams(cloudAppSb, appIdQuerySetStr, cloudAppParams);
            cloudAppSb.append(") ");
        }

        StringBuilder entitySb = new StringBuilder();
        List<Object> entityParams = new ArrayList<>();
        // The locale is bound first, then the model types, then the app ids. That is the order the
        // placeholders appear, so the two optional filters must stay in this order.
        entityParams.add(localeId);
        entitySb.append(" SELECT mt.fdentityid mt_entid, mt.fid mt_entnum, mtl.fname mtl_entname FROM t_meta_mainentityinfo mt ");
        entitySb.append(" INNER JOIN t_meta_mainentityinfo_l mtl  ON (mt.FID = mtl.FID AND mtl.FLOCALEID = ? ) ");
        entitySb.append(" WHERE 1=1 ");
        if (StringUtils.isNotEmpty(modelTypeSetStr)) {
            entitySb.append(" and mt.FMODELTYPE IN (");
            appendInParams(entitySb, modelTypeSetStr, entityParams);
            entitySb.append(") ");
        }
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            entitySb.append(" and mt.fbizappid in (");
            appendInParams(entitySb, appIdQuerySetStr, entityParams);
            entitySb.append(") ");
        }

        DataSet adminFuncPermDS = getAdminFuncPermDS(algoKeyPrefix, adminFuncPerm, appIdQuerySetStr, oriAppIdQuerySetStr, adminType);

        // Every DataSet here is closed when the block ends, including a DataSet the caller passed
        // in as adminFuncPerm. A caller cannot read that DataSet again afterwards.
        try (DataSet adminFuncPermDs = adminFuncPermDS;
             DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, cloudAppSb.toString(), cloudAppParams.toArray());
             DataSet adminFuncPermDS2 = adminFuncPermDs.join(cloudAppDS).on("fbizappid", "app_id")
                     .select(new String[]{"fbizappid", "fentitynum"}, new String[]{"cloud_id", "cloud_name", "app_name"})
                     .finish();
             DataSet entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, entitySb.toString(), entityParams.toArray());
             DataSet finalDS = adminFuncPermDS2.join(entityDS).on("fentitynum", "mt_entnum")
                     .select(new String[]{"cloud_id", "cloud_name", "fbizappid", "fentitynum", "app_name"}, new String[]{"mt_entid", "mtl_entname"})
                     .finish()) {

            Map<String, String> extAppAndOriAppRel = AppHelper.getExtAppAndOrgnlAppRel();//key:扩展应用id,value:原应用id
            while (finalDS.hasNext()) {
                Row data = (Row) finalDS.next();
                String cloudId = data.getString("cloud_id");
                String cloudName = data.getString("cloud_name");
                String appId = data.getString("fbizappid");
                // Extension apps are mapped to their original app id. So appMap and allRelMap are
                // keyed by the original app, and entities from an extension are grouped under it.
                appId = extAppAndOriAppRel.get(appId);
                String appName = data.getString("app_name");

                String entityId = data.getString("mt_entid");
                String entityNum = data.getString("fentitynum");
                String entityName = data.getString("mtl_entname");

                // The app name is resolved only the first time an app is seen, or while its stored
                // name is empty. The runtime name wins over the localized name from the metadata
                // tables.
                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)) {
                    String appRuntimeName = getAppName(appId);
                    if (StringUtils.isNotEmpty(appRuntimeName)) {
                        appName = appRuntimeName;
                    }
                    appMap.put(appId, appName);
                }

                String entityNameFromMap = entityMap.get(entityNum);
                // The same rule applies to entities: a non-empty runtime caption replaces the name
                // from t_meta_mainentityinfo_l.
                if (StringUtils.isEmpty(entityNameFromMap)) {
                    String entityRuntimeName = getRuntimeFormName(entityNum);
                    if (StringUtils.isNotEmpty(entityRuntimeName)) {
                        entityName = entityRuntimeName;
                    }
                    entityMap.put(entityNum, entityName);
                }

                cloudMap.put(cloudId, cloudName);
                entityNumIdMap.put(entityNum, entityId);

                // The nested sets remove duplicate entity numbers when an entity appears under the
                // same cloud and app more than once.
                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                        .add(entityNum);
            }

            String jsonStr = generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
            return jsonStr;
        }
    }

    /**
     * A DataSet passed in by the caller is returned unchanged. Otherwise the source depends on the
     * strategy: a super administrator gets all registered entities, and a model administrator gets
     * only the entries of enabled schemes for its admin type.
     */
    private static DataSet getAdminFuncPermDS(String algoKeyPrefix, DataSet adminFuncPerm,  String appIdQuerySetStr, String oriAppIdQuerySetStr, Long adminType) {
        if (adminFuncPerm != null) {
            return adminFuncPerm;
        } else {
            boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
            //超级管理员
            if (superAdminStrategy) {
                //注册的实体("守规矩")
                StringBuilder appIdEntNumSb = new StringBuilder();
                List<Object> appIdEntNumParams = new ArrayList<>();
                appIdEntNumSb.append(" SELECT a.fbizappid, b.fnumber fentitynum FROM t_meta_bizunitrelform a ");
                appIdEntNumSb.append("  LEFT JOIN t_meta_entitydesign b ON a.fformid = b.fid ");
                // Registered forms are filtered by appIdQuerySetStr, while the t_perm_bizobjapp
                // rows below are filtered by oriAppIdQuerySetStr.
                if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
                    appIdEntNumSb.append(" where a.fbizappid in (");
                    appendInParams(appIdEntNumSb, appIdQuerySetStr, appIdEntNumParams);
                    appIdEntNumSb.append(") ");
                }
                DataSet appIdEntNum = DB.queryDataSet(algoKeyPrefix + "bizunitrelform", DBRoute.meta, appIdEntNumSb.toString(), appIdEntNumParams.toArray());
                //插入应用管理扩展表里的实体("不守规矩的")
                StringBuilder publishAppIdEntNumSb = new StringBuilder();
                List<Object> publishAppIdEntNumParams = new ArrayList<>();
                publishAppIdEntNumSb.append(" SELECT fbizappid, fbizobjid fentitynum FROM t_perm_bizobjapp ");
                if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                    publishAppIdEntNumSb.append(" where fbizappid in (");
                    appendInParams(publishAppIdEntNumSb, oriAppIdQuerySetStr, publishAppIdEntNumParams);
                    publishAppIdEntNumSb.append(") ");
                }
                DataSet publishAppIdDSEntNum = DB.queryDataSet(algoKeyPrefix + "bizobjapp", DBRoute.permission, publishAppIdEntNumSb.toString(), publishAppIdEntNumParams.toArray());
                // The two queries run on different routes (meta and permission), so they are
                // merged in memory. Both select the columns fbizappid and fentitynum, which the
                // later join relies on.
                return appIdEntNum.union(publishAppIdDSEntNum);
            } else {
                //模型管理员
                StringBuilder adminFuncPermSb = new StringBuilder();
                List<Object> adminFuncPermParams = new ArrayList<>();
                // The admin type placeholder comes before the optional IN list, so it must be the
                // first parameter.
                adminFuncPermParams.add(adminType);
                adminFuncPermSb.append(" SELECT DISTINCT dtl.fbizappid, dtl.fentitynum FROM t_perm_adminschemedetail dtl ");
                adminFuncPermSb.append(" INNER JOIN t_perm_adminschemeentry ent ON (dtl.fentryid = ent.fentryid AND ent.FADMINTYPE = ?) ");
                adminFuncPermSb.append(" INNER JOIN t_perm_adminscheme ads ON (ads.FID = ent.FID AND ads.FENABLE = '1') ");
                if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                    adminFuncPermSb.append(" where dtl.fbizappid in (");
                    appendInParams(adminFuncPermSb, oriAppIdQuerySetStr, adminFuncPermParams);
                    adminFuncPermSb.append(") ");
                }
                adminFuncPermSb.append(" ORDER BY dtl.fbizappid ");
                return DB.queryDataSet(algoKeyPrefix + "adminFuncPermDS", DBRoute.permission, adminFuncPermSb.toString(), adminFuncPermParams.toArray());
            }
        }
    }

    /**
     * Expands a list already joined by "','" into one placeholder per value, and adds each value
     * to params in the same order. For example, "a','b','c" appends "?, ?, ?" and adds a, b and c.
     * Callers must append the SQL text and the params in step, or the bindings shift.
     */
    private static void appendInParams(StringBuilder sb, String setStr, List<Object> params) {
        String[] values = setStr.split("','", -1);
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
    }

    /**
     * Collects every user with function permission on an app: super users, direct grants, role
     * grants and business-role grants. The set is cached under the original app id, and a cache
     * hit skips all queries.
     */
    public static Set<Long> getAppUser(String appId) {
        Set<Long> userIds = new HashSet(16);
        Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(appId);
        appId = extAppAndOrgnlAppRel.get(appId);
        String cache = CacheMrg.getCache(CacheMrg.getType4AppUser(), appId);
        if (!StringUtils.isEmpty(cache)) {
            // The cache holds ids as strings, so each one is parsed back to Long.
            Set<String> userIdStr = (Set) SerializationUtils.fromJsonString(cache, Set.class);
            Iterator idIterator = userIdStr.iterator();
            while (idIterator.hasNext()) {
                String id = (String) idIterator.next();
                userIds.add(Long.parseLong(id));
            }
            return userIds;
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_superuser", "user", null);
        for (DynamicObject superUser : dynamicObjects) {
            long userId = superUser.getLong("user.id");
            userIds.add(userId);
        }
        String algoKey = PermissionServiceImpl.class.getName();
        Set<Long> directUserIdSet = DirectAuthorizeHelper.getDirectUserId(appId);
        Set<Long> directDisFunUserIdSet = DirectAuthorizeHelper.getDirectDisFunUserId(appId);
        // Direct grants are kept only if the same user has no direct disabled-function grant.
        directUserIdSet.removeAll(directDisFunUserIdSet);
        userIds.addAll(directUserIdSet);
        String validateSqlPart = "";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            // A null start or end time is treated as open, so a role with no dates is always
            // valid. The filter is added only when validity checking is enabled.
            validateSqlPart = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) or  (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime )) ";
        }
        // A role grant is dropped only when the same user has a disabled-permission row for the
        // same app, permission item and entity type.
        StringBuilder sql = new StringBuilder().append("SELECT distinct urr.fuserid userid ").append("FROM t_perm_rolepermdetial rpd ").append("INNER JOIN (").append("   SELECT DISTINCT ur.froleid, ur.fuserid FROM T_PERM_USERROLE ur ").append("   INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ").append("   WHERE r.fenable = '1' ").append(validateSqlPart).append(" ) urr on (urr.froleid = rpd.froleid) ").append(" WHERE rpd.FBIZAPPID = ? ").append(" AND NOT EXISTS ( ").append(" SELECT 1 from t_perm_disfunperm dfp ").append(" WHERE dfp.FBIZAPPID = ? and urr.fuserid = dfp.fuserid ").append(" AND rpd.fpermitemid = dfp.fpermitemid ").append(" AND rpd.fentitytypeid = dfp.fentitytypeid) ");
        // appId is bound twice: once for the granted app and once for the disabled-permission
        // check.
        DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[]{appId, appId});
        Throwable dsError = null;
        try {
            Iterator rowIterator = ds.iterator();
            while (rowIterator != null && rowIterator.hasNext()) {
                Row data = (Row) rowIterator.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        } catch (Throwable t) {
            dsError = t;
            throw t;
        } finally {
            if (ds != null) {
                if (dsError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        dsError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }
        }
        String validateSqlPartForBizRole = "";
        if (enableValidateTime) {
            validateSqlPartForBizRole = " and (now() between ubr.fstarttime and ubr.fendtime  or (ubr.fstarttime is null and ubr.fendtime is null)  or (now() >= ubr.fstarttime and ubr.fendtime is null)  or (ubr.fstarttime is null and now() <= ubr.fendtime)) ";
        }
        // Common roles reached through a business role are matched by app only. This query has no
        // disabled-permission exclusion.
        sql = new StringBuilder().append("SELECT distinct urr.fuserid userid ").append("FROM t_perm_rolepermdetial rpd ").append("INNER JOIN (").append("   SELECT DISTINCT brcr.froleid, ubr.fuserid ").append("   FROM T_PERM_USERBIZROLE ubr ").append("   INNER JOIN T_PERM_BIZROLECOMROLE brcr ON brcr.fid = ubr.FBIZROLEID ").append("   INNER JOIN T_PERM_ROLE r ON r.fid = brcr.FROLEID ").append("   WHERE r.fenable = '1' ").append(validateSqlPartForBizRole).append(" ) urr on (urr.froleid = rpd.froleid) ").append(" WHERE rpd.FBIZAPPID = ? ");
        DataSet ds1 = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[]{appId});
        Throwable ds1Error = null;
        try {
            Iterator rowIterator1 = ds1.iterator();
            while (rowIterator1 != null && rowIterator1.hasNext()) {
                Row data = (Row) rowIterator1.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        } catch (Throwable t) {
            ds1Error = t;
            throw t;
        } finally {
            if (ds1 != null) {
                if (ds1Error != null) {
                    try {
                        ds1.close();
                    } catch (Throwable closeError) {
                        ds1Error.addSuppressed(closeError);
                    }
                } else {
                    ds1.close();
                }
            }
        }
        sql = new StringBuilder().append("SELECT distinct ubr.fuserid userid ").append("FROM T_PERM_BIZROLE br ").append("INNER JOIN t_perm_bizroleperm brp ON br.fid = brp.fid ").append("INNER JOIN t_perm_userbizrole ubr ON br.fid = ubr.fbizroleid ").append("WHERE br.fenable = '1' ").append(" AND brp.FBIZAPPID = ? ").append(validateSqlPartForBizRole);
        DataSet ds2 = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[]{appId});
        Throwable ds2Error = null;
        try {
            Iterator rowIterator2 = ds2.iterator();
            while (rowIterator2 != null && rowIterator2.hasNext()) {
                Row data = (Row) rowIterator2.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        } catch (Throwable t) {
            ds2Error = t;
            throw t;
        } finally {
            if (ds2 != null) {
                if (ds2Error != null) {
                    try {
                        ds2.close();
                    } catch (Throwable closeError) {
                        ds2Error.addSuppressed(closeError);
                    }
                } else {
                    ds2.close();
                }
            }
        }
        // Ids are stored as strings, matching the parsing done on a cache hit.
        Set<String> userIdStr = new HashSet(userIds.size());
        for (Long userId : userIds) {
            userIdStr.add(userId + "");
        }
        CacheMrg.putCache(CacheMrg.getType4AppUser(), appId, SerializationUtils.toJsonString(userIdStr));
        return userIds;
    }

    /**
     * The form's entity type id is looked up first, and the caption is taken from that entity's
     * own form config. Any failure is logged and gives null, so the caller keeps the name from the
     * database.
     */
    private static String getRuntimeFormName(String formNum) {
        try {
            String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
            String name = FormMetadataCache.getFormConfig(entityNum).getCaption()
                    .getLocaleValue();
            return name;
        } catch (Exception e) {
            log.warn(e);
        }
        return null;
    }

    public static HasPermDimObjResult getAllPermDimObjs(Long userId, String dimType, String appId, String entityNum,
                                                           String permItemId) {
        return UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, appId, entityNum, permItemId);

    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        // Organization permission is the "bos_org" dimension of the general dimension lookup.
        HasPermDimObjResult allPermDimObjs = getAllPermDimObjs(Long.valueOf(userId), "bos_org", appId, entityNum, permItemId);
        return new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(),allPermDimObjs.getHasPermDimObjs());
    }

    private static Set<Long> getSubDimObjIdSet(Long includeSubDimObjId) {
        //todo:子组织 不考虑
        return new HashSet<>();
    }

    /**
     * Does nothing when the user has no selected business role.
     */
    private static void getUsableEntInfoByUserSingleBizRolePerm(Long userId, Map<String, String> entityNumIdMap,
                                                                Map<String, Map<String, Set<String>>> allRelMap,
                                                                Map<String, String> cloudMap, Map<String, String> appMap,
                                                                Map<String, String> entityMap, String algoKeyPrefix,
                                                                String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
        if (StringUtils.isEmpty(bizRoleId)) {
            return;
        }
        String localeId = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(localeId)) {
            // Falls back to zh_CN when the request language gives an empty name.
            localeId = "zh_CN";
        }
        getUsableEntInfoByBusiRoleBcForSingleBizRole(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap,
                algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
        getUsableEntInfoByBusiComRoleForSingleBizRole(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap,
                algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
        // This step runs last and receives only allRelMap. It works on the relations the two
        // preceding steps have filled.
        getUsableEntInfoByBusiRoleForbidForSingleBizRole(allRelMap,
                algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
    }

}
