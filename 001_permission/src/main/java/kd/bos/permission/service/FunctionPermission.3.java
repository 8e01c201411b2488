package kd.bos.permission.service;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.PermissionControlType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户功能权限组件类
 */
public class FunctionPermission {

	/**
	 * Builds the JSON of clouds, apps and entities the user may use, optionally narrowed by model
	 * types and clouds.
	 */
	private static String getUsableEntitiesInfoPrivate(GetUsableEntitiesInfoReq req) {
		// The cache type for admin info depends on whether old-style admins are enabled.
		String adminKey = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
		String localeId = RequestContext.get().getLang().name();
		// Falls back to zh_CN when the request has no language name.
		if (StringUtils.isEmpty(localeId)) {
			localeId = "zh_CN";
		}
		Long userId = req.getUserId();
		Set<String> modelTypeSet = req.getModelTypeSet();
		// 单引号转义后拼入 SQL 的 IN 列表
		String modelTypeSetStr = (null == modelTypeSet || modelTypeSet.isEmpty()) ? "" : modelTypeSet.stream()
				.map(modelType -> modelType == null ? null : modelType.replace("'", "''"))
				.collect(Collectors.joining("','"));
		// 根据云ID构造应用
		Set<String> appIdQuerySet = new HashSet<>(8);
		Set<String> oriAppIdQuerySet = new HashSet<>(8);

		Set<String> cloudIdSet = req.getCloudIdSet();
		if (null != cloudIdSet && !cloudIdSet.isEmpty()) {
			try (DataSet ds = QueryServiceHelper.queryDataSet("getUsableEntitiesInfoPrivate.getByCloud",
					"bos_devportal_bizapp", "id, masterid",
					new QFilter[]{
							new QFilter("bizcloud", "in", cloudIdSet)
					},
					null)) {
				while (ds.hasNext()) {
					Row row = ds.next();
					String id = row.getString("id");
					String masterid = row.getString("masterid");
					appIdQuerySet.add(id);
					// An app with a blank masterid is its own original; an app with a masterid is
					// recorded under its master.
					if (StringUtils.isEmpty(masterid) || StringUtils.isEmpty(masterid.trim())) {
						oriAppIdQuerySet.add(id);
					} else {
						oriAppIdQuerySet.add(masterid);
					}
				}
			}
		}
		// Joined with "','" to sit inside IN ('...'), for example {a, b} gives a','b, which
		// becomes IN ('a','b'). An empty string means no app filter is added.
		String appIdQuerySetStr = (null == appIdQuerySet || appIdQuerySet.isEmpty()) ? "" : String.join("','", appIdQuerySet);
		String oriAppIdQuerySetStr = (null == oriAppIdQuerySet || oriAppIdQuerySet.isEmpty()) ? "" : String.join("','",
				oriAppIdQuerySet);

		Map<String, String> entityNumIdMap = new HashMap<>();
		Map<String, Map<String, Set<String>>> allRelMap = new HashMap<>();
		Map<String, String> cloudMap = new HashMap<>();
		Map<String, String> appMap = getAllAppInfo(localeId, appIdQuerySetStr);
		Map<String, String> entityMap = getAllEntityInfo(localeId, modelTypeSetStr, appIdQuerySetStr);
		String adminUsableEntitiesInfo = null;
		if (!PermCommonUtil.hasEnableOldAdmin()) {
			boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
			if (adminUser) {
				String adminInfoStr = CacheMrg.getCache(adminKey, String.valueOf(userId));
				// A missing cache entry or "{}" leaves the admin info null.
				if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equalsIgnoreCase(adminInfoStr)) {
					Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);

					String adminTypeStr = adminInfo.get("adminType");
					// Throws if adminType is absent or not numeric.
					long adminType = Long.parseLong(adminTypeStr);
					Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
					// With no groups, the admin contributes no entities.
					if (!CollectionUtils.isEmpty(adminGroupIds)) {
						adminUsableEntitiesInfo = getAdminUsableEntitiesInfo(adminType, localeId, allRelMap, entityNumIdMap, cloudMap,
								appMap, entityMap, getAdminSys(adminGroupIds), modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
					}
				}
			}
		} else {
			// 根据人员获取管理员类型
			DynamicObject admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", "admintype", new QFilter[]{new QFilter(
					"user", "=", userId)});
			if (admin != null) {
				Long adminType = admin.getLong("admintype.id");
				adminUsableEntitiesInfo = getAdminUsableEntitiesInfo(adminType, localeId, allRelMap, entityNumIdMap, cloudMap, appMap,
						entityMap, null, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
			}
		}

		// A super user returns here. The maps built for the admin are reused only when admin info
		// was produced; otherwise null is passed for the relation and number maps.
		if (PermissionServiceHelper.isSuperUser(userId)) {
			String superUserUsableEntitiesInfo = null;
			if (StringUtils.isNotEmpty(adminUsableEntitiesInfo)) {
				superUserUsableEntitiesInfo = getSuperUserUsableEntitiesInfo(allRelMap, entityNumIdMap, cloudMap, appMap, entityMap,
						modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr, appIdQuerySet);
			} else {
				// 超级管理员成员
				superUserUsableEntitiesInfo = getSuperUserUsableEntitiesInfo(null, null, cloudMap, appMap, entityMap, modelTypeSetStr,
						appIdQuerySetStr, oriAppIdQuerySetStr, appIdQuerySet);
			}
			return superUserUsableEntitiesInfo;
		}
		String algoKeyPrefix = FunctionPermission.class.getName() + ".getUsableEntitiesInfo.";

		// 获取直接授权的
		boolean enableSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
		// Direct grants come from a different source when single business role mode is on.
		if (enableSingleBizRole) {
			getUsableEntInfoByUserSingleBizRolePerm(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix,
					modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
		} else {
			getUsableEntInfoByUserPerm(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix, modelTypeSetStr,
					appIdQuerySetStr, oriAppIdQuerySetStr, oriAppIdQuerySet);
		}

		//判断实体是否配置了功能权限控制实体
		//所有有配置功能权限控制类型的实体
		Set<String> hasPermItemEntityIds = new HashSet<>(8);
		//所有有功能权限的实体
		Set<String> entNumSet = getFunctionPermEntNumSet(algoKeyPrefix);
		Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType(entNumSet);
		StringBuilder hasFuncPermEntsql = new StringBuilder();
		hasFuncPermEntsql.append("SELECT distinct fp.fentitytypeid entid ").append(" FROM t_perm_functionperm fp ");
		try (DataSet ds = DB.queryDataSet(algoKeyPrefix + "hasFuncPermEntsql", DBRoute.permission, hasFuncPermEntsql.toString())) {
			while (ds.hasNext()) {
				Row data = ds.next();
				String entid = data.getString("entid");
				PermissionControlType permissionControlType = permControlTypeMap.get(entid);
				// An entity without a known control type is not counted as controlled.
				if (null == permissionControlType) {
					continue;
				}
				boolean controlFunction = permissionControlType.isControlFunction();
				if (controlFunction) {
					hasPermItemEntityIds.add(entid);
				}
			}
		}

		// 构造所有其他实体-无功能权限
		StringBuilder noFuncPermEntSql = new StringBuilder(
				"SELECT ent.fid entityId, ent.fnumber entityNum , entl.fname entityName, burf.fid AS burfId ");
		// t_meta_entitydesign 业务实体表
		noFuncPermEntSql.append(" FROM t_meta_entitydesign ent ");
		noFuncPermEntSql.append(" INNER JOIN t_meta_entitydesign_l entl ON (ent.fid = entl.fid and entl.FLOCALEID = ?) ");
		// 实体-应用 中间表
		noFuncPermEntSql.append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ");
		noFuncPermEntSql.append(" WHERE ent.FISTEMPLATE = '0' ");
		if (StringUtils.isNotEmpty(modelTypeSetStr)) {
			noFuncPermEntSql.append(" AND ent.FMODELTYPE IN('").append(modelTypeSetStr).append("') ");
		}
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			noFuncPermEntSql.append(" AND ent.fbizappid in ('").append(appIdQuerySetStr).append("') ");
		}
		noFuncPermEntSql.append(" AND ent.ftype = '0' ");
		Object[] noFuncPermEntParams = { localeId };

		// 构造所有其他应用-无功能权限
		StringBuilder noFuncPermAppSql = new StringBuilder(
				"SELECT cloud.fid AS cloudId, cloud.fname AS cloudName, t1.fid AS appId, t3.fname AS appName, burf.fid AS burfId, t1.falluserapp ");
		// t_meta_appruntime 应用
		noFuncPermAppSql.append(" FROM t_meta_appruntime t1 ");
		// Matches a runtime app both to its own design and to apps whose master it is.
		noFuncPermAppSql.append(" INNER JOIN t_meta_bizapp t2 ON (t1.fid = t2.fid or t1.fid = t2.fmasterid) ");
		noFuncPermAppSql.append(" INNER JOIN t_meta_bizapp_l t3 ON (t2.fid = t3.fid and t3.FLOCALEID = ?) ");
		// 实体-应用 中间表
		noFuncPermAppSql.append(" INNER JOIN t_meta_bizunitrelform burf ON t2.fid = burf.FBIZAPPID ");
		// 应用-云 应用属于云
		noFuncPermAppSql.append(" INNER JOIN t_meta_bizcloud_l cloud ON (cloud.FID = t2.FBIZCLOUDID AND cloud.FLOCALEID = ?) ");

		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			noFuncPermAppSql.append(" WHERE t1.fid in ('").append(appIdQuerySetStr).append("') ");
		}
		// Both placeholders, app name and cloud name, take the same locale.
		Object[] noFuncPermAppParams = { localeId, localeId };

		// The inner join on burfId keeps only entities linked to an app through the same relation
		// row.
		try (DataSet noFuncPermEntDs = DB.queryDataSet(algoKeyPrefix + "noFuncPermEntSql", DBRoute.meta, noFuncPermEntSql.toString(),
				noFuncPermEntParams);
				DataSet noFuncPermAppDs = DB.queryDataSet(algoKeyPrefix + "noFuncPermAppSql", DBRoute.meta, noFuncPermAppSql.toString(),
						noFuncPermAppParams);
				DataSet ds = noFuncPermEntDs.join(noFuncPermAppDs,JoinType.INNER).on("burfId", "burfId").select(
						new String[]{"entityId", "entityNum", "entityName"},
						new String[]{"cloudId", "cloudName", "appId", "appName", "falluserapp"}).
				finish()) {
			// 获取所有其他无功能权限的实体
			while (ds.hasNext()) {
				Row data = ds.next();

				String cloudId = data.getString("cloudId");
				String cloudName = data.getString("cloudName");
				String appId = data.getString("appId");
				String appName = data.getString("appName");
				String entityId = data.getString("entityId");
				String entityNum = data.getString("entityNum");
				String entityName = data.getString("entityName");
				String falluserapp = data.getString("falluserapp");
				// Entities with controlled function permission are shown only under apps whose
				// falluserapp is "1". In any other app they are skipped here, because the
				// direct-grant step supplies them.
				if (!Objects.equals(falluserapp, "1")) {
					// The set holds fentitytypeid values, and they are matched against entity
					// numbers.
					if (hasPermItemEntityIds.contains(entityNum)) {
						continue;
					}
				}

				// Names already in the maps win. A missing name is filled from the runtime name,
				// or from the SQL name when that is empty, and then cached.
				String appNameFromMap = appMap.get(appId);
				if (StringUtils.isEmpty(appNameFromMap)) {
					String appRutimeName = getAppName(appId);
					if (StringUtils.isNotEmpty(appRutimeName)) {
						appName = appRutimeName;
					}
					appMap.put(appId, appName);
				}

				String entityNameFromMap = entityMap.get(entityNum);
				if (StringUtils.isEmpty(entityNameFromMap)) {
					String entityRuntimeName = getRuntimeFormName(entityNum);
					if (StringUtils.isNotEmpty(entityRuntimeName)) {
						entityName = entityRuntimeName;
					}
					entityMap.put(entityNum, entityName);
				}

				cloudMap.put(cloudId, cloudName);
				entityNumIdMap.put(entityNum, entityId);
				// Builds the cloud, app and entity-number tree; a repeated row adds nothing new.
				allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>()).add(
						entityNum);
			}
		}

		return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
	}

	@Deprecated
	public static String getAdminUsableEntitiesInfo(Long userId, Map<String, String> cloudMap, Map<String, String> appMap,
			Map<String, String> entityMap) {
		// Always returns null.
		return null;
	}

    /**
     * Returns every distinct fentitytypeid that has a function permission row.
     */
    private static Set<String> getFunctionPermEntNumSet(String algoKeyPrefix) {
        Set<String> entNumSet = new HashSet<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT distinct fentitytypeid FROM t_perm_functionperm");
        try (DataSet ds = DB.queryDataSet(algoKeyPrefix + "getFunctionPermEntNumSet", DBRoute.permission, sb.toString())) {
            while (ds.hasNext()) {
                Row data = ds.next();
                String entid = data.getString("fentitytypeid");
                entNumSet.add(entid);
            }
        }
        return entNumSet;
    }

    /**
	 * 获取管理员的授权项
	 * @param adminGroupIds 管理员所在授权组信息
	 * @return 管理员的授权项
	 */
	private static DataSet getAdminSys(Set<Long> adminGroupIds) {
		DataSet adminFuncPermDS = null;
		for (Long adminGroupId : adminGroupIds) {
			DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup",
					"id,parent,level");
			long currentGroupId = adminGroupId;
			long parent = adminGroup.getLong("parent.id");
			long level = adminGroup.getLong("level");
			DataSet adminGroupSys = null;
			// Climbs from the group towards its parents until it finds a group with entity grants
			// or reaches level 1. Emptiness is checked on copies, so the data set passed to the
			// union has not been read yet.
			while (level > 1 && (adminGroupSys == null || adminGroupSys.copy().isEmpty())) {
				// 查询实体管理员授权项
				adminGroupSys = getEntityAdminGroupSys(currentGroupId);
				if (adminGroupSys.copy().isEmpty()) {
					adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id,parent,level");
					currentGroupId = parent;
					parent = adminGroup.getLong("parent.id");
					level = adminGroup.getLong("level");
				}
			}
			// One group without grants anywhere up its chain makes the whole result null, even if
			// other groups had grants.
			if (null == adminGroupSys || adminGroupSys.copy().isEmpty()) {
				return null;
			}
			if (adminFuncPermDS == null) {
				adminFuncPermDS = adminGroupSys;
			} else {
				adminFuncPermDS = adminFuncPermDS.union(adminGroupSys);
			}
		}
		return adminFuncPermDS;
	}

	private static DataSet getEntityAdminGroupSys(Long adminGroupId) {
		// The column is aliased fbizappid so that sets from different groups have the same columns
		// for the union.
		String sql = " SELECT DISTINCT fappid fbizappid, fentitynum FROM t_perm_admingroupfunperm "
				+ "WHERE fusergroupid = " + adminGroupId;
		return DB.queryDataSet("getEntityAdminGroupSys", DBRoute.permission, sql);
	}

}
