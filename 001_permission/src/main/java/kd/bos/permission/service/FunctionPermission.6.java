package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class FunctionPermission {

    /**
     * A single worker thread, so role lookups from all callers run one at a time.
     */
    public static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_FunctionPermission", 1);

    /**
     * Collects the cloud, app and entity entries the user may use into the given maps. Granting
     * sources are read first and forbidding sources last.
     */
    private static void getUsableEntInfoByUserPerm(Long userId, Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap,
                                                   Map<String, String> appMap, Map<String, String> entityMap, String algoKeyPrefix,
                                                   String modelTypeSetStr, String appIdQuerySetStr,
                                                   String oriAppIdQuerySetStr,
                                                   Set<String> oriAppIdQuerySet) {

        // Falls back to zh_CN when the request has no language name, so the locale joins below
        // still get a value.
        String localeId = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(localeId)) {
            localeId = "zh_CN";
        }

        //异步获取用户的通用角色
        Callable<Set<String>> roleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserID(userId);
            }
        };
        // Submitted before the queries run, so the common-role lookup overlaps them. The current
        // RequestContext is passed along with the task.
        Future<Set<String>> bizCommRoleIdFuture = pool.<Set<String>>submit(roleIDsCallable, RequestContext.get());

        // The locale is added twice for the two FLOCALEID placeholders in the joins. It must come
        // before any IN values, to match the order of the placeholders.
        List<Object> cloudAppParams = new ArrayList<>();
        cloudAppParams.add(localeId);
        cloudAppParams.add(localeId);
        StringBuilder cloudAppDSForDirSb = new StringBuilder();
        cloudAppDSForDirSb.append(" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
        cloudAppDSForDirSb.append(" app.fid app_id, app.fnumber app_num, b.fname app_name ");
        cloudAppDSForDirSb.append(" FROM t_meta_bizapp app ");
        cloudAppDSForDirSb.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) ");
        cloudAppDSForDirSb.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
        cloudAppDSForDirSb.append(" WHERE app.FDEPLOYSTATUS = '2' ");
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            cloudAppDSForDirSb.append(" and app.fid in ");
            appendInParams(cloudAppDSForDirSb, cloudAppParams, appIdQuerySetStr);
            cloudAppDSForDirSb.append(" ");
        }

        // Parameter order is locale, then model types, then app ids, which is the order their
        // placeholders are appended.
        List<Object> entityParams = new ArrayList<>();
        entityParams.add(localeId);
        StringBuilder entityDSForDirSb = new StringBuilder();
        entityDSForDirSb.append(" SELECT entd.FID entd_id, entd.FNumber entd_num, b.fname entd_name ");
        entityDSForDirSb.append(" FROM t_meta_entitydesign entd ");
        entityDSForDirSb.append(" INNER JOIN t_meta_entitydesign_l b on (entd.fid = b.fid and b.FLOCALEID = ?) ");
        entityDSForDirSb.append(" WHERE entd.FISTEMPLATE = '0' ");
        entityDSForDirSb.append(" AND entd.FTYPE = '0' ");
        if (StringUtils.isNotEmpty(modelTypeSetStr)) {
            entityDSForDirSb.append(" AND entd.FMODELTYPE IN");
            appendInParams(entityDSForDirSb, entityParams, modelTypeSetStr);
            entityDSForDirSb.append(" ");
        }
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            entityDSForDirSb.append(" AND entd.fbizappid in ");
            appendInParams(entityDSForDirSb, entityParams, appIdQuerySetStr);
            entityDSForDirSb.append(" ");
        }

        List<Object> userPermParams = new ArrayList<>();
        userPermParams.add(userId);
        StringBuilder userPermSql = new StringBuilder();
        userPermSql.append("select distinct fentitytypeid upd_entnum, fbizappid upd_appid");
        userPermSql.append(" from t_perm_userpermdetail");
        // "> ' '" leaves out rows whose app or entity type is empty or NULL. This filter uses
        // oriAppIdQuerySetStr, while the metadata queries use appIdQuerySetStr.
        userPermSql.append(" where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid = '47150e89000000ac' and fdimid > 0 ");
        if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
            userPermSql.append(" and fbizappid in ");
            appendInParams(userPermSql, userPermParams, oriAppIdQuerySetStr);
            userPermSql.append(" ");
        }


        // Each later step is given its own copy of the cloud/app and entity data sets rather than
        // sharing one. The try block closes every copy.
        try (DataSet cloudAppDSForDir = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, cloudAppDSForDirSb.toString(), cloudAppParams.toArray());
             DataSet cloudAppDSForComRole = cloudAppDSForDir.copy();
             DataSet cloudAppDSForUsrGrpComRole = cloudAppDSForDir.copy();
             DataSet cloudAppDSForBizRolePerm = cloudAppDSForDir.copy();
             DataSet cloudAppDSForUsrGrpBizRolePerm = cloudAppDSForDir.copy();
             DataSet cloudAppDSForBizComRolePerm = cloudAppDSForDir.copy();
             DataSet cloudAppDSForBizRoleDisPerm = cloudAppDSForDir.copy();
             DataSet cloudAppDSForUsrGrpBizRoleDisPerm = cloudAppDSForDir.copy();
             DataSet cloudAppDSForDisFun = cloudAppDSForDir.copy();

             DataSet entityDSForDir = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, entityDSForDirSb.toString(), entityParams.toArray());
             DataSet entityDSForComRole = entityDSForDir.copy();
             DataSet entityDSForUsrGrpComRole = entityDSForDir.copy();
             DataSet entityDSForBizRolePerm = entityDSForDir.copy();
             DataSet entityDSForUsrGrpBizRolePerm = entityDSForDir.copy();
             DataSet entityDSForBizComRolePerm = entityDSForDir.copy();
             DataSet entityDSForBizRoleDisPerm = entityDSForDir.copy();
             DataSet entityDSForUsrGrpBizRoleDisPerm = entityDSForDir.copy();
             DataSet entityDSForDisFun = entityDSForDir.copy();

             DataSet userPermDS = DB.queryDataSet(algoKeyPrefix + "userPermDS", DBRoute.permission, userPermSql.toString(), userPermParams.toArray())) {
            // 关联已发布的业务云应用目录cloudAppDSForDir
            try (DataSet tempDS = userPermDS.join(cloudAppDSForDir).on("upd_appid", "app_id").select(new String[]{"upd_entnum"}, new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();
                 // 关联单据目录entityDSForDir
                 DataSet finalDS = tempDS.join(entityDSForDir).on("upd_entnum", "entd_num").select(
                         new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                         new String[]{"entd_num", "entd_id", "entd_name"}).finish()) {

                // Both joins are inner joins, so user permissions on apps not in deploy status
                // '2', or on entities missing from the entity directory, yield no row here.
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
                }

                // Read once and passed to each step that takes it. The granting steps all run
                // before the forbid steps, which receive only allRelMap.
                boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

                //通用角色
                getUsableEntInfoByCommrole(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix, cloudAppDSForComRole
                        , entityDSForComRole, enableValidateTime, oriAppIdQuerySetStr, oriAppIdQuerySet);

                //通过用户组获得的通用角色
                getUsableEntInfoByUsrGrpCommrole(userId, entityNumIdMap, allRelMap, cloudMap, appMap,
                        entityMap, algoKeyPrefix, cloudAppDSForUsrGrpComRole, entityDSForUsrGrpComRole
                        , enableValidateTime, oriAppIdQuerySetStr);

                //业务角色包含的通用角色
                getUsableEntInfoByBusiRoleCommrole(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix,
                        cloudAppDSForBizComRolePerm, entityDSForBizComRolePerm, bizCommRoleIdFuture,
                        oriAppIdQuerySetStr);

                //业务角色权限
                getUsableEntInfoByBusiRoleBc(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap
                        , algoKeyPrefix, cloudAppDSForBizRolePerm, entityDSForBizRolePerm,
                        enableValidateTime, oriAppIdQuerySetStr);

                //通过用户组获得的业务角色权限
                getUsableEntInfoByUsrGrpBusiRoleBc(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix,
                        cloudAppDSForUsrGrpBizRolePerm, entityDSForUsrGrpBizRolePerm, enableValidateTime,
                        oriAppIdQuerySetStr);


                //业务角色的禁止单据权限
                getUsableEntInfoByBusiRoleForbid(userId, allRelMap, algoKeyPrefix, cloudAppDSForBizRoleDisPerm
                        , entityDSForBizRoleDisPerm, enableValidateTime, oriAppIdQuerySetStr);

                //通过用户组获取业务角色的禁止单据权限
                getUsableEntInfoByUsrGrpBusiRoleForbid(userId, allRelMap, algoKeyPrefix, cloudAppDSForUsrGrpBizRoleDisPerm
                        , entityDSForUsrGrpBizRoleDisPerm, enableValidateTime, oriAppIdQuerySetStr);

                //用户禁止权限
                getUsableEntInfoByUserForbid(userId, allRelMap, algoKeyPrefix, cloudAppDSForDisFun
                        , entityDSForDisFun, oriAppIdQuerySetStr);

            }
        }
    }

    /**
     * Builds "(?,?,...)" with one bound parameter per value, appended to params in placeholder
     * order. The input is values joined by ',' without outer quotes, with inner quotes doubled.
     * For example, "a','b''c" gives "(?,?)" and the parameters "a" and "b'c".
     */
    private static void appendInParams(StringBuilder sql, List<Object> params, String joinedValues) {
        // Limit -1 keeps trailing empty values, so "a','" yields two parameters. An empty input
        // still yields "(?)" with one empty value, which is why callers check isNotEmpty first.
        String[] values = joinedValues.split("','", -1);
        sql.append('(');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sql.append(',');
            }
            sql.append('?');
            // Undoes the doubled-quote escaping, because bound parameters need the raw value.
            params.add(values[i].replace("''", "'"));
        }
        sql.append(')');
    }

}
