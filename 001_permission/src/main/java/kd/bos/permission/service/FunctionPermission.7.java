package kd.bos.permission.service;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

public class FunctionPermission {

  /**
   * Builds the optional app-id IN filter and its bind array. userId always comes first because the
   * caller's WHERE clause places its FUSERID ? before this filter, so any placeholder added
   * between them must also go into the array at that spot. Example: "a','b" appends " and col in
   * (?,?) " and returns {userId, "a", "b"}.
   */
  private static Object[] appendAppIdFilter(StringBuilder sql, String column, Long userId, String oriAppIdQuerySetStr) {
    // Null or empty input appends nothing and binds only userId, so the query then spans every
    // app.
    if (!StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
      return new Object[]{userId};
    }
    // Limit -1 keeps trailing empty pieces, so "a','" gives ["a", ""] and binds an empty id.
    String[] appIds = oriAppIdQuerySetStr.split("','", -1);
    Object[] params = new Object[appIds.length + 1];
    params[0] = userId;
    sql.append(" and ").append(column).append(" in (");
    for (int i = 0; i < appIds.length; i++) {
      sql.append(i == 0 ? "?" : ",?");
      params[i + 1] = appIds[i];
    }
    sql.append(") ");
    return params;
  }

  /**
   * Removes from allRelMap each entity covered by the user's own forbidden grants, pruning apps
   * and clouds left empty. Clouds and apps not already in the map are never added, and the map
   * with its nested maps and sets must be mutable.
   */
  private static void getUsableEntInfoByUserForbid(Long userId, Map<String, Map<String, Set<String>>> allRelMap,
      String algoKeyPrefix, DataSet cloudAppDSForDisFun, DataSet entityDSForDisFun, String oriAppIdQuerySetStr) {

    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(" SELECT disfuncp.fentitytypeid dfp_entnum, disfuncp.FBIZAPPID dfp_appid ");
    stringBuilder.append(" FROM t_perm_disfunperm disfuncp ");
    stringBuilder.append(" WHERE disfuncp.FUSERID = ? AND disfuncp.fpermitemid= '47150e89000000ac' ");
    Object[] params = appendAppIdFilter(stringBuilder, "disfuncp.FBIZAPPID", userId, oriAppIdQuerySetStr);
    // All three DataSets are closed on exit. The joins on app id and entity number supply the
    // cloud, app and entity columns the loop reads.
    try (DataSet disfuncPermDS = DB.queryDataSet(algoKeyPrefix + "disfuncPermDS", DBRoute.permission, stringBuilder.toString(),
        params);
        DataSet disfuncPermDS1 = disfuncPermDS.join(cloudAppDSForDisFun).on("dfp_appid", "app_id")
        .select(new String[]{"dfp_entnum"},
            new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"})
        .finish();
        DataSet entityDS = disfuncPermDS1.join(entityDSForDisFun).on("dfp_entnum", "entd_num")
            .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                new String[]{"entd_num", "entd_id"}).finish();) {

      while (entityDS.hasNext()) {
        Row data = entityDS.next();
        String cloudId = data.getString("cloudl_id");
        String appId = data.getString("app_id");
        String entityNum = data.getString("entd_num");
        // Returning null from computeIfPresent deletes that key, so an app left with no entities
        // is dropped, and then a cloud left with no apps.
        allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
          appValue.computeIfPresent(appId, (appKey, entityValue) -> {
            entityValue.remove(entityNum);
            if(entityValue.size() == 0) {
              return null;
            }
            return entityValue;
          });
          if(appValue.size() == 0) {
            return null;
          }
          return appValue;
        });
      }
    }
  }

  /**
   * Same pruning as the user-level forbid, for forbidden grants of business roles linked to user
   * groups the user belongs to.
   */
  private static void getUsableEntInfoByUsrGrpBusiRoleForbid(Long userId,
      Map<String, Map<String, Set<String>>> allRelMap, String algoKeyPrefix, DataSet cloudAppDSForBizRoleDisPerm,
      DataSet entityDSForBizRoleDisPerm, boolean enableValidateTime, String oriAppIdQuerySetStr) {

    // 查询用户所属的用户组关联的业务角色禁用的权限
    StringBuilder bizDispermSqlSB = new StringBuilder();
    bizDispermSqlSB.append(" select c.fentitytypeid pbdp_entnum, c.fbizappid pbdp_appid ");
    bizDispermSqlSB.append(" from t_perm_usrgrpbizrole a ");
    bizDispermSqlSB.append(" inner join t_sec_usergroupstaff b on b.fusergroupid = a.fusrgrpid ");
    bizDispermSqlSB.append(" inner join t_perm_bizroledisperm c on c.fid = a.fbizroleid ");
    bizDispermSqlSB.append("  where b.fuserid  = ? and c.fpermitemid ='47150e89000000ac' ");
    Object[] params = appendAppIdFilter(bizDispermSqlSB, "c.fbizappid", userId, oriAppIdQuerySetStr);
    try (DataSet bizDisPermDS = DB.queryDataSet(algoKeyPrefix + "bizDisPermDS", DBRoute.permission, bizDispermSqlSB.toString(),
        params);
        DataSet bizDisPermDS1 = bizDisPermDS.join(cloudAppDSForBizRoleDisPerm).on("pbdp_appid", "app_id")
        .select(new String[]{"pbdp_entnum"},
            new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"})
        .finish();
        DataSet entityDS = bizDisPermDS1.join(entityDSForBizRoleDisPerm).on("pbdp_entnum", "entd_num")
            .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                new String[]{"entd_num", "entd_id"}).finish();) {

      while (entityDS.hasNext()) {
        Row data = entityDS.next();
        String cloudId = data.getString("cloudl_id");
        String appId = data.getString("app_id");
        String entityNum = data.getString("entd_num");
        allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
          appValue.computeIfPresent(appId, (appKey, entityValue) -> {
            entityValue.remove(entityNum);
            if(entityValue.size() == 0) {
              return null;
            }
            return entityValue;
          });
          if(appValue.size() == 0) {
            return null;
          }
          return appValue;
        });
      }
    }
  }

  /**
   * Same pruning, for forbidden grants of business roles assigned directly to the user.
   */
  private static void getUsableEntInfoByBusiRoleForbid(Long userId, Map<String, Map<String, Set<String>>> allRelMap,
      String algoKeyPrefix, DataSet cloudAppDSForBizRoleDisPerm, DataSet entityDSForBizRoleDisPerm,
      boolean enableValidateTime, String oriAppIdQuerySetStr){
    // 查询用户所属的业务角色关联的禁用权限
    //如果填空了userId，则查用户自身的关联的业务角色的权限
    StringBuilder bizDispermSqlSB = new StringBuilder("SELECT pbdp.fentitytypeid pbdp_entnum, pbdp.FBIZAPPID pbdp_appid ");
    bizDispermSqlSB.append(" FROM t_perm_bizroledisperm pbdp INNER JOIN t_perm_userbizrole pub");
    bizDispermSqlSB.append(" ON pbdp.FID = pub.FBIZROLEID WHERE pub.FUSERID = ? AND pbdp.fpermitemid= '47150e89000000ac' ");
    Object[] params = appendAppIdFilter(bizDispermSqlSB, "pbdp.FBIZAPPID", userId, oriAppIdQuerySetStr);
    //只查生效时间内的权限
    if (enableValidateTime) {
      // This clause has no placeholders, so adding it after the app filter keeps the bind array in
      // order. A null start or end is treated as an open bound, and a row with both null always
      // matches.
      bizDispermSqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
          .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
          .append(')');
    }
    try (DataSet bizDisPermDS = DB.queryDataSet(algoKeyPrefix + "bizDisPermDS", DBRoute.permission, bizDispermSqlSB.toString(),
        params);
        DataSet bizDisPermDS1 = bizDisPermDS.join(cloudAppDSForBizRoleDisPerm).on("pbdp_appid", "app_id")
        .select(new String[]{"pbdp_entnum"},
            new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"})
        .finish();
        DataSet entityDS = bizDisPermDS1.join(entityDSForBizRoleDisPerm).on("pbdp_entnum", "entd_num")
            .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                new String[]{"entd_num", "entd_id"}).finish();) {

      while (entityDS.hasNext()) {
        Row data = entityDS.next();
        String cloudId = data.getString("cloudl_id");
        String appId = data.getString("app_id");
        String entityNum = data.getString("entd_num");
        allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
          appValue.computeIfPresent(appId, (appKey, entityValue) -> {
            entityValue.remove(entityNum);
            if(entityValue.size() == 0) {
              return null;
            }
            return entityValue;
          });
          if(appValue.size() == 0) {
            return null;
          }
          return appValue;
        });
      }
    }
  }

  /**
   * Passes each granted entity reached through the user's groups' business roles to
   * getUsableEntInfoWrapResult, together with the name and id maps it fills.
   */
  private static void getUsableEntInfoByUsrGrpBusiRoleBc(Long userId, Map<String, String> entityNumIdMap,
      Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap, Map<String, String> appMap,
      Map<String, String> entityMap, String algoKeyPrefix, DataSet cloudAppDSForBizRolePerm, DataSet entityDSForBizRolePerm,
      boolean enableValidateTime, String oriAppIdQuerySetStr) {

    StringBuilder bizpermSqlSB = new StringBuilder();
    bizpermSqlSB.append("select c.fentitytypeid pbp_entnum, c.FBIZAPPID pbp_appid");
    bizpermSqlSB.append(" from t_perm_usrgrpbizrole a ");
    bizpermSqlSB.append(" inner join t_sec_usergroupstaff b on b.fusergroupid = a.fusrgrpid ");
    bizpermSqlSB.append(" inner join t_perm_bizroleperm c on c.fid = a.fbizroleid ");
    bizpermSqlSB.append(" where b.fuserid  = ? and c.fpermitemid ='47150e89000000ac' ");
    Object[] params = appendAppIdFilter(bizpermSqlSB, "c.FBIZAPPID", userId, oriAppIdQuerySetStr);
    try (DataSet bizPermDS = DB.queryDataSet(algoKeyPrefix + "bizPermDS", DBRoute.permission, bizpermSqlSB.toString(),
        params);
        DataSet bizPermDS1 = bizPermDS.join(cloudAppDSForBizRolePerm).on("pbp_appid", "app_id")
        .select(new String[]{"pbp_entnum"},
            new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"})
        .finish();
        DataSet entityDS = bizPermDS1.join(entityDSForBizRolePerm).on("pbp_entnum", "entd_num")
            .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                new String[]{"entd_num", "entd_id", "entd_name"}).finish();) {

      // Each joined row, including entd_name and entd_id, is handed over as is; nothing is
      // filtered here.
      while (entityDS.hasNext()) {
        Row row = entityDS.next();
        getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
      }
    }
  }

  /**
   * Same as the group variant, for business roles assigned directly to the user. When
   * enableValidateTime is set, only assignments inside their time window count.
   */
  private static void getUsableEntInfoByBusiRoleBc(Long userId, Map<String, String> entityNumIdMap,
      Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap, Map<String, String> appMap,
      Map<String, String> entityMap, String algoKeyPrefix, DataSet cloudAppDSForBizRolePerm, DataSet entityDSForBizRolePerm,
      boolean enableValidateTime, String oriAppIdQuerySetStr) {

    // 如果那填空了userId，则查用户自身的关联的业务角色的权限
    StringBuilder bizpermSqlSB = new StringBuilder("SELECT pbp.fentitytypeid pbp_entnum, pbp.FBIZAPPID pbp_appid");
    bizpermSqlSB.append(" FROM t_perm_bizroleperm pbp INNER JOIN t_perm_userbizrole pub ON (pbp.FID = pub.FBIZROLEID)");
    bizpermSqlSB.append(" WHERE pub.FUSERID = ? AND pbp.fpermitemid= '47150e89000000ac' ");
    Object[] params = appendAppIdFilter(bizpermSqlSB, "pbp.FBIZAPPID", userId, oriAppIdQuerySetStr);
    //只查生效时间内的权限
    if (enableValidateTime) {
      // Appended after the app filter for the same reason as in the forbid query: it binds
      // nothing, so the params order from appendAppIdFilter still matches the placeholders.
      bizpermSqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
          .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
          .append(')');
    }
    try (DataSet bizPermDS = DB.queryDataSet(algoKeyPrefix + "bizPermDS", DBRoute.permission, bizpermSqlSB.toString(),
        params);
        DataSet bizPermDS1 = bizPermDS.join(cloudAppDSForBizRolePerm).on("pbp_appid", "app_id")
        .select(new String[]{"pbp_entnum"},
            new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"})
        .finish();
        DataSet entityDS = bizPermDS1.join(entityDSForBizRolePerm).on("pbp_entnum", "entd_num")
            .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                new String[]{"entd_num", "entd_id", "entd_name"}).finish();) {

      while (entityDS.hasNext()) {
        Row row = entityDS.next();
        getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
      }
    }
  }

}
