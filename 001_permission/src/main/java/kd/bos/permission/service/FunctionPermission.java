package kd.bos.permission.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.BizRoleFunPermService;
import kd.bos.permission.cache.CommRoleFunPermService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.UserDirectFunPermService;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class FunctionPermission {
	private static Log log = LogFactory.getLog(FunctionPermission.class);
    public static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_FunctionPermission", 1);
    private static final String INCLUDESUBORGIDSETKEY = "includeSubOrgIdSetKey";
	private static final String EXCLUDESUBORGIDSETKEY = "excludeSubOrgIdSetKey";
	private static final String DEFAULT_LANG = "zh_CN"; //默认语言
	
	/**
	 * 查询当前用户可操作的权限组织Id集合
	 * @param userId 当前用户id
	 * @param appId 应用id
	 * @param entityNum 业务实体编码
	 * @param permItemId 权限项id
	 * @return 有权限的组织id集合
	 */
	public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
		
		List<Long> permOrgs;
		
		// 如果本身是系统管理员，则可返回全组织下的数据。
		if (SuperUserCache.isSuperUser(userId) || 
				PermissionServiceHelper.isAdminUser(userId, "10")) {
			permOrgs = PermCommonUtil.getAllOrgIds();
			return permOrgs;
		}
		//查找有权限的组织
		HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, appId, entityNum, permItemId);
		// A result with all-org permission is widened to every org id, not just the ids listed in
		// the result.
		if (allPermOrgs.hasAllOrgPerm()) {
			permOrgs = PermCommonUtil.getAllOrgIds();
			return  permOrgs;
		} else {
			permOrgs = allPermOrgs.getHasPermOrgs();
		}
	
		return permOrgs;
	}
	
	/**
	 * 查询orgId组织的子组织
	 * @param orgId 组织id
     * @return 返回子组织id集合
	 */
	public static Set<Long> getSubOrgIdSet(long orgId) {
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(orgId);
		
		orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(15), orgIds, false, true);
		Set<Long> subOrgIdSet = new HashSet<>();
		// The set removes any duplicate ids returned by the lookup.
		subOrgIdSet.addAll(orgIds);
		return subOrgIdSet;
	}
	
	/**
	 * 查询用户(userId)分配的组织的信息(包括组织本身)
     *
	 * @param userId 用户id
	 * @return 返回有两个key <br> 
	 * includeSubOrgIdSetKey对应组织包括下级组织集合 <br>
	 * excludeSubOrgIdSetKey 对应组织不包括下级组织集合
	 */
	public static Map<String, Set> getUserOrgIdSetMap(long userId) {
		// The map holds the same set instances that are filled and pruned below. Later changes
		// through the locals are what the caller receives.
		Map<String, Set> result = new HashMap<>();
		Set<Long> includeSubOrgIdSet = new HashSet<>();
		Set<Long> excludeSubOrgIdSet = new HashSet<>();
		result.put(INCLUDESUBORGIDSETKEY, includeSubOrgIdSet);
		result.put(EXCLUDESUBORGIDSETKEY, excludeSubOrgIdSet);

		// 用户直接授权的组织信息
		Map<Object, DynamicObject> orgMapInfoFromUserPerm = BusinessDataServiceHelper.loadFromCache("perm_userperm",
				"org,includesuborg",
				new QFilter[] { new QFilter("user", "=", userId), new QFilter("dimtype", "=", "DIM_ORG") });
		// 用户的角色权限组织信息
		Map<Object, DynamicObject> orgMapInfoFromUserRole = BusinessDataServiceHelper.loadFromCache("perm_userrole",
				"org,includesuborg",
				new QFilter[] { new QFilter("user", "=", userId)});
				
		// Direct grants and role grants are merged. An org flagged both ways can sit in both sets
		// until the final removeAll.
		if (orgMapInfoFromUserPerm != null && orgMapInfoFromUserPerm.size() > 0) {
			for (DynamicObject queryResult : orgMapInfoFromUserPerm.values()) {
				DynamicObject orgObj = queryResult.getDynamicObject("org");
				if (orgObj == null){
					continue;					
				}
				boolean includeSubOrg = queryResult.getBoolean("includesuborg");
				if (includeSubOrg) {
					includeSubOrgIdSet.add(orgObj.getLong("id"));
				} else {
					excludeSubOrgIdSet.add(orgObj.getLong("id"));
				}
			}
		}

		if (orgMapInfoFromUserRole != null && orgMapInfoFromUserRole.size() > 0) {
			for (DynamicObject queryResult : orgMapInfoFromUserRole.values()) {
				DynamicObject orgObj = queryResult.getDynamicObject("org");
				if (orgObj == null) {
					continue;
				}
				boolean includeSubOrg = queryResult.getBoolean("includesuborg");
				if (includeSubOrg) {
					includeSubOrgIdSet.add(orgObj.getLong("id"));
				} else {
					excludeSubOrgIdSet.add(orgObj.getLong("id"));
				}
			}
		}
		// 只保留已启用的组织
		Map<Object, DynamicObject> includeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",new QFilter[]{new QFilter("id", "in", includeSubOrgIdSet), new QFilter("enable", "=", "1")});
		// The set is rebuilt from the enabled bos_org rows. Ids that are disabled or not found are
		// dropped, and an empty query result leaves the set empty.
		includeSubOrgIdSet.clear();		
		if (includeSubMap != null && includeSubMap.size()>0) {
			Set<Object> includeSubSet = includeSubMap.keySet();
    		for (Object obj : includeSubSet) {
    			// The map keys are the primary keys of bos_org, read here as Long.
    			includeSubOrgIdSet.add((Long)obj); 
			}
		}
		Map<Object, DynamicObject> excludeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",new QFilter[]{new QFilter("id", "in", excludeSubOrgIdSet), new QFilter("enable", "=", "1")});
		excludeSubOrgIdSet.clear();		
		if (excludeSubMap != null && excludeSubMap.size()>0) {
			Set<Object> excludeSubSet = excludeSubMap.keySet();
    		for (Object obj : excludeSubSet) {
    			excludeSubOrgIdSet.add((Long)obj); 
			}
		}
		// 已在包含下级集合中的组织不再放入不包含下级集合
		excludeSubOrgIdSet.removeAll(includeSubOrgIdSet);

		return result;
	}
	
	/**
	 * 查询用户分配的多维度权限对象信息(包括该维度本身)
     *
	 * @param userId 用户id
	 * @param dimType 维度类型
	 * @return 返回有两个key <br>
	 * includeSubOrgIdSetKey对应的值为权限对象包括下级权限对象集合 <br>
	 * excludeSubOrgIdSetKey 对应的值为权限对象不包括下级权限对象集合
	 */
	public static Map<String, Set<Long>> getUserDimObjIdSetMap(long userId,String dimType) {
		Map<String, Set<Long>> result = new HashMap<>();
		Set<Long> includeSubDimObjIdSet = new HashSet<>();
		Set<Long> excludeSubDimObjIdSet = new HashSet<>();
		result.put(INCLUDESUBORGIDSETKEY, includeSubDimObjIdSet);
		result.put(EXCLUDESUBORGIDSETKEY, excludeSubDimObjIdSet);

        // 用户直接授权的维度对象信息
        Map<Object, DynamicObject> dimObjMapInfoFromUserPerm = BusinessDataServiceHelper.loadFromCache("perm_userperm",
                "org,includesuborg",
                new QFilter[] { new QFilter("user", "=", userId), new QFilter("dimtype", "=", dimType) });
        // 用户的角色权限维度对象信息
        Map<Object, DynamicObject> orgMapInfoFromUserRole = BusinessDataServiceHelper.loadFromCache("perm_userrole",
                "org,includesuborg",
                new QFilter[] { new QFilter("user", "=", userId), new QFilter("dimtype", "=", dimType)});
		
		// 获取多维度权限数据
		if (dimObjMapInfoFromUserPerm != null && dimObjMapInfoFromUserPerm.size() > 0) {
			for (DynamicObject queryResult : dimObjMapInfoFromUserPerm.values()) {
				// Rows without an object id are skipped rather than added as null.
				Long dimObjId = queryResult.getLong("org_id");
				if (dimObjId == null){
					continue;
				}
				boolean includeSubDimObj = queryResult.getBoolean("includesuborg");
				if (includeSubDimObj) {
					includeSubDimObjIdSet.add(dimObjId);
				} else {
					excludeSubDimObjIdSet.add(dimObjId);
				}
			}
		}
		
		if (orgMapInfoFromUserRole != null && orgMapInfoFromUserRole.size() > 0) {
			for (DynamicObject queryResult : orgMapInfoFromUserRole.values()) {
				Long dimObjId = queryResult.getLong("org_id");
				if (dimObjId == null) {
					continue;
				}
				boolean includeSubDimObj = queryResult.getBoolean("includesuborg");
				if (includeSubDimObj) {
					includeSubDimObjIdSet.add(dimObjId);
				} else {
					excludeSubDimObjIdSet.add(dimObjId);
				}
			}
		}
		
		// 组织维度时只保留已启用的组织
		if (dimType.equals("DIM_ORG") || dimType.equals("bos_org")) {
		    Map<Object, DynamicObject> includeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",new QFilter[]{new QFilter("id", "in", includeSubDimObjIdSet), new QFilter("enable", "=", "1")});
		    includeSubDimObjIdSet.clear();
		    if (includeSubMap != null && includeSubMap.size()>0) {
		        Set<Object> includeSubSet = includeSubMap.keySet();
		        for (Object obj : includeSubSet) {
		            includeSubDimObjIdSet.add((Long)obj); 
		        }
		    }
		    Map<Object, DynamicObject> excludeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",new QFilter[]{new QFilter("id", "in", excludeSubDimObjIdSet), new QFilter("enable", "=", "1")});
		    excludeSubDimObjIdSet.clear(); 
		    if (excludeSubMap != null && excludeSubMap.size()>0) {
		        Set<Object> excludeSubSet = excludeSubMap.keySet();
		        for (Object obj : excludeSubSet) {
		            excludeSubDimObjIdSet.add((Long)obj); 
		        }
		    }
		}
        // 已在包含下级集合中的对象不再放入不包含下级集合
        excludeSubDimObjIdSet.removeAll(includeSubDimObjIdSet);
		return result;
	}

	/**
	 * 单业务身份下判断用户对某个维度对象ID是否有使用权限
	 * @param userId 		用户ID
	 * @param dimObjId     	维度对象ID
	 * @param appId  		功能点所属的应用ID
	 * @param entityNum		功能点对应的业务实体ID
	 * @param permItemId  	功能点ID
	 * @return 1有权限，0无权限
	 */
	@SuppressWarnings("unchecked")
	public static int checkBySingleBizRole(long userId, long dimObjId, String appId, String entityNum,String permItemId) {
		//获取该用户选中的业务身份
		String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
		// A user with no selected business role is denied at once.
		if(bizRoleId.equals(""))
			return 0; 
		// 鉴权功能点的维度对象字段
		String dimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
		// Entities without a permission dimension field skip the org ownership check and go
		// straight to the permission queries.
		if (dimObjFieldKey != null) {
			//如果选中的业务身份不拥有传进的组织,直接拒绝
			if (dimObjId != 0) {
				StringBuilder sql = new StringBuilder();
				sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ")
				.append("where a.fid= ? ");
				Object[] filters = {Long.parseLong(bizRoleId)};
				Map<Long,String> orgMap = DB.query(DBRoute.permission, sql.toString(), filters, rs -> {
					Map<Long,String> ids = new HashMap<>(16);
					while (rs.next()) {
						Long id = rs.getLong(1);
						String isIncludeSubOrg = rs.getString(2);
						ids.put(id, isIncludeSubOrg);
					}
					return ids;
				});
				List<Long> orgList = new ArrayList<Long>(10);
				List<Long> orgIncludeSub = new ArrayList<Long>(10);
				for(Map.Entry<Long,String>org :orgMap.entrySet()) {
					// Every assigned org goes into orgList. Only those flagged "1" can also grant
					// access to their subordinates.
					if(org.getValue().equals("1")) 
						orgIncludeSub.add(org.getKey());	
					orgList.add(org.getKey());
				}
				boolean isExist = false;
				//如果业务身份不直接拥有该组织,再判断其包含下级的组织中是否有该组织的上级
				if(!orgList.contains(dimObjId)) {
					String orgViewType = new PermissionServiceImpl().queryViewSchemeCfg(appId, entityNum).toString();
					List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(orgViewType, dimObjId);
					for (Long orgIncludeSubId : orgIncludeSub) {
						if (superiorOrgs.contains(orgIncludeSubId)) {
							isExist = true;
							break;
						}
					}
				}else
					isExist = true;
				if(!isExist) 
					return 0;
			}
		}
		
		StringBuilder sql = new StringBuilder();
		sql.append("select a.fid from t_perm_bizroledisperm a ").append("where a.fid = ? ")
		.append("and a.fbizappid = ? ").append("and a.fentitytypeid = ? ")
		.append("and a.fpermitemid = ? ");
		// The same four parameters are bound, in this order, to all three queries below. Each
		// query must keep the placeholders in matching order.
		Object[] filters = { StringUtils.isEmpty(bizRoleId)? 0L:Long.parseLong(bizRoleId), appId, entityNum, permItemId };

		// The result is true as soon as one row exists; no column is read.
		boolean isDisPerm = DB.query(DBRoute.permission,sql.toString(),filters,ResultSet::next);
		//禁用权限优先，直接返回
		if(isDisPerm) 
			return 0;
		sql.setLength(0);
		
		sql.append("select a.fid from t_perm_bizroleperm a ").append("where a.fid =? ")
		.append("and a.fbizappid = ? ").append("and a.fentitytypeid = ? ")
		.append("and a.fpermitemid = ? ");
		boolean isPerm = DB.query(DBRoute.permission,sql.toString(),filters,ResultSet::next);
		if(isPerm)
			return 1;
		sql.setLength(0);
		// Common roles attached to the business role count only when the role is enabled.
		sql.append("select a.froleid from t_perm_bizrolecomrole a ").append("join t_perm_role b on a.froleid=b.fid ")
				.append("join t_perm_rolepermdetial d on b.fid=d.froleid ").append("where a.fid =? ")
				.append("and b.fenable = '1' ").append("and d.fbizappid = ? ").append("and d.fentitytypeid = ? ")
				.append("and d.fpermitemid = ? ");

		isPerm = DB.query(DBRoute.permission,sql.toString(),filters,ResultSet::next);
		if(isPerm)
			return 1;
		return 0;
	}

	/**
	 * 判断用户对某个维度对象ID是否有使用权限
	 * @param userId 		用户ID
	 * @param orgViewType 	组织方案ID，传空时按业务实体获取
	 * @param dimType 		维度类型，传空时按业务实体获取
	 * @param dimObjId     	维度对象ID
	 * @param appId  		功能点所属的应用ID
	 * @param entityNum		功能点对应的业务实体ID
	 * @param permItemId  	功能点ID
	 * @return 判定的结果：1有权限；0无权限
	 */
	public static int check(long userId, String orgViewType, String dimType, long dimObjId,
			String appId, String entityNum, String permItemId) {
		int rstVal = 0;
		boolean isSuperUser = SuperUserCache.isSuperUser(userId);
		if (isSuperUser)
			return 1;
		
		// In single business role mode the whole decision is delegated. The dimType and
		// orgViewType defaults below are never applied.
		boolean enableSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
		if(enableSingleBizRole)
			return checkBySingleBizRole(userId, dimObjId, appId, entityNum, permItemId);
		
		if (StringUtils.isEmpty(dimType))
			dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
		if (StringUtils.isEmpty(orgViewType))
			orgViewType = PermCommonUtil.getPermOrgFuncId(entityNum);
		// 未指定维度对象时，判断用户是否在某个维度对象上有该权限
		if (dimObjId == 0 && !"DIM_NULL".equals(dimType)) {
			// 查询对应当前组织方案下有权限的维度对象集合，再进行判定
			rstVal = hasPermDimObjAppointPerm(userId, orgViewType, dimType, appId, entityNum, permItemId);
		} else {
		    // 仅判断用户是否拥有对应应用模式和功能模式权限
			if ("DIM_NULL".equals(dimType)) {
                // 禁用权限
                int disRst = UserDirectFunPermService.cacheCheckDisPermWithOutOrg(userId, appId, entityNum, permItemId);
                // The disable checks run before any grant check. A disable from the user or from a
                // business role therefore returns 0 even if a grant also exists.
                if (disRst == 1) {
                    return 0;
                }
                disRst = BizRoleFunPermService.cacheCheckDisPermWithOutOrg(userId, appId, entityNum, permItemId);
                if (disRst == 1) {
                    return 0;
                }
                // 用户直接授权
				int rst = UserDirectFunPermService.cacheCheckPermissionWithOutOrg(userId, appId, entityNum, permItemId);
				if (rst == 1) {
					return 1;
				}
				// 普通角色
				rst = CommRoleFunPermService.cacheCheckPermissionWithOutOrg(userId, appId, entityNum, permItemId);
				if (rst == 1) {
					return 1;
				}
                // 业务身份
                rst = BizRoleFunPermService.cacheCheckPermissionWithOutOrg(userId, appId, entityNum, permItemId);
                if (rst == 1) {
                    return 1;
                }
			} else if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
                // 禁用权限
                int disRst = UserDirectFunPermService.cacheCheckDisPermWithOrg(userId, dimObjId, orgViewType, appId, entityNum, permItemId);
                if (disRst == 1) {
                    return 0;
                }
                disRst = BizRoleFunPermService.cacheCheckDisPermWithOrg(userId, dimObjId, orgViewType, appId, entityNum, permItemId);
                if (disRst == 1) {
                    return 0;
                }
				// 先判断用户是否直接授权
				int rst = UserDirectFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewType, appId, entityNum, permItemId);
				if (rst == 1) {
					//用户直接授权，返回
					return 1;
				}
				// 使用当前组织方案来判断
				// 普通角色
				rst = CommRoleFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewType, appId, entityNum, permItemId);
				if (rst == 1) {
					//角色授权，返回
					return 1;					
				} 
                // 业务身份
                rst = BizRoleFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewType, appId, entityNum, permItemId);
                if (rst == 1) {
                    return 1;                 
                } 
			} else {
                // 禁用权限
                int disRst = UserDirectFunPermService.cacheCheckDisPermWithDim(userId, dimObjId, dimType, appId, entityNum, permItemId);
                if (disRst == 1) {
                    return 0;
                }
                disRst = BizRoleFunPermService.cacheCheckDisPermWithDim(userId, dimObjId, dimType, appId, entityNum, permItemId);
                if (disRst == 1) {
                    return 0;
                }
                // 用户直接授权
				int rst = UserDirectFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimType, appId, entityNum, permItemId); 
				if (rst == 1) {
					return 1;
				}
				// 普通角色
				rst = CommRoleFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimType, appId, entityNum, permItemId);
				if (rst == 1) {
					return 1;
				}
                // 业务身份
                rst = BizRoleFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimType, appId, entityNum, permItemId);
                if (rst == 1) {
                    return 1;
                }
			}
		}
		// This stays 0 when a branch for a specific object finds no grant. Only the dimObjId == 0
		// path assigns it.
		return rstVal;
	}

	private static int hasPermDimObjAppointPerm(long userId, String orgViewType, String dimType, String appId, String entityNum, String permItemId) {
		//分别汇总白名单和黑名单(值为"1"的对象展开其下级)，比较后判断是否还有未被禁用的有权对象
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
		// Index 0 is the dimension type for direct user grants. Index 1 is the type passed to
		// every other lookup in this method.
		String userDirectType = suitableDimType[0];
		String otherType = suitableDimType[1];
		// 保存白名单结果
		Map<Long, String> hasPermOrgs = new HashMap<>(16);
		Map<Long, String> directHasPermOrgs = DirectAuthorizeHelper.cacheGetHasPermDimObj(userId, userDirectType, appId, entityNum, permItemId);
		hasPermOrgs.putAll(directHasPermOrgs);
		//通用角色
		Map<Long, String> commonRoleHasPermOrgs = CommRoleFunPermService.cacheGetHasPermDimObj(userId, otherType, appId, entityNum, permItemId);
		for (Map.Entry<Long, String> commonRoleEntry : commonRoleHasPermOrgs.entrySet()) {
			Long key = commonRoleEntry.getKey();
			String newValue = commonRoleEntry.getValue();
			String oldValue = hasPermOrgs.get(key);
			if (StringUtils.isEmpty(oldValue)) {
				hasPermOrgs.put(key, newValue);
				continue;
			}
			// When the same object is granted from several sources, "1" (expand to subordinates)
			// wins over "0", so the wider grant is kept. For example, direct "0" plus role "1" for
			// object 7 stores "1".
			if ("0".equals(oldValue) && "1".equals(newValue)) {
				hasPermOrgs.put(key, newValue);
				continue;
			}
		}
        //业务身份角色
        Map<Long, String> bizRoleHasPermOrgs = BizRoleFunPermService.cacheGetHasPermDimObj(userId, otherType, appId, entityNum, permItemId);
        for (Map.Entry<Long, String> bizRoleEntry : bizRoleHasPermOrgs.entrySet()) {
            Long key = bizRoleEntry.getKey();
            String newValue = bizRoleEntry.getValue();
            String oldValue = hasPermOrgs.get(key);
            if (StringUtils.isEmpty(oldValue)) {
                hasPermOrgs.put(key, newValue);
                continue;
            }
            if ("0".equals(oldValue) && "1".equals(newValue)) {
                hasPermOrgs.put(key, newValue);
                continue;
            }
        }
		List<Long> orgIds = new ArrayList<>(1);
		List<Long> allSubordinateOrgs = new ArrayList<>(10);
		Set<Long> hasPermOrgsResult = new HashSet<>(16);
		// Objects flagged "1" are expanded through the org view scheme. Objects flagged "0" count
		// only for themselves.
		for (Map.Entry<Long, String> hasPermEntry : hasPermOrgs.entrySet()) {
			Long key = hasPermEntry.getKey();
			String value = hasPermEntry.getValue();
			if ("1".equals(value)) {
				orgIds.add(key);
			} else {
				hasPermOrgsResult.add(key);
			}
		}
		if (!CollectionUtils.isEmpty(orgIds)) {
			allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, orgIds, true, true);
		}
		hasPermOrgsResult.addAll(allSubordinateOrgs);
		//保存黑名单结果
		Map<Long, String> disPermOrgs = new HashMap<>(16);
		Map<Long, String> userDisPermOrgs = UserDirectFunPermService.cacheGetDisPermDimObj(userId, otherType, appId, entityNum, permItemId);
		disPermOrgs.putAll(userDisPermOrgs);
        //业务身份
        Map<Long, String> bizRoledisPermOrgs = BizRoleFunPermService.cacheGetDisPermDimObj(userId, otherType, appId, entityNum, permItemId);
        for (Map.Entry<Long, String> bizRoledisEntry : bizRoledisPermOrgs.entrySet()) {
            Long key = bizRoledisEntry.getKey();
            String newValue = bizRoledisEntry.getValue();
            String oldValue = disPermOrgs.get(key);
            if (StringUtils.isEmpty(oldValue)) {
                disPermOrgs.put(key, newValue);
                continue;
            }
            if ("0".equals(oldValue) && "1".equals(newValue)) {
                disPermOrgs.put(key, newValue);
                continue;
            }
        }		
        // Both lists are reused for the blacklist and must be emptied first. Otherwise whitelist
        // ids and their subordinates would be counted as disabled.
        orgIds.clear();
        allSubordinateOrgs.clear();
		Set<Long> disPermOrgsResult = new HashSet<>(16);
		for(Map.Entry<Long, String> disPermEntry : disPermOrgs.entrySet()){			
			Long key = disPermEntry.getKey();
			String value = disPermEntry.getValue();
			if ("1".equals(value)) {
				orgIds.add(key);
			} else {
				disPermOrgsResult.add(key);
			}
		}
		if (!CollectionUtils.isEmpty(orgIds)) {
			allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, orgIds, true, true);
		}
		disPermOrgsResult.addAll(allSubordinateOrgs);
		// A count comparison alone is enough here: if more objects are granted than disabled, at
		// least one granted object cannot be in the disabled set, so access exists. For example, 5
		// granted and 3 disabled gives 1.
		if (hasPermOrgsResult.size() > disPermOrgsResult.size()) {
			return 1;
		} else if (hasPermOrgsResult.containsAll(disPermOrgsResult) || disPermOrgsResult.containsAll(hasPermOrgsResult)) {
			return 0;
		} else {
			return 1;
		}
	}
}
