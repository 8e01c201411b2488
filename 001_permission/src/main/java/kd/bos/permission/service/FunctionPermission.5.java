package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * 单据功能
 */
public class FunctionPermission {
	/**
	 * 将以 ',' 连接的取值拆分为 IN 条件的占位符及参数
	 */
	private static void appendInParams(StringBuilder sb, String joinedValues, List<Object> params) {
		// Splits on the literal three-character sequence ',' rather than a regex, so "a','b" gives
		// two values, a and b. The -1 limit keeps trailing empty pieces, so "a','" yields a
		// second, empty-string parameter. Callers only pass non-empty input.
		String[] values = joinedValues.split(Pattern.quote("','"), -1);
		for (int i = 0; i < values.length; i++) {
			// Adds one placeholder per value, in the same order as params, so the SQL and the
			// parameter list stay aligned. For example, "a','b','c" produces "?,?,?".
			sb.append(i == 0 ? "?" : ",?");
			params.add(values[i]);
		}
	}

	/**
	 * 根据阻止的单据功能权限推算出实体所在应用可见性
	 */
	private static void getUsableEntInfoByBusiRoleForbidForSingleBizRole(Map<String, Map<String, Set<String>>> allRelMap,
			String algoKeyPrefix, String bizRoleId, String localeId, 
			String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {
		// 查询业务角色单据功能权限
		List<Object> roleDisfuncPermParams = new ArrayList<>();
		// This must be the first parameter because fid = ? is the first placeholder. Long.valueOf
		// throws NumberFormatException if the role id is not numeric.
		roleDisfuncPermParams.add(Long.valueOf(bizRoleId));
		StringBuilder roleDisfuncPermSb = new StringBuilder();
		roleDisfuncPermSb.append(" SELECT disfuncp.fentitytypeid dfp_entnum, disfuncp.FBIZAPPID dfp_appid ");
		roleDisfuncPermSb.append("  FROM t_perm_bizroledisperm disfuncp ");
		roleDisfuncPermSb.append("  WHERE disfuncp.fid = ? AND disfuncp.fpermitemid= '47150e89000000ac' ");
        if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
        	roleDisfuncPermSb.append(" AND disfuncp.FBIZAPPID in (");
        	appendInParams(roleDisfuncPermSb, oriAppIdQuerySetStr, roleDisfuncPermParams);
        	roleDisfuncPermSb.append(") ");
        }
        // 查询云-应用信息
        List<Object> cloudAppParams = new ArrayList<>();
        // Two locale values bind the two localized joins. They are added before any app id so they
        // match the ON clauses that precede the IN list.
        cloudAppParams.add(localeId);
        cloudAppParams.add(localeId);
        StringBuilder cloudAppSb = new StringBuilder();
        cloudAppSb.append(" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
		cloudAppSb.append("  app.fid app_id, app.fnumber app_num, b.fname app_name ");
		cloudAppSb.append("  FROM t_meta_bizapp app ");
		cloudAppSb.append("  INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) ");
		cloudAppSb.append("  INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
        // 应用已经配置部署的才允许进一步查询
        cloudAppSb.append("  WHERE app.FDEPLOYSTATUS = '2' ");
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
        	cloudAppSb.append(" AND app.fid in (");
        	appendInParams(cloudAppSb, appIdQuerySetStr, cloudAppParams);
        	cloudAppSb.append(") ");
        }
        // 查询实体信息
		List<Object> entityParams = new ArrayList<>();
		// This entity query has no localized name join, so unlike the other two methods no locale
		// parameter comes first.
		StringBuilder entitySb = new StringBuilder();
		entitySb.append(" SELECT entd.FID entd_id, entd.FNumber entd_num ");
		entitySb.append(" FROM t_meta_entitydesign entd ");
		entitySb.append(" WHERE entd.FISTEMPLATE = '0' ");
		entitySb.append(" AND entd.FTYPE = '0' "); // 查询业务实体（0-业务实体,1-打印实体)
		if (StringUtils.isNotEmpty(modelTypeSetStr)) {
	        	entitySb.append(" AND entd.FMODELTYPE IN(");
	        	appendInParams(entitySb, modelTypeSetStr, entityParams);
	        	entitySb.append(") ");
	    }
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
        	entitySb.append(" AND entd.fbizappid in (");
        	appendInParams(entitySb, appIdQuerySetStr, entityParams);
        	entitySb.append(") ");
        }
      	// Resources close in reverse order, so the joined sets close before the sets they were
      	// built from.
      	try (
      		// 业务角色单据功能权限
      		DataSet roleDisfuncPermDS = DB.queryDataSet(algoKeyPrefix + "bizRoleDisfuncPermDS", DBRoute.permission, roleDisfuncPermSb.toString(), 
    				roleDisfuncPermParams.toArray());
    		// 云-应用
    		DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, cloudAppSb.toString(), 
    				cloudAppParams.toArray());
    		DataSet tempDS = roleDisfuncPermDS.join(cloudAppDS).on("dfp_appid", "app_id")
    				.select(new String[] {"dfp_entnum"}, 
        					new String[] {"cloudl_id","cloudl_name","app_id","app_num", "app_name"}).finish();
    		// 实体
    		DataSet entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, entitySb.toString(), 
    				entityParams.toArray());
    		DataSet finalDS = tempDS.join(entityDS).on("dfp_entnum", "entd_num")
    				.select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, 
    						new String[] {"entd_num", "entd_id"}).finish()) {
    		// Only permission rows whose app is deployed, has names in the locale, and whose
    		// entity passes the model type and app filters reach this loop. The inner joins drop
    		// all other rows, so those rows remove nothing.
    		while (finalDS.hasNext()) {
            	Row data = finalDS.next();
                String cloudId = data.getString("cloudl_id");
                String appId = data.getString("app_id");
                String entityNum = data.getString("entd_num");
                // 删除实体编码
    			allRelMap.computeIfPresent(cloudId, (key, value) -> {
    				// Returning null from computeIfPresent removes the key, so an app whose entity
    				// set becomes empty is dropped. Clouds or apps that are absent from allRelMap
    				// are left untouched.
    				value.computeIfPresent(appId, (k, v) -> {
    					v.remove(entityNum);
    					// Removing an entity that is not in the set changes nothing, but this
    					// check still prunes a set that was already empty.
    					if (v.size() == 0) {
    						return null;
    					}
    					return v;
    				});
    				// A cloud with no apps left is removed as well, so this pass leaves no empty
    				// inner map in allRelMap.
    				if (value.size() == 0) {
    					return null;
    				}
    				return value;
    			});
            }
      	}
	}
	
	/**
	 * 根据单据功能权限集合推算出实体在应用可见
	 */
	private static void getUsableEntInfoByBusiComRoleForSingleBizRole(Map<String, String> entityNumIdMap, 
			Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap, Map<String, String> appMap, 
			Map<String, String> entityMap, String algoKeyPrefix, String bizRoleId, String localeId, 
			String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {
		// 业务角色-普通角色-单据权限集合-角色单据功能权限明细
		List<Object> comRolePermParams = new ArrayList<>();
		// The role id binds a.fid = ?, the first placeholder, ahead of any app ids.
		comRolePermParams.add(Long.valueOf(bizRoleId));
		StringBuilder comRolePermSb = new StringBuilder();
		// distinct collapses the rows that repeat when several common roles of the business role
		// grant the same app and entity.
		comRolePermSb.append(" select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum ");
		comRolePermSb.append(" from t_perm_bizrolecomrole a ");
        comRolePermSb.append(" join t_perm_role b on a.froleid=b.fid ");
		comRolePermSb.append(" join t_perm_rolepermdetial d on b.fid=d.froleid ");
		comRolePermSb.append(" WHERE a.fid = ? ");
		// Only enabled common roles contribute permissions.
		comRolePermSb.append(" AND b.fenable = '1'");
		comRolePermSb.append(" AND d.fpermitemid = '47150e89000000ac' ");
        if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
        	comRolePermSb.append(" AND d.fbizappid in (");
        	appendInParams(comRolePermSb, oriAppIdQuerySetStr, comRolePermParams);
        	comRolePermSb.append(") ");
        }
		// 云-应用
		List<Object> cloudAppParams = new ArrayList<>();
		// The locale is listed twice for the cloud and app name joins, both of which come before
		// the IN list.
		cloudAppParams.add(localeId);
		cloudAppParams.add(localeId);
		StringBuilder cloudAppSb = new StringBuilder();
		cloudAppSb.append(" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
        cloudAppSb.append(" app.fid app_id, app.fnumber app_num, app.findustry app_industry, b.fname app_name ");
        cloudAppSb.append(" FROM t_meta_bizapp app ");
        cloudAppSb.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) ");
        cloudAppSb.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
        cloudAppSb.append(" WHERE app.FDEPLOYSTATUS = '2' ");
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
        	cloudAppSb.append(" AND app.fid in (");
        	appendInParams(cloudAppSb, appIdQuerySetStr, cloudAppParams);
        	cloudAppSb.append(") ");
        }
        // 实体
        List<Object> entityParams = new ArrayList<>();
        // The locale binds the entity name join placeholder. It must precede the model-type and
        // app-id values, which follow in that order.
        entityParams.add(localeId);
        StringBuilder entitySb = new StringBuilder();
        entitySb.append(" SELECT entd.FID entd_id, entd.FNumber entd_num, b.fname entd_name ");
        entitySb.append(" FROM t_meta_entitydesign entd ");
        entitySb.append(" INNER JOIN t_meta_entitydesign_l b on (entd.fid = b.fid and b.FLOCALEID = ?) ");
        entitySb.append(" WHERE entd.FISTEMPLATE = '0' ");
        entitySb.append(" AND entd.FTYPE = '0' "); // 查询业务实体（0-业务实体,1-打印实体)
        if (StringUtils.isNotEmpty(modelTypeSetStr)) {
        	entitySb.append(" AND entd.FMODELTYPE IN(");
        	appendInParams(entitySb, modelTypeSetStr, entityParams);
        	entitySb.append(") ");
        }
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
        	entitySb.append(" AND entd.fbizappid in (");
        	appendInParams(entitySb, appIdQuerySetStr, entityParams);
        	entitySb.append(") ");
        }
        
    	try (
        		// 业务角色-普通角色-单据权限集合-角色单据功能权限明细
        		DataSet comRolePermDS = DB.queryDataSet(algoKeyPrefix + "comRolePermDS", DBRoute.permission, comRolePermSb.toString(), 
        				comRolePermParams.toArray());
        		// 云-应用信息
        		DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, cloudAppSb.toString(), 
        				cloudAppParams.toArray());
        		// 业务角色-普通角色-单据权限集合-角色单据功能权限明细join云-应用信息
        		DataSet tempDS = comRolePermDS.join(cloudAppDS).on("brcr_appid", "app_id")
        				.select(new String[] {"brcr_entnum"}, 
            					new String[] {"cloudl_id","cloudl_name","app_id","app_num", "app_name"}).finish();
        		// 实体
        		DataSet entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, entitySb.toString(), 
        				entityParams.toArray());
        		// 业务角色-普通角色-单据权限集合-角色单据功能权限明细join云-应用-实体
        		DataSet finalDS = tempDS.join(entityDS).on("brcr_entnum", "entd_num")
        				.select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_name"}, 
        						new String[] {"entd_num", "entd_id", "entd_name"}).finish()) {
        		// Each row carries cloud, app and entity names in the requested locale. Entities
        		// without a name row in that locale are dropped by the inner join.
        		while (finalDS.hasNext()) {
        			Row row = finalDS.next();
        			// 处理结果
        			getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
        		}
    	}
	}
	
	/**
	 * 根据单据功能权限根据实体所在应用是否可见
	 */
	private static void getUsableEntInfoByBusiRoleBcForSingleBizRole(Map<String, String> entityNumIdMap, 
			Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap, Map<String, String> appMap, 
			Map<String, String> entityMap, String algoKeyPrefix, String bizRoleId, String localeId, 
			String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {
		// 业务角色单据功能权限
		List<Object> bizRolePermParams = new ArrayList<>();
		// The role id binds fid = ?, ahead of any app ids.
		bizRolePermParams.add(Long.valueOf(bizRoleId));
		StringBuilder bizRolePermSb = new StringBuilder();
		bizRolePermSb.append(" SELECT fbizappid brp_appid, fentitytypeid brp_entnum ");
		bizRolePermSb.append("  FROM t_perm_bizroleperm ");
		// This uses the same permission item id as the other two queries. Here the rows come
		// straight from the business role rather than through its common roles.
		bizRolePermSb.append("  WHERE fid = ? AND fpermitemid= '47150e89000000ac' ");
        if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
	        	bizRolePermSb.append(" AND fbizappid in (");
	        	appendInParams(bizRolePermSb, oriAppIdQuerySetStr, bizRolePermParams);
	        	bizRolePermSb.append(") ");
	        }
        List<Object> cloudAppParams = new ArrayList<>();
        cloudAppParams.add(localeId);
        cloudAppParams.add(localeId);
        StringBuilder cloudAppSb = new StringBuilder();
        cloudAppSb.append(" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
		cloudAppSb.append("  app.fid app_id, app.fnumber app_num, b.fname app_name ");
		cloudAppSb.append("  FROM t_meta_bizapp app ");
		cloudAppSb.append("  INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) ");
		cloudAppSb.append("  INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
        cloudAppSb.append("   WHERE app.FDEPLOYSTATUS = '2' ");
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
        	cloudAppSb.append(" and app.fid in (");
        	appendInParams(cloudAppSb, appIdQuerySetStr, cloudAppParams);
        	cloudAppSb.append(") ");
        }
        // 查询实体信息
		List<Object> entityParams = new ArrayList<>();
		// The locale comes first, matching the placeholder in the entity name join.
		entityParams.add(localeId);
		StringBuilder entitySb = new StringBuilder();
		entitySb.append(" SELECT entd.FID entd_id, entd.FNumber entd_num, b.fname entd_name ");
		entitySb.append(" FROM t_meta_entitydesign entd ");
		entitySb.append(" INNER JOIN t_meta_entitydesign_l b on (entd.fid = b.fid and b.FLOCALEID = ?) ");
		entitySb.append(" WHERE entd.FISTEMPLATE = '0' ");
		entitySb.append(" AND entd.FTYPE = '0' "); // 查询业务实体（0-业务实体,1-打印实体)
		if (StringUtils.isNotEmpty(modelTypeSetStr)) {
	        	entitySb.append(" AND entd.FMODELTYPE IN(");
	        	appendInParams(entitySb, modelTypeSetStr, entityParams);
	        	entitySb.append(") ");
	    }
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
        	entitySb.append(" AND entd.fbizappid in (");
        	appendInParams(entitySb, appIdQuerySetStr, entityParams);
        	entitySb.append(") ");
        }
      	try (
      		// 业务角色单据功能权限
      		DataSet bizRolePermDS = DB.queryDataSet(algoKeyPrefix + "bizRolePermDS", DBRoute.permission, bizRolePermSb.toString(), 
    				bizRolePermParams.toArray());
    		// 云-应用信息
    		DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, cloudAppSb.toString(), 
    				cloudAppParams.toArray());
    		// 业务角色单据功能权限且实体在应用可见
    		DataSet tempDS = bizRolePermDS.join(cloudAppDS).on("brp_appid", "app_id")
    				.select(new String[] {"brp_entnum"}, 
        					new String[] {"cloudl_id","cloudl_name","app_id","app_num", "app_name"}).finish();
    		// 实体
    		DataSet entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, entitySb.toString(), 
    				entityParams.toArray());
    		// 实体所在云-应用
    		DataSet finalDS = tempDS.join(entityDS).on("brp_entnum", "entd_num")
    				.select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, 
    						new String[] {"entd_num", "entd_id", "entd_name"}).finish()) {
    		// Rows are merged the same way as in the common-role path, so both sources add to the
    		// same maps.
    		while (finalDS.hasNext()) {
    			Row row = finalDS.next();
    			// 处理结果
    			getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
    		}
      	}
	}
}
