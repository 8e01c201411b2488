package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.util.StringUtils;

public class FunctionPermission {
    private static Log log = LogFactory.getLog(FunctionPermission.class);

    public static int check(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId) {
        return FunctionPermission.check(userId, null, dimType, dimObjId, appId, entityNum, permItemId);
    }


    /**
     * Maps app id to its name in localeId, optionally limited to the ids in appIdQuerySetStr. On
     * duplicate ids the last row wins.
     */
    private static Map<String/*应用标识*/, String/*应用名称*/> getAllAppInfo(String localeId, String appIdQuerySetStr) {
        Map<String, String> result = new HashMap<>();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT t1.fid appid, t1.fappid appnum, t2.FNAME appname ");
        sql.append("FROM t_meta_appruntime t1 ");
        sql.append("INNER JOIN t_meta_appruntime_l t2 ON (t1.fappid = t2.fappid and flocaleid = ?) ");
        List<Object> params = new ArrayList<>();
        params.add(localeId);

        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            sql.append(" where t1.fid in (");
            appendInParams(sql, appIdQuerySetStr, params);
            sql.append(") ");
        }

        try (DataSet ds = DB.queryDataSet("FunctionPermission_getAllAppInfo", DBRoute.meta, sql.toString(), params.toArray())) {
            Iterator<Row> rowIterator = ds.iterator();
            while (rowIterator != null && rowIterator.hasNext()) {
                Row data = rowIterator.next();

                String appid = data.getString("appid");
                String appname = data.getString("appname");
                result.put(appid, appname);
            }
        }

        return result;
    }


    /**
     * Maps entity number to its name in localeId, optionally filtered by model types and by app
     * ids. On duplicate numbers the last row wins.
     */
    private static Map<String/*实体编码（即原单据标识）*/, String/*实体名称*/> getAllEntityInfo(String localeId, String modelTypeSetStr, String appIdQuerySetStr) {
        Map<String, String> result = new HashMap<>();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT t1.fid entitynum, t1.fdentityid entityid, t2.fname entityname");
        sql.append(" FROM t_meta_mainentityinfo t1 ");
        sql.append(" inner join t_meta_mainentityinfo_l t2 on (t1.fid = t2.fid and t2.flocaleid = ?) ");
        sql.append(" WHERE 1=1 ");
        List<Object> params = new ArrayList<>();
        params.add(localeId);

        if (StringUtils.isNotEmpty(modelTypeSetStr)) {
            sql.append(" AND fmodeltype IN (");
            appendInParams(sql, modelTypeSetStr, params);
            sql.append(") ");
        }
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            sql.append(" AND t1.fbizappid in (");
            appendInParams(sql, appIdQuerySetStr, params);
            sql.append(") ");
        }

        try (DataSet ds = DB.queryDataSet("FunctionPermission_getAllEntityInfo", DBRoute.meta, sql.toString(), params.toArray())) {
            Iterator<Row> rowIterator = ds.iterator();
            while (rowIterator != null && rowIterator.hasNext()) {
                Row data = rowIterator.next();

                String entityNum = data.getString("entitynum");
                String entityName = data.getString("entityname");
                result.put(entityNum, entityName);
            }
        }

        return result;
    }


    /**
     * Builds a cloud → app → entity tree as a JSON array. Each node has "id", "name" and
     * "children"; entity nodes have "fid" instead of "children". Entries whose cloud, app or
     * entity id is empty are skipped.
     */
    private static String generateJsonStr(
            Map<String/*云标识*/, String/*云名称*/> cloudMap,
            Map<String/*应用标识*/, String/*应用名称*/> appMap,
            Map<String/*实体编码（即原单据标识）*/, String/*实体名称*/> entityMap,
            Map<String/*实体编码（即原单据标识）*/, String/*实体标识*/> entityNumIdMap,
            Map<String/*云标识*/, Map<String/*应用标识*/, Set<String/*实体编码（即原单据标识）*/>>> map
    ) {
        List<JSONObject> allList = new ArrayList<>(100);
        for (Map.Entry<String/*云标识*/, Map<String/*应用标识*/, Set<String/*实体编码（即原单据标识）*/>>> cloudEntry :
                map.entrySet()) {
            JSONObject cloudObj = new JSONObject();
            String cloudId = cloudEntry.getKey();
            String cloudName = cloudMap.get(cloudId);
            if (StringUtils.isEmpty(cloudId)) {
                continue;
            }
            cloudObj.put("id", cloudId);
            cloudObj.put("name", cloudName);

            List<JSONObject> appList = new ArrayList<>(100);
            Map<String/*应用标识*/, Set<String/*实体编码（即原单据标识）*/>> appInfo = cloudEntry.getValue();
            for (Map.Entry<String/*应用标识*/, Set<String/*实体编码（即原单据标识）*/>> appEntry : appInfo.entrySet()) {
                JSONObject appObj = new JSONObject();
                String appId = appEntry.getKey();
                String appName = appMap.get(appId);
                if (StringUtils.isEmpty(appId)) {
                    continue;
                }
                appObj.put("id", appId);
                String appNameFromMap = appMap.get(appId);
                // When appMap has no name, the metadata cache is asked and the result is cached
                // back into appMap. If the name is still empty, the placeholder "appName_NotFound"
                // is used.
                if (StringUtils.isEmpty(appNameFromMap)) {
                    String appRuntimeName = getAppName(appId);
                    if (StringUtils.isNotEmpty(appRuntimeName)) {
                        appName = appRuntimeName;
                    }
                    appMap.put(appId, appName);
                }
                if (StringUtils.isEmpty(appName)) {
                    appName = "appName_NotFound";
                }
                appObj.put("name", appName);

                List<JSONObject> entityList = new ArrayList<>(200);
                Set<String/*实体编码（即原单据标识）*/> entityInfo = appEntry.getValue();
                for (String entityNum : entityInfo) {
                    JSONObject entityObj = new JSONObject();
                    if (StringUtils.isEmpty(entityNum)) {
                        continue;
                    }
                    entityObj.put("id", entityNum);
                    entityObj.put("name", entityMap.get(entityNum));
                    String entityId = entityNumIdMap.get(entityNum);
                    entityObj.put("fid", entityId);
                    entityList.add(entityObj);
                }
                appObj.put("children", entityList);

                appList.add(appObj);
            }
            cloudObj.put("children", appList);

            allList.add(cloudObj);
        }

        return JSON.toJSONString(allList);
    }


    @Deprecated
    public static String getSuperUserUsableEntitiesInfo(Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap) {
        return getSuperUserUsableEntitiesInfo(null, null, cloudMap, appMap, entityMap);
    }

    /**
     * Uses the three default model types and no app filter; the empty strings skip every IN
     * clause.
     */
    @Deprecated
    public static String getSuperUserUsableEntitiesInfo(Map<String/*云标识*/, Map<String/*应用标识*/, Set<String/*实体编码（即原单据标识）*/>>> allRelMap,
                                                        Map<String/*实体编码（即原单据标识）*/, String/*实体标识*/> entityNumIdMap,
                                                        Map<String/*云标识*/, String/*云名称*/> cloudMap,
                                                        Map<String/*应用标识*/, String/*应用名称*/> appMap,
                                                        Map<String/*实体编码（即原单据标识）*/, String/*实体名称*/> entityMap) {
        Set<String> modelTypeSet = Sets.newHashSet("BillFormModel", "BaseFormModel", "BalanceModel");
        // Joined with "','" so that appendInParams can split it back into one parameter per model
        // type. The order follows HashSet iteration and does not matter for an IN list.
        String modelTypeSetStr = (null != modelTypeSet && !modelTypeSet.isEmpty()) ? String.join("','", modelTypeSet) : "";
        return getSuperUserUsableEntitiesInfo(allRelMap, entityNumIdMap, cloudMap, appMap, entityMap, modelTypeSetStr, "", "", null);
    }

    /**
     * 获取可用的实体信息。
     * 返回云、应用、实体三级树的JSON数据。
     */
    public static String getSuperUserUsableEntitiesInfo(Map<String/*云标识*/, Map<String/*应用标识*/, Set<String/*实体编码（即原单据标识）*/>>> allRelMap,
                                                        Map<String/*实体编码（即原单据标识）*/, String/*实体标识*/> entityNumIdMap,
                                                        Map<String/*云标识*/, String/*云名称*/> cloudMap,
                                                        Map<String/*应用标识*/, String/*应用名称*/> appMap,
                                                        Map<String/*实体编码（即原单据标识）*/, String/*实体名称*/> entityMap,
                                                        String modelTypeSetStr,
                                                        String appIdQuerySetStr,
                                                        String oriAppIdQuerySetStr,
                                                        Set<String/*应用标识*/> appIdQuerySet) {
        // Falls back to zh_CN when the request has no language name. The same value is bound to
        // every locale parameter below.
        String langStr = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(langStr)) {
            langStr = "zh_CN";
        }
        // Null result maps are replaced with fresh ones, so a caller that passes null cannot read
        // them back afterwards.
        if (entityNumIdMap == null) {
            entityNumIdMap = new HashMap<>();
        }

        if (allRelMap == null) {
            allRelMap = new HashMap<>();
        }

        String algoKeyPrefix = FunctionPermission.class.getName() + ".getSuperUserUsableEntitiesInfo.";
        StringBuilder bizUnitRelFormSb = new StringBuilder();
        List<Object> bizUnitRelFormParams = new ArrayList<>();
        bizUnitRelFormSb.append(" SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform ");
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            bizUnitRelFormSb.append(" where fbizappid in (");
            appendInParams(bizUnitRelFormSb, appIdQuerySetStr, bizUnitRelFormParams);
            bizUnitRelFormSb.append(") ");
        }

        StringBuilder bizObjAppSb = new StringBuilder();
        List<Object> bizObjAppParams = new ArrayList<>();
        bizObjAppSb.append(" SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp ");
        if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
            bizObjAppSb.append(" where fbizappid in (");
            appendInParams(bizObjAppSb, oriAppIdQuerySetStr, bizObjAppParams);
            bizObjAppSb.append(") ");
        }

        StringBuilder entityDesignSb = new StringBuilder();
        List<Object> entityDesignParams = new ArrayList<>();
        entityDesignSb.append(" select fid ent_id, fnumber ent_num from t_meta_entitydesign ");
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            entityDesignSb.append(" where fbizappid in (");
            appendInParams(entityDesignSb, appIdQuerySetStr, entityDesignParams);
            entityDesignSb.append(") ");
        }

        StringBuilder entSb = new StringBuilder();
        entSb.append("select entd.FID entd_id, entd.fnumber entd_num, entdl.fname entdl_name");
        entSb.append(" from t_meta_entitydesign entd ");
        entSb.append(" INNER JOIN t_meta_mainentityinfo_l entdl ON (entdl.FID = entd.FNUMBER and entdl.FLOCALEID = ?) ");
        entSb.append(" where entd.FISTEMPLATE = '0' ");
        entSb.append(" AND entd.FTYPE = '0' ");
        List<Object> entParams = new ArrayList<>();
        entParams.add(langStr);
        if (StringUtils.isNotEmpty(modelTypeSetStr)) {
            entSb.append(" AND entd.FMODELTYPE IN(");
            appendInParams(entSb, modelTypeSetStr, entParams);
            entSb.append(") ");
        }
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            entSb.append(" AND entd.fbizappid in (");
            appendInParams(entSb, appIdQuerySetStr, entParams);
            entSb.append(") ");
        }

        StringBuilder cloudAppSb = new StringBuilder(500);
        cloudAppSb.append("select cloudl.fid cloud_id, cloudl.fname cloud_name, ");
        cloudAppSb.append(" app.FID app_id, b.fname app_name");
        cloudAppSb.append(" from t_meta_bizapp app ");
        cloudAppSb.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ");
        cloudAppSb.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?) ");
        cloudAppSb.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
        cloudAppSb.append(" WHERE app.FDEPLOYSTATUS = '2' ");
        List<Object> cloudAppParams = new ArrayList<>();
        cloudAppParams.add(langStr);
        cloudAppParams.add(langStr);
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            cloudAppSb.append(" and app.FID in (");
            appendInParams(cloudAppSb, appIdQuerySetStr, cloudAppParams);
            cloudAppSb.append(") ");
        }


        // The union keeps the column names of bizUnitRelFormDS, which is why the next join uses
        // burf_formid and burf_appid for rows from both sources. t_perm_bizobjapp is read from the
        // permission route and filtered by oriAppIdQuerySetStr; the other queries use the meta
        // route and appIdQuerySetStr. The localized tables are joined with INNER JOIN, so
        // entities, clouds or apps that have no name row for langStr are dropped.
        try (DataSet bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta, bizUnitRelFormSb.toString(), bizUnitRelFormParams.toArray());
             DataSet bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission, bizObjAppSb.toString(), bizObjAppParams.toArray());
             DataSet entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta, entityDesignSb.toString(), entityDesignParams.toArray());
             DataSet bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish();
             DataSet appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
             DataSet entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, entSb.toString(), entParams.toArray());
             DataSet appEntPermItemDS2 = appEntDS.join(entDS).on("burf_formid", "entd_id").select(new String[]{"burf_appid"}, new String[]{"entd_id", "entd_num", "entdl_name"}).finish();
             DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, cloudAppSb.toString(), cloudAppParams.toArray());
             DataSet finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id").select(new String[]{"entd_num", "entd_id", "entdl_name"}, new String[]{"cloud_id", "cloud_name", "app_id", "app_name"}).finish();
        ) {
            // 获取扩展应用标识和源应用标识的映射关系
            Map<String/*扩展应用标识*/, String/*源应用标识*/> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(appIdQuerySet);


            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String cloudId = row.getString("cloud_id");
                String cloudName = row.getString("cloud_name");
                String appId = row.getString("app_id");
                String appName = row.getString("app_name");
                String entityId = row.getString("entd_id");
                String entityNum = row.getString("entd_num");
                String entityName = row.getString("entdl_name");
                // The caller's maps are filled as outputs. Later rows with the same key overwrite
                // earlier ones.
                cloudMap.put(cloudId, cloudName);
                // A name already present in appMap wins. Otherwise the metadata-cache name
                // replaces the query's app_name, unless getAppName returned empty.
                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)) {
                    String appRuntimeName = getAppName(appId);
                    if (StringUtils.isNotEmpty(appRuntimeName)) {
                        appName = appRuntimeName;
                    }
                    appMap.put(appId, appName);
                }
                // 扩展应用转原始应用
                String orgnlAppId = extAppAndOrgnlAppRel.get(appId);
                entityMap.put(entityNum, entityName);
                entityNumIdMap.put(entityNum, entityId);

                // Entities are grouped under the id mapped from extAppAndOrgnlAppRel, not under
                // the row's app_id. If the lookup yields null or empty, the entity lands under
                // that key, and generateJsonStr skips it.
                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(orgnlAppId, k -> new HashSet<>()).add(entityNum);
            }

            return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
        }

    }

    /**
     * Expects values joined with "','" (the form built by String.join("','", ...)) and emits one
     * bound placeholder per value, so no value is spliced into the SQL text. Example: "A','B"
     * appends "?,?" and adds "A" and "B" to params. The -1 limit keeps trailing empty pieces.
     * Callers only invoke this after an isNotEmpty check, so an empty filter never produces "in
     * ()".
     */
    private static void appendInParams(StringBuilder sql, String joinedValues, List<Object> params) {
        String[] values = joinedValues.split("','", -1);
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
    }

    //在元数据中心可以找到
    private static String getAppName(String appId) {
        AppInfo appInfo = null;

        try {
            appInfo = AppMetadataCache.getAppInfo(appId);
        } catch (Exception e) {
            log.warn(e);
            return "";
        }
        LocaleString name = null;
        if (appInfo == null) {
            log.warn("appId:[" + appId + "] info is null");
        } else {
            name = appInfo.getName();
        }
        String appRuntimeName = null;
        if (name == null) {
            appRuntimeName = appId + "_NameNotFound";
        } else {
            appRuntimeName = name.getLocaleValue();
        }
        return appRuntimeName;
    }

    public static String getUsableEntitiesInfo(Long userId) {
        // Requests the three default model types with no cloud set.
        return getUsableEntitiesInfo(new GetUsableEntitiesInfoReq(userId, Sets.newHashSet("BillFormModel", "BaseFormModel", "BalanceModel"), null));
    }

    public static String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {
        DLock lock = null;
        String reqStr = JSON.toJSONString(req);
        try {
            // 参数处理
            Long userId = req.getUserId();
            Set<String> modelTypeSet = req.getModelTypeSet();
            // Null sets become empty ones, which add nothing to the key.
            modelTypeSet = null == modelTypeSet ? new HashSet<>(1) : modelTypeSet;
            List<String> modelTypeList = modelTypeSet.stream().sorted().collect(Collectors.toList());
            Set<String> cloudIdSet = req.getCloudIdSet();
            cloudIdSet = null == cloudIdSet ? new HashSet<>(1) : cloudIdSet;
            List<String> cloudIdList = cloudIdSet.stream().sorted().collect(Collectors.toList());

            // 构造缓存key
            StringBuilder key = new StringBuilder();
            key.append(userId);
            for (String modelType : modelTypeList) {
                key.append(modelType);
            }
            for (String cloudId : cloudIdList) {
                key.append(cloudId);
            }
            key.append(RequestContext.get().getLang().name());
            String keyStr = key.toString();

            // 按缓存key加分布式锁
            lock = DLock.create("FunctionPermission/getUsableEntitiesInfo/u/" + keyStr);
            lock.lock();

            // 从缓存中获取数据，如果缓存中没有数据，就重新获取并保存到缓存中
            String cacheType = CacheMrg.getType4UsableEntities();
            String cacheKey = keyStr;
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            // An empty cached string is treated as a miss, so the value is rebuilt and stored
            // again.
            if (StringUtils.isEmpty(cachedStr)) {
                String str = FunctionPermission.getUsableEntitiesInfoPrivate(req);
                CacheMrg.putCache(cacheType, cacheKey, str);
                return str;
            }

            return cachedStr;
        } catch (Exception e) {
            log.warn("FunctionPermission.getUsableEntitiesInfo error， reqStr：{}", reqStr, e);
            return JSON.toJSONString(new ArrayList<>(1));
        } finally {
            if (null != lock) {
                lock.unlock();
            }
        }
    }

}
