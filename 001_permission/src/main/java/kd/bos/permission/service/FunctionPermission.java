/*
 * Static helpers that answer function-permission questions from the permission and metadata
 * databases. They tell which organisations or dimension objects a user may act on, whether a user
 * holds a permission item on one object, and which users can reach an app. They also build a
 * cloud, app and entity JSON tree of what a user may open. When an object is given, check consults
 * forbids before grants, so a matching forbid wins. The tree is built by passes sharing five maps:
 * grant passes add entities, forbid passes remove them afterwards, and generateJsonStr serialises
 * the rest, behind a per-key distributed lock and cache.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.BizRoleFunPermService;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.CommRoleFunPermService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.UserDirectFunPermService;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.model.FuncPermItem;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class FunctionPermission {
	private static Log log = LogFactory.getLog(FunctionPermission.class);
    /**
     * Fixed pool with one worker shared by every caller, so role lookups submitted by concurrent
     * requests run one after another.
     */
    public static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_FunctionPermission", 1);
    /**
     * Keys of the two-set maps returned by getUserOrgIdSetMap and getUserDimObjIdSetMap; the same
     * keys are used for organisations and for any other dimension object.
     */
    private static final String INCLUDESUBORGIDSETKEY = "includeSubOrgIdSetKey";
	private static final String EXCLUDESUBORGIDSETKEY = "excludeSubOrgIdSetKey";
	/**
	 * Locale used when the request language name is empty; it is bound into every localized name
	 * join.
	 */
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
			// Reached by super users and by users whom isAdminUser accepts for the argument "10";
			// they get every org id and the permission item is never consulted.
			permOrgs = PermCommonUtil.getAllOrgIds();
			return permOrgs;
		}
		//查找有权限的组织
		HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, appId, entityNum, permItemId);
		// hasAllOrgPerm means the grant covers every organisation, so the full org list replaces
		// the result's own list.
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
		// The org service takes a list of parent ids, so the single id is wrapped in a one-element
		// list.
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(orgId);
		
		// The view scheme argument 15 and both flags are passed as fixed values; the returned list
		// is copied into a set so repeated ids collapse.
		orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(15), orgIds, false, true);
		Set<Long> subOrgIdSet = new HashSet<>();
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
		// Both sets are placed in the map before they are filled, so every later change to them,
		// including the clear and refill below, is what the caller receives.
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
				
		// Direct grants are read first; each row's includesuborg flag decides which set its org
		// goes to, and rows with no org object are skipped.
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

		// Role assignments feed the same two sets, so an org granted both ways still appears at
		// most once per set.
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
		// The query above holds only the enabled orgs, so the set is emptied and refilled from the
		// result's keys; a disabled or missing org drops out. Example: {5, 7} with org 7 disabled
		// becomes {5}.
		includeSubOrgIdSet.clear();		
		if (includeSubMap != null && includeSubMap.size()>0) {
			Set<Object> includeSubSet = includeSubMap.keySet();
    		for (Object obj : includeSubSet) {
    			includeSubOrgIdSet.add((Long)obj); 
			}
		}
		// The set without subordinates is filtered to enabled orgs in the same way.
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

		// Example: org 5 granted directly without subordinates and by a role with subordinates
		// ends in the include set only, because the removal above drops from the exclude set every
		// id the include set holds.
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

        // Direct grants and role assignments spell the org dimension differently.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        // 用户直接授权的维度对象信息
        Map<Object, DynamicObject> dimObjMapInfoFromUserPerm = BusinessDataServiceHelper.loadFromCache("perm_userperm",
                "org,includesuborg",
                new QFilter[] { new QFilter("user", "=", userId), new QFilter("dimtype", "=", suitableDimType[0]) });
        // 用户的角色权限维度对象信息
        Map<Object, DynamicObject> dimObjMapInfoFromUserRole = BusinessDataServiceHelper.loadFromCache("perm_userrole",
                "org,includesuborg",
                new QFilter[] { new QFilter("user", "=", userId), new QFilter("dimtype", "=", suitableDimType[1])});
		
		// 获取多维度权限数据
		if (dimObjMapInfoFromUserPerm != null && dimObjMapInfoFromUserPerm.size() > 0) {
			// Each row's includesuborg flag picks the target set, exactly as in
			// getUserOrgIdSetMap.
			for (DynamicObject queryResult : dimObjMapInfoFromUserPerm.values()) {
				// Rows without an object id (getLong gives 0 for an empty one) are skipped.
				Long dimObjId = queryResult.getLong("org_id");
				if (dimObjId == null || dimObjId == 0L){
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
		
		// Role rows are added the same way; an id already present in a set is not duplicated.
		if (dimObjMapInfoFromUserRole != null && dimObjMapInfoFromUserRole.size() > 0) {
			for (DynamicObject queryResult : dimObjMapInfoFromUserRole.values()) {
				Long dimObjId = queryResult.getLong("org_id");
				if (dimObjId == null || dimObjId == 0L) {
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
		    // Only the org dimension is checked against bos_org for enabled rows; for any other
		    // dimension type the collected ids are returned unfiltered.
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
		// The removal above runs for every dimension type, so an id granted with subordinates
		// never also appears among those granted without.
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
		// In this mode only the selected business role is consulted, never the user's other
		// grants, so a user with no selected role (empty id) gets 0 at once.
		if(bizRoleId.equals(""))
			return 0; 
		// 鉴权功能点的维度对象字段
		String dimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
		// The org test runs only when the entity has a field to check permissions on and a
		// concrete object id is given; with dimObjId 0 or no field the method goes straight to the
		// grant tables.
		if (dimObjFieldKey != null) {
			//如果选中的业务身份不拥有传进的组织,直接拒绝
			if (dimObjId != 0) {
				// Loads every org of the selected role with its include-subordinates flag, keyed
				// by org id.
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
				// Every org goes to orgList; orgs flagged "1" also go to orgIncludeSub, because
				// only they can cover a descendant of the requested object.
				for(Map.Entry<Long,String>org :orgMap.entrySet()) {
					if(org.getValue().equals("1")) 
						orgIncludeSub.add(org.getKey());	
					orgList.add(org.getKey());
				}
				boolean isExist = false;
				//如果业务身份不直接拥有该组织,再判断其包含下级的组织中是否有该组织的上级
				if(!orgList.contains(dimObjId)) {
					// Superiors of dimObjId are resolved under the view scheme configured for the
					// app and entity. Example: role orgs {100:"1", 200:"0"} and object 300 whose
					// superiors include 100, so isExist becomes true; if only 200 were an ancestor
					// the result would be 0, since 200 does not include subordinates.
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
		
		// The same four parameters (role id, app, entity, item) feed all three queries below, so
		// each query must keep its placeholders in that order.
		StringBuilder sql = new StringBuilder();
		sql.append("select a.fid from t_perm_bizroledisperm a ").append("where a.fid = ? ")
		.append("and a.fbizappid = ? ").append("and a.fentitytypeid = ? ")
		.append("and a.fpermitemid = ? ");
		Object[] filters = { StringUtils.isEmpty(bizRoleId)? 0L:Long.parseLong(bizRoleId), appId, entityNum, permItemId };

		// ResultSet::next turns each query into an existence test that is true when at least one
		// row matches; a forbid row therefore returns 0 before any grant is looked at.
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
		// Last come the role's common roles: a grant counts only when the common role is enabled
		// and its detail row lists the same app, entity and item.
		sql.append("select a.froleid from t_perm_bizrolecomrole a ").append("join t_perm_role b on a.froleid=b.fid ")
				.append("join t_perm_rolepermdetial d on b.fid=d.froleid ").append("where a.fid =? ")
				.append("and b.fenable = '1' ").append("and d.fbizappid = ? ").append("and d.fentitytypeid = ? ")
				.append("and d.fpermitemid = ? ");

		isPerm = DB.query(DBRoute.permission,sql.toString(),filters,ResultSet::next);
		if(isPerm)
			return 1;
		// No grant at any level gives 0.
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
		// Only the branch for an unspecified object assigns rstVal; every other branch either
		// returns 1 from inside or falls through to this initial 0.
		int rstVal = 0;
		boolean isSuperUser = SuperUserCache.isSuperUser(userId);
		if (isSuperUser)
			return 1;
		
		// In single business role mode the selected role decides alone; dimType and orgViewType
		// are not used on that path.
		boolean enableSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
		if(enableSingleBizRole)
			return checkBySingleBizRole(userId, dimObjId, appId, entityNum, permItemId);
		
		// Empty dimType or orgViewType are derived from the entity number, so callers may pass
		// null, as the six-argument overload does for the view scheme.
		if (StringUtils.isEmpty(dimType))
			dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
		// Past this point dimObjId 0 with a real dimension asks whether the user holds the item on
		// any object, answered by hasPermDimObjAppointPerm; a non-zero id asks about that one
		// object, and DIM_NULL asks about the item alone.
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
                // In all three branches the two forbid checks run before the three grant checks,
                // so a forbid from a direct grant or a business role returns 0 even when a common
                // role would allow; common roles have no forbid check here.
                if (disRst == 1) {
                    return 0;
                }
                disRst = BizRoleFunPermService.cacheCheckDisPermWithOutOrg(userId, appId, entityNum, permItemId);
                if (disRst == 1) {
                    return 0;
                }
                // 用户直接授权
				int rst = UserDirectFunPermService.cacheCheckPermissionWithOutOrg(userId, appId, entityNum, permItemId);
				// Grants are tried in a fixed order, direct grant, then common role, then business
				// role, and the first 1 ends the search.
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
                // For organisations the view scheme is passed so the cached services can resolve
                // the org tree; the direct forbid is checked before the business-role forbid.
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
                // Any other dimension type uses the WithDim variants, keyed by dimType instead of
                // a view scheme.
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
		return rstVal;
	}

	/**
	 * Decides whether the user holds the item on at least one dimension object that is not
	 * forbidden, by building a granted set and a forbidden set and comparing them; returns 1 or 0
	 * like check.
	 */
	private static int hasPermDimObjAppointPerm(long userId, String orgViewType, String dimType, String appId, String entityNum, String permItemId) {
		//分别汇总白名单和黑名单(值为"1"的对象展开其下级)，比较后判断是否还有未被禁用的有权对象
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
		// Index 0 is the spelling used for direct grants and index 1 the one used for roles, in
		// the same order getUserDimObjIdSetMap reads them.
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
			// When an object comes from both sources, "1" replaces "0", so the
			// subordinate-expanding entry survives; a later "0" never overwrites an earlier "1".
			// Example: direct {10:"0"} and common role {10:"1", 11:"0"} merge to {10:"1", 11:"0"}.
			if (StringUtils.isEmpty(oldValue)) {
				hasPermOrgs.put(key, newValue);
				continue;
			}
			if ("0".equals(oldValue) && "1".equals(newValue)) {
				hasPermOrgs.put(key, newValue);
				continue;
			}
		}
        //业务身份角色
        Map<Long, String> bizRoleHasPermOrgs = BizRoleFunPermService.cacheGetHasPermDimObj(userId, otherType, appId, entityNum, permItemId);
        // Business-role grants merge into the same map by the same rule.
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
		// Entries flagged "1" are collected for one subordinate lookup in the org view scheme;
		// entries flagged "0" count only themselves.
		for (Map.Entry<Long, String> hasPermEntry : hasPermOrgs.entrySet()) {
			Long key = hasPermEntry.getKey();
			String value = hasPermEntry.getValue();
			if ("1".equals(value)) {
				orgIds.add(key);
			} else {
				hasPermOrgsResult.add(key);
			}
		}
		// The subordinate lookup is skipped when nothing is flagged "1", leaving the empty list
		// created above.
		if (!CollectionUtils.isEmpty(orgIds)) {
			allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, orgIds, true, true);
		}
		hasPermOrgsResult.addAll(allSubordinateOrgs);
		//保存黑名单结果
		Map<Long, String> disPermOrgs = new HashMap<>(16);
		// Forbidden objects come from direct forbids and business-role forbids, merged with the
		// same "1" over "0" rule and expanded the same way.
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
        // orgIds and allSubordinateOrgs are reused for the forbidden side and are cleared so
        // granted ids do not leak into it.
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
		// A granted set larger than the forbidden set must hold an object outside it, so 1;
		// otherwise 0 when one set contains the other, else 1. Examples: granted {1,2,3},
		// forbidden {1} gives 1; granted {1}, forbidden {1,2} gives 0; granted {1,2}, forbidden
		// {2,3} gives 1; both empty gives 0.
		if (hasPermOrgsResult.size() > disPermOrgsResult.size()) {
			return 1;
		} else if (hasPermOrgsResult.containsAll(disPermOrgsResult) || disPermOrgsResult.containsAll(hasPermOrgsResult)) {
			return 0;
		} else {
			return 1;
		}
	}

    /**
     * Convenience overload that passes a null view scheme, which check then derives from the
     * entity number.
     */
    public static int check(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId) {
        return FunctionPermission.check(userId, null, dimType, dimObjId, appId, entityNum, permItemId);
    }


    /**
     * Maps each runtime app id to its name in the given locale; with an empty filter string every
     * runtime app is read.
     */
    private static Map<String/*应用标识*/, String/*应用名称*/> getAllAppInfo(String localeId, String appIdQuerySetStr) {
        Map<String, String> result = new HashMap<>();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT t1.fid appid, t1.fappid appnum, t2.FNAME appname ");
        sql.append("FROM t_meta_appruntime t1 ");
        // The locale is added to params first because its placeholder precedes any IN placeholders
        // in the SQL.
        sql.append("INNER JOIN t_meta_appruntime_l t2 ON (t1.fappid = t2.fappid and flocaleid = ?) ");
        List<Object> params = new ArrayList<>();
        params.add(localeId);

        // appIdQuerySetStr holds ids joined by "','", so "a','b" becomes in (?,?) with a and b
        // bound as parameters.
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
     * Maps entity number to its localized name, optionally limited by model types and apps; both
     * filters arrive as strings joined by "','".
     */
    private static Map<String/*实体编码（即原单据标识）*/, String/*实体名称*/> getAllEntityInfo(String localeId, String modelTypeSetStr, String appIdQuerySetStr) {
        Map<String, String> result = new HashMap<>();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT t1.fid entitynum, t1.fdentityid entityid, t2.fname entityname");
        sql.append(" FROM t_meta_mainentityinfo t1 ");
        sql.append(" inner join t_meta_mainentityinfo_l t2 on (t1.fid = t2.fid and t2.flocaleid = ?) ");
        // WHERE 1=1 lets each optional filter below begin with AND whether or not the other one is
        // present.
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
     * Serialises the nested cloud, app and entity-number map into a JSON array: each cloud and app
     * node has id, name and children, and each entity node has id (the number), name and fid (the
     * entity id).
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
            // A cloud with an empty id is skipped together with all of its apps; its name may be
            // null when cloudMap has no entry.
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
                // App names fall back in turn: the name in appMap, then the metadata name (written
                // back to appMap so the next lookup is direct), then the literal appName_NotFound.
                String appNameFromMap = appMap.get(appId);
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
                    // Empty entity numbers are dropped; the entity name may be null when entityMap
                    // has no entry for it.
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

        // fastjson writes the list of JSONObject trees as a single JSON array string.
        return JSON.toJSONString(allList);
    }


    /**
     * Delegates with no relation maps, so fresh relation maps are created downstream and the three
     * name maps are filled.
     */
    @Deprecated
    public static String getSuperUserUsableEntitiesInfo(Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap) {
        return getSuperUserUsableEntitiesInfo(null, null, cloudMap, appMap, entityMap);
    }

    @Deprecated
    public static String getSuperUserUsableEntitiesInfo(Map<String/*云标识*/, Map<String/*应用标识*/, Set<String/*实体编码（即原单据标识）*/>>> allRelMap,
                                                        Map<String/*实体编码（即原单据标识）*/, String/*实体标识*/> entityNumIdMap,
                                                        Map<String/*云标识*/, String/*云名称*/> cloudMap,
                                                        Map<String/*应用标识*/, String/*应用名称*/> appMap,
                                                        Map<String/*实体编码（即原单据标识）*/, String/*实体名称*/> entityMap) {
        // Fixed model types joined with "','", the form appendInParams splits; no app filter is
        // applied.
        Set<String> modelTypeSet = Sets.newHashSet("BillFormModel", "BaseFormModel", "BalanceModel");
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
        // The locale name drives every localized join below, with zh_CN as the fallback when it is
        // empty.
        String langStr = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(langStr)) {
            langStr = DEFAULT_LANG;
        }
        // Null relation maps are replaced so callers may pass null; the entries then stay private
        // to this call apart from the JSON. cloudMap, appMap and entityMap are written to directly
        // and must not be null.
        if (entityNumIdMap == null) {
            entityNumIdMap = new HashMap<>();
        }

        if (allRelMap == null) {
            allRelMap = new HashMap<>();
        }

        // Prefix for the keys that name each query's data set.
        String algoKeyPrefix = FunctionPermission.class.getName() + ".getSuperUserUsableEntitiesInfo.";
        StringBuilder bizUnitRelFormSb = new StringBuilder();
        List<Object> bizUnitRelFormParams = new ArrayList<>();
        // Entity-app pairs come from two sources: forms registered under an app in
        // t_meta_bizunitrelform and entities linked to an app in t_perm_bizobjapp.
        bizUnitRelFormSb.append(" SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform ");
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            bizUnitRelFormSb.append(" where fbizappid in (");
            appendInParams(bizUnitRelFormSb, appIdQuerySetStr, bizUnitRelFormParams);
            bizUnitRelFormSb.append(") ");
        }

        StringBuilder bizObjAppSb = new StringBuilder();
        List<Object> bizObjAppParams = new ArrayList<>();
        bizObjAppSb.append(" SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp ");
        // This filter uses the original app ids in oriAppIdQuerySetStr, while the metadata queries
        // filter by appIdQuerySetStr.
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

        // Id, number and localized name of non-template entities of type 0, optionally limited by
        // model type and app.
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

        // Cloud and app names for apps whose deploy status is '2'; the locale is bound twice, once
        // per localized join.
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


        // Joins in order: t_perm_bizobjapp rows are mapped from entity number to entity id through
        // t_meta_entitydesign, unioned with the registered forms, joined to entity names on the
        // form id under the burf column names, then to cloud and app names. An entity reaches the
        // loop only if every join finds it.
        try (DataSet bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta, bizUnitRelFormSb.toString(), bizUnitRelFormParams.toArray());
             DataSet bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission, bizObjAppSb.toString(), bizObjAppParams.toArray());
             DataSet entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta, entityDesignSb.toString(), entityDesignParams.toArray());
             DataSet bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish();
             DataSet appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
             DataSet entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, entSb.toString(), entParams.toArray());
             DataSet appEntInfoDS = appEntDS.join(entDS).on("burf_formid", "entd_id").select(new String[]{"burf_appid"}, new String[]{"entd_id", "entd_num", "entdl_name"}).finish();
             DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, cloudAppSb.toString(), cloudAppParams.toArray());
             DataSet finalDS = appEntInfoDS.join(cloudAppDS).on("burf_appid", "app_id").select(new String[]{"entd_num", "entd_id", "entdl_name"}, new String[]{"cloud_id", "cloud_name", "app_id", "app_name"}).finish();
        ) {
            // 获取扩展应用标识和源应用标识的映射关系
            Map<String/*扩展应用标识*/, String/*源应用标识*/> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(appIdQuerySet);


            // Each row records names and ids in the shared maps; the entity is filed under the
            // original app id from extAppAndOrgnlAppRel rather than the row's app id.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String cloudId = row.getString("cloud_id");
                String cloudName = row.getString("cloud_name");
                String appId = row.getString("app_id");
                String appName = row.getString("app_name");
                String entityId = row.getString("entd_id");
                String entityNum = row.getString("entd_num");
                String entityName = row.getString("entdl_name");
                cloudMap.put(cloudId, cloudName);
                // An app without a name yet takes the metadata name when one is found, else the
                // row's name, and is written back so later rows skip the lookup.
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

                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(orgnlAppId, k -> new HashSet<>()).add(entityNum);
            }

            // The tree includes whatever allRelMap held on entry, so entries added by an admin
            // pass before this call stay in the result.
            return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
        }

    }

    /**
     * Turns values joined by "','" into placeholders without parentheses, for callers that write
     * the parentheses. Example: "a','b" appends "?,?" and adds a and b; limit -1 keeps empty
     * pieces, so "a','" yields two placeholders, the second bound to an empty string. Pieces are
     * bound exactly as split.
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
        // Returns "" when the metadata lookup throws and appId plus "_NameNotFound" when the app
        // or its name is missing. Callers replace a name only on a non-empty result, so the first
        // case keeps their own name while the second replaces it, e.g. app1 becomes
        // app1_NameNotFound.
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

    /**
     * Default request: the three model types and no cloud filter.
     */
    public static String getUsableEntitiesInfo(Long userId) {
        return getUsableEntitiesInfo(new GetUsableEntitiesInfoReq(userId, Sets.newHashSet("BillFormModel", "BaseFormModel", "BalanceModel"), null));
    }

    public static String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {
        DLock lock = null;
        // The request is serialised up front so the warning log can show it even when processing
        // fails.
        String reqStr = JSON.toJSONString(req);
        try {
            // 参数处理
            Long userId = req.getUserId();
            Set<String> modelTypeSet = req.getModelTypeSet();
            // Null sets become empty ones; sorting makes the cache key independent of set
            // iteration order.
            modelTypeSet = null == modelTypeSet ? new HashSet<>(1) : modelTypeSet;
            List<String> modelTypeList = modelTypeSet.stream().sorted().collect(Collectors.toList());
            Set<String> cloudIdSet = req.getCloudIdSet();
            cloudIdSet = null == cloudIdSet ? new HashSet<>(1) : cloudIdSet;
            List<String> cloudIdList = cloudIdSet.stream().sorted().collect(Collectors.toList());

            // 构造缓存key
            StringBuilder key = new StringBuilder();
            // Example: user 42, model types {BillFormModel, BaseFormModel}, no clouds and language
            // zh_CN give the key 42BaseFormModelBillFormModelzh_CN.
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
            // The lock is per key, so a second caller with the same key waits until the first has
            // filled the cache and then reads it instead of rebuilding; different keys proceed in
            // parallel.
            lock.lock();

            // 从缓存中获取数据，如果缓存中没有数据，就重新获取并保存到缓存中
            String cacheType = CacheMrg.getType4UsableEntities();
            String cachedStr = CacheMrg.getCache(cacheType, keyStr);
            // An empty cached string counts as a miss, so an empty result is rebuilt on every
            // call.
            if (StringUtils.isEmpty(cachedStr)) {
                String str = FunctionPermission.getUsableEntitiesInfoPrivate(req);
                CacheMrg.putCache(cacheType, keyStr, str);
                return str;
            }

            return cachedStr;
        } catch (Exception e) {
            // Any failure is logged with the request and answered with an empty JSON array, so
            // callers never see the exception.
            log.warn("FunctionPermission.getUsableEntitiesInfo error， reqStr：{}", reqStr, e);
            return JSON.toJSONString(new ArrayList<>(1));
        } finally {
            // Unlocks only when the lock object was created; the unlock runs on every path,
            // including the cached return.
            if (null != lock) {
                lock.unlock();
            }
        }
    }

	/*
	 * 用户功能权限组件类
	 */
	private static String getUsableEntitiesInfoPrivate(GetUsableEntitiesInfoReq req) {
		// Chooses the cache that holds admin information by whether the old admin model is
		// enabled; the same switch selects the admin branch below.
		String adminKey = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
		String localeId = RequestContext.get().getLang().name();
		if (StringUtils.isEmpty(localeId)) {
			localeId = DEFAULT_LANG;
		}
		Long userId = req.getUserId();
		Set<String> modelTypeSet = req.getModelTypeSet();
		// 单引号转义后拼入 SQL 的 IN 列表
		String modelTypeSetStr = (null == modelTypeSet || modelTypeSet.isEmpty()) ? "" : modelTypeSet.stream()
				.map(modelType -> modelType == null ? null : modelType.replace("'", "''"))
				.collect(Collectors.joining("','"));
		// 根据云ID构造应用
		Set<String> appIdQuerySet = new HashSet<>(8);
		// appIdQuerySet receives the app ids of the chosen clouds; oriAppIdQuerySet receives each
		// app's masterid when it is non-blank, else the app id itself. Example: app X with
		// masterid M adds X to the first set and M to the second.
		Set<String> oriAppIdQuerySet = new HashSet<>(8);

		Set<String> cloudIdSet = req.getCloudIdSet();
		// Without a cloud filter both sets stay empty and every later query runs without an app
		// filter.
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
					if (StringUtils.isEmpty(masterid) || StringUtils.isEmpty(masterid.trim())) {
						oriAppIdQuerySet.add(id);
					} else {
						oriAppIdQuerySet.add(masterid);
					}
				}
			}
		}
		// The sets are joined with "','" because appendInParams splits that form and the inline IN
		// lists below wrap it in quotes.
		String appIdQuerySetStr = (null == appIdQuerySet || appIdQuerySet.isEmpty()) ? "" : String.join("','", appIdQuerySet);
		String oriAppIdQuerySetStr = (null == oriAppIdQuerySet || oriAppIdQuerySet.isEmpty()) ? "" : String.join("','",
				oriAppIdQuerySet);

		// These five maps are shared by every pass below; each pass adds to or removes from them,
		// and generateJsonStr reads them at the end.
		Map<String, String> entityNumIdMap = new HashMap<>();
		Map<String, Map<String, Set<String>>> allRelMap = new HashMap<>();
		Map<String, String> cloudMap = new HashMap<>();
		// Names are prefetched for the locale so the passes need a metadata lookup only for apps
		// and entities missing here.
		Map<String, String> appMap = getAllAppInfo(localeId, appIdQuerySetStr);
		Map<String, String> entityMap = getAllEntityInfo(localeId, modelTypeSetStr, appIdQuerySetStr);
		String adminUsableEntitiesInfo = null;
		if (!PermCommonUtil.hasEnableOldAdmin()) {
			boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
			if (adminUser) {
				// The cached admin info is JSON with adminType and group (a set of admin group
				// ids); a missing entry or "{}" skips the admin pass.
				String adminInfoStr = CacheMrg.getCache(adminKey, String.valueOf(userId));
				if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equalsIgnoreCase(adminInfoStr)) {
					Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);

					String adminTypeStr = adminInfo.get("adminType");
					long adminType = Long.parseLong(adminTypeStr);
					Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
					// getAdminSys may return null, in which case getAdminFuncPermDS falls back to
					// its scheme-based queries.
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
			// Old admin model: the admin type comes from perm_admin and no group data set is
			// passed, so the entities come from getAdminFuncPermDS.
			if (admin != null) {
				Long adminType = admin.getLong("admintype.id");
				adminUsableEntitiesInfo = getAdminUsableEntitiesInfo(adminType, localeId, allRelMap, entityNumIdMap, cloudMap, appMap,
						entityMap, null, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
			}
		}

		// Super users return from here. If the admin pass produced a tree its relation maps are
		// passed on, so super-user entities are added to it; otherwise fresh relation maps are
		// used. The name maps are shared in both cases.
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
		// In single business role mode only the selected role's grants and forbids count;
		// otherwise every source of the user is read. The admin pass's return value matters only
		// to super users, but its entries stay in the shared maps and reach the final tree.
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
		// Control types for every entity that has function permissions defined; an entity with no
		// control type is ignored below.
		Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType(entNumSet);
		StringBuilder hasFuncPermEntsql = new StringBuilder();
		hasFuncPermEntsql.append("SELECT distinct fp.fentitytypeid entid ").append(" FROM t_perm_functionperm fp ");
		// hasPermItemEntityIds collects the entities whose control type controls function; the
		// open list built next leaves them out unless their app is flagged for all users.
		try (DataSet ds = DB.queryDataSet(algoKeyPrefix + "hasFuncPermEntsql", DBRoute.permission, hasFuncPermEntsql.toString())) {
			while (ds.hasNext()) {
				Row data = ds.next();
				String entid = data.getString("entid");
				PermissionControlType permissionControlType = permControlTypeMap.get(entid);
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
			// The joined strings are wrapped in quotes here, so "a','b" becomes IN('a','b'); a
			// quote inside a model type was doubled when modelTypeSetStr was built, which SQL
			// reads back as one quote.
			noFuncPermEntSql.append(" AND ent.FMODELTYPE IN('").append(modelTypeSetStr).append("') ");
		}
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			noFuncPermEntSql.append(" AND ent.fbizappid in ('").append(appIdQuerySetStr).append("') ");
		}
		noFuncPermEntSql.append(" AND ent.ftype = '0' ");
		// Only the locale is bound here; the IN lists above are inline.
		Object[] noFuncPermEntParams = { localeId };

		// 构造所有其他应用-无功能权限
		StringBuilder noFuncPermAppSql = new StringBuilder(
				"SELECT cloud.fid AS cloudId, cloud.fname AS cloudName, t1.fid AS appId, t3.fname AS appName, burf.fid AS burfId, t1.falluserapp ");
		// t_meta_appruntime 应用
		noFuncPermAppSql.append(" FROM t_meta_appruntime t1 ");
		// An app row matches on its own id or on its master id, so bizapp entries whose master is
		// this runtime app also yield rows.
		noFuncPermAppSql.append(" INNER JOIN t_meta_bizapp t2 ON (t1.fid = t2.fid or t1.fid = t2.fmasterid) ");
		noFuncPermAppSql.append(" INNER JOIN t_meta_bizapp_l t3 ON (t2.fid = t3.fid and t3.FLOCALEID = ?) ");
		// 实体-应用 中间表
		noFuncPermAppSql.append(" INNER JOIN t_meta_bizunitrelform burf ON t2.fid = burf.FBIZAPPID ");
		// 应用-云 应用属于云
		noFuncPermAppSql.append(" INNER JOIN t_meta_bizcloud_l cloud ON (cloud.FID = t2.FBIZCLOUDID AND cloud.FLOCALEID = ?) ");

		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			noFuncPermAppSql.append(" WHERE t1.fid in ('").append(appIdQuerySetStr).append("') ");
		}
		// The locale is bound twice, for the app-name and cloud-name joins.
		Object[] noFuncPermAppParams = { localeId, localeId };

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
				// Entities in an app whose falluserapp is "1" are always listed; elsewhere an
				// entity under function control is skipped, since only the grant passes may add
				// it. All other type-0 entities are added for every user reaching this point,
				// after the forbid passes have run.
				if (!Objects.equals(falluserapp, "1")) {
					if (hasPermItemEntityIds.contains(entityNum)) {
						continue;
					}
				}

				// Name handling matches getUsableEntInfoWrapResult: stored names win, otherwise
				// metadata names, otherwise the row's names.
				String appNameFromMap = appMap.get(appId);
				if (StringUtils.isEmpty(appNameFromMap)) {
					String appRuntimeName = getAppName(appId);
					if (StringUtils.isNotEmpty(appRuntimeName)) {
						appName = appRuntimeName;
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
				allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>()).add(
						entityNum);
			}
		}

		// The tree holds admin-pass entries, grants left after the forbids, and the open entities
		// added last.
		return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
	}

	@Deprecated
	public static String getAdminUsableEntitiesInfo(Long userId, Map<String, String> cloudMap, Map<String, String> appMap,
			Map<String, String> entityMap) {
		return null;
	}

    /**
     * Distinct entity ids that have at least one function permission row.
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
		// Unions the function rows of every admin group; a group with no rows of its own takes the
		// nearest ancestor's rows.
		DataSet adminFuncPermDS = null;
		for (Long adminGroupId : adminGroupIds) {
			DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup",
					"id,parent,level");
			long currentGroupId = adminGroupId;
			long parent = adminGroup.getLong("parent.id");
			long level = adminGroup.getLong("level");
			DataSet adminGroupSys = null;
			// Walks up while the level is above 1 and no rows were found; emptiness is tested on
			// copies so adminGroupSys stays unread for the union. Example: a level-3 group without
			// rows whose level-2 parent has rows uses the parent's rows; a group already at level
			// 1 is never queried.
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
			// One group left without rows makes the whole result null, even when other groups had
			// rows.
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

	/**
	 * Aliases fappid as fbizappid so the result has the column names the scheme-based queries in
	 * getAdminFuncPermDS return and getAdminUsableEntitiesInfo joins on.
	 */
	private static DataSet getEntityAdminGroupSys(Long adminGroupId) {
		String sql = " SELECT DISTINCT fappid fbizappid, fentitynum FROM t_perm_admingroupfunperm "
				+ "WHERE fusergroupid = " + adminGroupId;
		return DB.queryDataSet("getEntityAdminGroupSys", DBRoute.permission, sql);
	}

    /**
     * Adds the entities an admin manages to the shared maps and returns the tree as JSON. The
     * admin's app-entity pairs come from getAdminFuncPermDS, are limited to deployed apps in two
     * fixed clouds, and are joined with entity names.
     */
    private static String getAdminUsableEntitiesInfo(Long adminType, String localeId,
                                                     Map<String, Map<String, Set<String>>> allRelMap,
                                                     Map<String, String> entityNumIdMap,
                                                     Map<String, String> cloudMap, Map<String, String> appMap,
                                                     Map<String, String> entityMap, DataSet adminFuncPerm,
                                                     String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {
        //所有云+云下的所有应用+实体实体
        String algoKeyPrefix = FunctionPermission.class.getName() + ".getAdminUsableEntitiesInfo.";

        // Null maps are replaced, so with null input the added entries are visible only in the
        // returned JSON.
        if (entityNumIdMap == null) {
            entityNumIdMap = new HashMap();
        }
        if (allRelMap == null) {
            allRelMap = new HashMap();
        }
        StringBuilder cloudAppSb = new StringBuilder();
        List<Object> cloudAppParams = new ArrayList<>();
        cloudAppParams.add(localeId);
        cloudAppParams.add(localeId);
        cloudAppSb.append(" SELECT cloud.fid cloud_id, cloud.fname cloud_name, app.fid app_id, app.fnumber app_num, b.fname app_name ");
        cloudAppSb.append(" FROM t_meta_bizapp app ");
        cloudAppSb.append(" INNER JOIN t_meta_bizcloud_l cloud ON (cloud.FID = app.FBIZCLOUDID and cloud.FLOCALEID = ?) ");
        cloudAppSb.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
        // The cloud filter is a fixed pair of ids; the optional app filter follows it.
        cloudAppSb.append(" WHERE app.FDEPLOYSTATUS = '2' AND app.fbizcloudid in('83bfebc800000bac', '0QLCSO6KKZC9') ");
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            cloudAppSb.append(" and app.fid in (");
            appendInParams(cloudAppSb, appIdQuerySetStr, cloudAppParams);
            cloudAppSb.append(") ");
        }

        StringBuilder entitySb = new StringBuilder();
        List<Object> entityParams = new ArrayList<>();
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

        // The data set is handed to the try block below, which closes it together with the joins
        // built on it.
        DataSet adminFuncPermDS = getAdminFuncPermDS(algoKeyPrefix, adminFuncPerm, appIdQuerySetStr, oriAppIdQuerySetStr, adminType);

        try (DataSet adminFuncPermDs = adminFuncPermDS;
             DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, cloudAppSb.toString(), cloudAppParams.toArray());
             DataSet tempDS = adminFuncPermDs.join(cloudAppDS).on("fbizappid", "app_id")
                     .select(new String[]{"fbizappid", "fentitynum"}, new String[]{"cloud_id", "cloud_name", "app_name"})
                     .finish();
             DataSet entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, entitySb.toString(), entityParams.toArray());
             DataSet finalDS = tempDS.join(entityDS).on("fentitynum", "mt_entnum")
                     .select(new String[]{"cloud_id", "cloud_name", "fbizappid", "fentitynum", "app_name"}, new String[]{"mt_entid", "mtl_entname"})
                     .finish()) {

            // App ids from the admin rows are replaced by their original app id before being used
            // as keys in the maps.
            Map<String, String> extAppAndOriAppRel = AppHelper.getExtAppAndOrgnlAppRel();//key:扩展应用id,value:原应用id
            while (finalDS.hasNext()) {
                Row data = finalDS.next();
                String cloudId = data.getString("cloud_id");
                String cloudName = data.getString("cloud_name");
                String appId = data.getString("fbizappid");
                appId = extAppAndOriAppRel.get(appId);
                String appName = data.getString("app_name");

                String entityId = data.getString("mt_entid");
                String entityNum = data.getString("fentitynum");
                String entityName = data.getString("mtl_entname");

                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)) {
                    String appRuntimeName = getAppName(appId);
                    if (StringUtils.isNotEmpty(appRuntimeName)) {
                        appName = appRuntimeName;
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

                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>())
                        .add(entityNum);
            }

            return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
        }
    }

    /**
     * Returns the caller's data set unchanged when given; otherwise chooses by strategy. Both
     * branches yield fbizappid and fentitynum, the column names getAdminUsableEntitiesInfo joins
     * on.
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
                // Registered forms joined to entity design for the entity number; the left join
                // keeps forms that have no design row.
                appIdEntNumSb.append(" SELECT a.fbizappid, b.fnumber fentitynum FROM t_meta_bizunitrelform a ");
                appIdEntNumSb.append("  LEFT JOIN t_meta_entitydesign b ON a.fformid = b.fid ");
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
                // Union of registered forms and permission-table links, the latter filtered by
                // original app ids.
                return appIdEntNum.union(publishAppIdDSEntNum);
            } else {
                //模型管理员
                StringBuilder adminFuncPermSb = new StringBuilder();
                List<Object> adminFuncPermParams = new ArrayList<>();
                // The admin type is bound first because its placeholder sits in the join, ahead of
                // the optional IN list.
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
     * Lists the users who can use an app, cached per original app id: super users, directly
     * authorised users without a direct disable, and users granted through common roles, through
     * common roles of business roles, and through business roles.
     */
    public static Set<Long> getAppUser(String appId) {
        Set<Long> userIds = new HashSet(16);
        // The app id is mapped to its original before the cache lookup, so the cache key is always
        // the original app id.
        Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(appId);
        appId = extAppAndOrgnlAppRel.get(appId);
        String cache = CacheMrg.getCache(CacheMrg.getType4AppUser(), appId);
        // The cache holds the ids as strings in JSON; they are parsed back to longs here.
        if (!StringUtils.isEmpty(cache)) {
            Set<String> userIdStr = SerializationUtils.fromJsonString(cache, Set.class);
            Iterator<String> idIterator = userIdStr.iterator();
            while (idIterator.hasNext()) {
                String id = idIterator.next();
                userIds.add(Long.parseLong(id));
            }
            return userIds;
        }
        // Every super user counts regardless of any grant.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_superuser", "user", null);
        for (DynamicObject superUser : dynamicObjects) {
            long userId = superUser.getLong("user.id");
            userIds.add(userId);
        }
        String algoKey = PermissionServiceImpl.class.getName();
        Set<Long> directUserIdSet = DirectAuthorizeHelper.getDirectUserId(appId);
        Set<Long> directDisFunUserIdSet = DirectAuthorizeHelper.getDirectDisFunUserId(appId);
        // Direct users who also have a direct disable on the app are removed before merging.
        directUserIdSet.removeAll(directDisFunUserIdSet);
        userIds.addAll(directUserIdSet);
        String validateSqlPart = "";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // With validity checking on, an assignment counts when now lies between its start and end,
        // or when a missing bound is treated as open: no start and no end, start only, or end
        // only.
        if (enableValidateTime) {
            validateSqlPart = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) or  (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime )) ";
        }
        // Users of enabled common roles holding any item of the app, except where a
        // t_perm_disfunperm row disables that same item and entity for that user; both
        // placeholders take the app id.
        StringBuilder sql = new StringBuilder().append("SELECT distinct urr.fuserid userid ").append("FROM t_perm_rolepermdetial rpd ").append("INNER JOIN (").append("   SELECT DISTINCT ur.froleid, ur.fuserid FROM T_PERM_USERROLE ur ").append("   INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ").append("   WHERE r.fenable = '1' ").append(validateSqlPart).append(" ) urr on (urr.froleid = rpd.froleid) ").append(" WHERE rpd.FBIZAPPID = ? ").append(" AND NOT EXISTS ( ").append(" SELECT 1 from t_perm_disfunperm dfp ").append(" WHERE dfp.FBIZAPPID = ? and urr.fuserid = dfp.fuserid ").append(" AND rpd.fpermitemid = dfp.fpermitemid ").append(" AND rpd.fentitytypeid = dfp.fentitytypeid) ");
        DataSet roleUserDS = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[]{appId, appId});
        // Closes the data set on every path; when reading failed, a close failure is attached as
        // suppressed so the first error is the one rethrown.
        Throwable roleUserDSError = null;
        try {
            Iterator<Row> rowIterator = roleUserDS.iterator();
            while (rowIterator != null && rowIterator.hasNext()) {
                Row data = rowIterator.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        } catch (Throwable t) {
            roleUserDSError = t;
            throw t;
        } finally {
            if (roleUserDS != null) {
                if (roleUserDSError != null) {
                    try {
                        roleUserDS.close();
                    } catch (Throwable closeError) {
                        roleUserDSError.addSuppressed(closeError);
                    }
                } else {
                    roleUserDS.close();
                }
            }
        }
        String validateSqlPartForBizRole = "";
        if (enableValidateTime) {
            validateSqlPartForBizRole = " and (now() between ubr.fstarttime and ubr.fendtime  or (ubr.fstarttime is null and ubr.fendtime is null)  or (now() >= ubr.fstarttime and ubr.fendtime is null)  or (ubr.fstarttime is null and now() <= ubr.fendtime)) ";
        }
        // Users reached through common roles inside their business roles, with the business-role
        // assignment checked for validity when enabled.
        sql = new StringBuilder().append("SELECT distinct urr.fuserid userid ").append("FROM t_perm_rolepermdetial rpd ").append("INNER JOIN (").append("   SELECT DISTINCT brcr.froleid, ubr.fuserid ").append("   FROM T_PERM_USERBIZROLE ubr ").append("   INNER JOIN T_PERM_BIZROLECOMROLE brcr ON brcr.fid = ubr.FBIZROLEID ").append("   INNER JOIN T_PERM_ROLE r ON r.fid = brcr.FROLEID ").append("   WHERE r.fenable = '1' ").append(validateSqlPartForBizRole).append(" ) urr on (urr.froleid = rpd.froleid) ").append(" WHERE rpd.FBIZAPPID = ? ");
        DataSet bizRoleComRoleUserDS = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[]{appId});
        Throwable bizRoleComRoleUserDSError = null;
        try {
            Iterator<Row> rowIterator = bizRoleComRoleUserDS.iterator();
            while (rowIterator != null && rowIterator.hasNext()) {
                Row data = rowIterator.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        } catch (Throwable t) {
            bizRoleComRoleUserDSError = t;
            throw t;
        } finally {
            if (bizRoleComRoleUserDS != null) {
                if (bizRoleComRoleUserDSError != null) {
                    try {
                        bizRoleComRoleUserDS.close();
                    } catch (Throwable closeError) {
                        bizRoleComRoleUserDSError.addSuppressed(closeError);
                    }
                } else {
                    bizRoleComRoleUserDS.close();
                }
            }
        }
        // Users whose enabled business role itself holds an item of the app; the validity clause
        // sits after the app filter and has no placeholders.
        sql = new StringBuilder().append("SELECT distinct ubr.fuserid userid ").append("FROM T_PERM_BIZROLE br ").append("INNER JOIN t_perm_bizroleperm brp ON br.fid = brp.fid ").append("INNER JOIN t_perm_userbizrole ubr ON br.fid = ubr.fbizroleid ").append("WHERE br.fenable = '1' ").append(" AND brp.FBIZAPPID = ? ").append(validateSqlPartForBizRole);
        DataSet bizRoleUserDS = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[]{appId});
        Throwable bizRoleUserDSError = null;
        try {
            Iterator<Row> rowIterator = bizRoleUserDS.iterator();
            while (rowIterator != null && rowIterator.hasNext()) {
                Row data = rowIterator.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        } catch (Throwable t) {
            bizRoleUserDSError = t;
            throw t;
        } finally {
            if (bizRoleUserDS != null) {
                if (bizRoleUserDSError != null) {
                    try {
                        bizRoleUserDS.close();
                    } catch (Throwable closeError) {
                        bizRoleUserDSError.addSuppressed(closeError);
                    }
                } else {
                    bizRoleUserDS.close();
                }
            }
        }
        // Ids are stored as strings, the form read back when the cache is hit.
        Set<String> userIdStr = new HashSet(userIds.size());
        for (Long userId : userIds) {
            userIdStr.add(userId + "");
        }
        CacheMrg.putCache(CacheMrg.getType4AppUser(), appId, SerializationUtils.toJsonString(userIdStr));
        return userIds;
    }

    /**
     * Resolves the form's entity type id and returns that entity's caption in the current locale;
     * any exception is logged and gives null, so callers keep their own name.
     */
    private static String getRuntimeFormName(String formNum) {
        try {
            String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
            return FormMetadataCache.getFormConfig(entityNum).getCaption()
                    .getLocaleValue();
        } catch (Exception e) {
            log.warn(e);
        }
        return null;
    }

    public static HasPermDimObjResult getAllPermDimObjs(Long userId, String dimType, String appId, String entityNum,
                                                           String permItemId) {
        return UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, appId, entityNum, permItemId);

    }

    /**
     * Organisations are the dimension result for bos_org, rewrapped as the org result type.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        HasPermDimObjResult allPermDimObjs = getAllPermDimObjs(userId, "bos_org", appId, entityNum, permItemId);
        return new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(),allPermDimObjs.getHasPermDimObjs());
    }

    private static Set<Long> getSubDimObjIdSet(Long includeSubDimObjId) {
        //todo:子组织 不考虑
        return new HashSet<>();
    }

    /**
     * Single business role mode: grants of the selected role, then grants of its common roles, and
     * only then its forbids, so a forbid removes an entity even when a grant added it.
     */
    private static void getUsableEntInfoByUserSingleBizRolePerm(Long userId, Map<String, String> entityNumIdMap,
                                                                Map<String, Map<String, Set<String>>> allRelMap,
                                                                Map<String, String> cloudMap, Map<String, String> appMap,
                                                                Map<String, String> entityMap, String algoKeyPrefix,
                                                                String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
        // Without a selected role nothing is added and the tree keeps only admin and open entries.
        if (StringUtils.isEmpty(bizRoleId)) {
            return;
        }
        String localeId = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(localeId)) {
            localeId = DEFAULT_LANG;
        }
        getUsableEntInfoByBusiRoleBcForSingleBizRole(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap,
                algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
        getUsableEntInfoByBusiComRoleForSingleBizRole(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap,
                algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
        getUsableEntInfoByBusiRoleForbidForSingleBizRole(allRelMap,
                algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
    }

	/*
	 * 单据功能
	 */
	/**
	 * 根据阻止的单据功能权限推算出实体所在应用可见性
	 */
	private static void getUsableEntInfoByBusiRoleForbidForSingleBizRole(Map<String, Map<String, Set<String>>> allRelMap,
			String algoKeyPrefix, String bizRoleId, String localeId, 
			String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {
		// 查询业务角色单据功能权限
		List<Object> roleDisfuncPermParams = new ArrayList<>();
		// The role id string is parsed to a long, so a non-numeric id throws.
		roleDisfuncPermParams.add(Long.valueOf(bizRoleId));
		StringBuilder roleDisfuncPermSb = new StringBuilder();
		roleDisfuncPermSb.append(" SELECT disfuncp.fentitytypeid dfp_entnum, disfuncp.FBIZAPPID dfp_appid ");
		roleDisfuncPermSb.append("  FROM t_perm_bizroledisperm disfuncp ");
		// Only rows for the fixed permission item id are read, the same id used by every
		// entity-listing query in this class.
		roleDisfuncPermSb.append("  WHERE disfuncp.fid = ? AND disfuncp.fpermitemid= '47150e89000000ac' ");
        if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
        	roleDisfuncPermSb.append(" AND disfuncp.FBIZAPPID in (");
        	appendInParams(roleDisfuncPermSb, oriAppIdQuerySetStr, roleDisfuncPermParams);
        	roleDisfuncPermSb.append(") ");
        }
        // 查询云-应用信息
        List<Object> cloudAppParams = new ArrayList<>();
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
    		// Each forbidden entity is removed from its app; an emptied app is removed from its
    		// cloud and an emptied cloud from the map, because returning null from
    		// computeIfPresent deletes the key. Example: cloud C holds app A with {e1}; forbidding
    		// e1 removes A and then C. Entities not present are ignored.
    		while (finalDS.hasNext()) {
            	Row data = finalDS.next();
                String cloudId = data.getString("cloudl_id");
                String appId = data.getString("app_id");
                String entityNum = data.getString("entd_num");
                // 删除实体编码
    			allRelMap.computeIfPresent(cloudId, (key, value) -> {
    				value.computeIfPresent(appId, (k, v) -> {
    					v.remove(entityNum);
    					if (v.size() == 0) {
    						return null;
    					}
    					return v;
    				});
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
		comRolePermParams.add(Long.valueOf(bizRoleId));
		StringBuilder comRolePermSb = new StringBuilder();
		// Distinct app-entity pairs granted through enabled common roles of the selected business
		// role; each joined row is written through getUsableEntInfoWrapResult.
		comRolePermSb.append(" select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum ");
		comRolePermSb.append(" from t_perm_bizrolecomrole a ");
        comRolePermSb.append(" join t_perm_role b on a.froleid=b.fid ");
		comRolePermSb.append(" join t_perm_rolepermdetial d on b.fid=d.froleid ");
		comRolePermSb.append(" WHERE a.fid = ? ");
		comRolePermSb.append(" AND b.fenable = '1'");
		comRolePermSb.append(" AND d.fpermitemid = '47150e89000000ac' ");
        if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
        	comRolePermSb.append(" AND d.fbizappid in (");
        	appendInParams(comRolePermSb, oriAppIdQuerySetStr, comRolePermParams);
        	comRolePermSb.append(") ");
        }
		// 云-应用
		List<Object> cloudAppParams = new ArrayList<>();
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
		bizRolePermParams.add(Long.valueOf(bizRoleId));
		StringBuilder bizRolePermSb = new StringBuilder();
		bizRolePermSb.append(" SELECT fbizappid brp_appid, fentitytypeid brp_entnum ");
		bizRolePermSb.append("  FROM t_perm_bizroleperm ");
		// The selected role's own grants for the fixed item, filtered by original app ids when a
		// cloud filter is set.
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
    		while (finalDS.hasNext()) {
    			Row row = finalDS.next();
    			// 处理结果
    			getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
    		}
      	}
	}

    private static void getUsableEntInfoByUserPerm(Long userId, Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap,
                                                   Map<String, String> appMap, Map<String, String> entityMap, String algoKeyPrefix,
                                                   String modelTypeSetStr, String appIdQuerySetStr,
                                                   String oriAppIdQuerySetStr,
                                                   Set<String> oriAppIdQuerySet) {

        String localeId = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(localeId)) {
            localeId = DEFAULT_LANG;
        }

        //异步获取用户的通用角色
        Callable<Set<String>> roleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserID(userId);
            }
        };
        // The common-role lookup runs on the shared pool with the current request context while
        // the queries below are built and the direct grants read;
        // getUsableEntInfoByBusiRoleCommrole waits for its result.
        Future<Set<String>> bizCommRoleIdFuture = pool.<Set<String>>submit(roleIDsCallable, RequestContext.get());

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
            // This overload writes the parentheses itself, so the IN keyword is appended without
            // them.
            appendInParams(cloudAppDSForDirSb, cloudAppParams, appIdQuerySetStr);
            cloudAppDSForDirSb.append(" ");
        }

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
        // The comparisons with ' ' exclude empty app and entity ids, and fdimid > 0 keeps only
        // rows that name a dimension object.
        userPermSql.append(" where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid = '47150e89000000ac' and fdimid > 0 ");
        if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
            userPermSql.append(" and fbizappid in ");
            appendInParams(userPermSql, userPermParams, oriAppIdQuerySetStr);
            userPermSql.append(" ");
        }


        // Each pass below joins its own copy of the cloud-app and entity sets, so no two joins
        // share one data set; every copy is closed with the originals.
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

                // Direct grants are written into the shared maps first.
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
                }

                // Grant passes run before forbid passes; moving a forbid pass above a grant pass
                // would let that grant add the entity back.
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
     * Wraps the placeholders in parentheses and turns each doubled quote back into one, undoing
     * the doubling done when modelTypeSetStr was built. Example: "a','b''c" appends (?,?) and
     * binds a and b'c.
     */
    private static void appendInParams(StringBuilder sql, List<Object> params, String joinedValues) {
        String[] values = joinedValues.split("','", -1);
        sql.append('(');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sql.append(',');
            }
            sql.append('?');
            params.add(values[i].replace("''", "'"));
        }
        sql.append(')');
    }

  /**
   * Appends an IN filter on column and returns parameters with userId first, so the caller's SQL
   * must hold exactly one placeholder, for the user, before this point. Example: "a','b" gives "
   * and col in (?,?) " with [userId, a, b]; an empty string adds nothing and returns [userId].
   */
  private static Object[] appendAppIdFilter(StringBuilder sql, String column, Long userId, String oriAppIdQuerySetStr) {
    if (!StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
      return new Object[]{userId};
    }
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
   * Removes entities the user is directly forbidden to use, pruning emptied apps and clouds like
   * the other forbid passes.
   */
  private static void getUsableEntInfoByUserForbid(Long userId, Map<String, Map<String, Set<String>>> allRelMap,
      String algoKeyPrefix, DataSet cloudAppDSForDisFun, DataSet entityDSForDisFun, String oriAppIdQuerySetStr) {

    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(" SELECT disfuncp.fentitytypeid dfp_entnum, disfuncp.FBIZAPPID dfp_appid ");
    stringBuilder.append(" FROM t_perm_disfunperm disfuncp ");
    stringBuilder.append(" WHERE disfuncp.FUSERID = ? AND disfuncp.fpermitemid= '47150e89000000ac' ");
    Object[] params = appendAppIdFilter(stringBuilder, "disfuncp.FBIZAPPID", userId, oriAppIdQuerySetStr);
    try (DataSet disfuncPermDS = DB.queryDataSet(algoKeyPrefix + "disfuncPermDS", DBRoute.permission, stringBuilder.toString(),
        params);
        DataSet tempDS = disfuncPermDS.join(cloudAppDSForDisFun).on("dfp_appid", "app_id")
        .select(new String[]{"dfp_entnum"},
            new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"})
        .finish();
        DataSet finalDS = tempDS.join(entityDSForDisFun).on("dfp_entnum", "entd_num")
            .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                new String[]{"entd_num", "entd_id"}).finish();) {

      while (finalDS.hasNext()) {
        Row data = finalDS.next();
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
   * Removes entities forbidden by business roles assigned to groups the user belongs to.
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
        DataSet tempDS = bizDisPermDS.join(cloudAppDSForBizRoleDisPerm).on("pbdp_appid", "app_id")
        .select(new String[]{"pbdp_entnum"},
            new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"})
        .finish();
        DataSet finalDS = tempDS.join(entityDSForBizRoleDisPerm).on("pbdp_entnum", "entd_num")
            .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                new String[]{"entd_num", "entd_id"}).finish();) {

      while (finalDS.hasNext()) {
        Row data = finalDS.next();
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

  private static void getUsableEntInfoByBusiRoleForbid(Long userId, Map<String, Map<String, Set<String>>> allRelMap,
      String algoKeyPrefix, DataSet cloudAppDSForBizRoleDisPerm, DataSet entityDSForBizRoleDisPerm,
      boolean enableValidateTime, String oriAppIdQuerySetStr){
    // 查询用户所属的业务角色关联的禁用权限
    //如果填空了userId，则查用户自身的关联的业务角色的权限
    StringBuilder bizDispermSqlSB = new StringBuilder("SELECT pbdp.fentitytypeid pbdp_entnum, pbdp.FBIZAPPID pbdp_appid ");
    bizDispermSqlSB.append(" FROM t_perm_bizroledisperm pbdp INNER JOIN t_perm_userbizrole pub");
    bizDispermSqlSB.append(" ON pbdp.FID = pub.FBIZROLEID WHERE pub.FUSERID = ? AND pbdp.fpermitemid= '47150e89000000ac' ");
    // The validity clause has no placeholders, so appending it after the app filter leaves the
    // parameter order from appendAppIdFilter intact.
    Object[] params = appendAppIdFilter(bizDispermSqlSB, "pbdp.FBIZAPPID", userId, oriAppIdQuerySetStr);
    //只查生效时间内的权限
    if (enableValidateTime) {
      bizDispermSqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
          .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
          .append(')');
    }
    try (DataSet bizDisPermDS = DB.queryDataSet(algoKeyPrefix + "bizDisPermDS", DBRoute.permission, bizDispermSqlSB.toString(),
        params);
        DataSet tempDS = bizDisPermDS.join(cloudAppDSForBizRoleDisPerm).on("pbdp_appid", "app_id")
        .select(new String[]{"pbdp_entnum"},
            new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"})
        .finish();
        DataSet finalDS = tempDS.join(entityDSForBizRoleDisPerm).on("pbdp_entnum", "entd_num")
            .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                new String[]{"entd_num", "entd_id"}).finish();) {

      while (finalDS.hasNext()) {
        Row data = finalDS.next();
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
   * Adds entities granted by business roles assigned to groups the user belongs to.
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
        DataSet tempDS = bizPermDS.join(cloudAppDSForBizRolePerm).on("pbp_appid", "app_id")
        .select(new String[]{"pbp_entnum"},
            new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"})
        .finish();
        DataSet finalDS = tempDS.join(entityDSForBizRolePerm).on("pbp_entnum", "entd_num")
            .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                new String[]{"entd_num", "entd_id", "entd_name"}).finish();) {

      while (finalDS.hasNext()) {
        Row row = finalDS.next();
        getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
      }
    }
  }

  /**
   * Adds entities granted by the user's own business roles, within their validity period when
   * checking is on.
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
      bizpermSqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
          .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )")
          .append(')');
    }
    try (DataSet bizPermDS = DB.queryDataSet(algoKeyPrefix + "bizPermDS", DBRoute.permission, bizpermSqlSB.toString(),
        params);
        DataSet tempDS = bizPermDS.join(cloudAppDSForBizRolePerm).on("pbp_appid", "app_id")
        .select(new String[]{"pbp_entnum"},
            new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"})
        .finish();
        DataSet finalDS = tempDS.join(entityDSForBizRolePerm).on("pbp_entnum", "entd_num")
            .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"},
                new String[]{"entd_num", "entd_id", "entd_name"}).finish();) {

      while (finalDS.hasNext()) {
        Row row = finalDS.next();
        getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
      }
    }
  }

    /**
     * Adds entities reachable through the common roles under the user's business roles. The role
     * ids come from a future filled elsewhere; when it yields null or an empty set, or fails,
     * nothing is added.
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
            if (null == bizComRoleIdSet || bizComRoleIdSet.isEmpty()) {
                return;
            }
        } catch (Exception ex) {
            log.warn(ex);
            return;
        }
        StringBuilder sqlSb = new StringBuilder("select rolepd.fentitytypeid rolepd_entnum,rolepd.fbizappid rolepd_appid");
        sqlSb.append(" from t_perm_rolepermdetial rolepd ");
        sqlSb.append(" where rolepd.fpermitemid= '47150e89000000ac' ");

        List<Object> paramList = new ArrayList<>(bizComRoleIdSet.size());
        // One placeholder per role id, so three ids give in (?,?,?) bound in set order; the app
        // filter's placeholders follow them.
        sqlSb.append(" and rolepd.froleid in (").append(String.join(",", Collections.nCopies(bizComRoleIdSet.size(), "?"))).append(")");
        paramList.addAll(bizComRoleIdSet);
        if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
            appendAppIdParams(sqlSb, oriAppIdQuerySetStr, paramList);
        }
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
            // Failures while querying or reading are logged and swallowed, keeping any entries
            // added before the failure.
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
        // Enabled roles the user holds (within validity when enabled) are joined with the role
        // permission rows on roleid.
        StringBuilder userRoleSb = new StringBuilder();
        String sqlPart = "";
        if (enableValidateTime) {
            sqlPart = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) or  (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime )) ";
        }
        userRoleSb.append(" SELECT distinct ur.froleid roleid from t_perm_userrole ur ");
        userRoleSb.append(" inner join t_perm_role r on r.fid = ur.froleid ");
        userRoleSb.append(" where ur.fuserid = ? AND r.fenable = '1' ");
        userRoleSb.append(sqlPart);
        StringBuilder rolePermSb = new StringBuilder();
        rolePermSb.append(" SELECT rolepd.fentitytypeid rolepd_entnum, ");
        rolePermSb.append(" rolepd.fbizappid rolepd_appid, rolepd.fpermitemid rolepd_permitemid,rolepd.froleid roleid ");
        rolePermSb.append(" from t_perm_rolepermdetial rolepd ");
        rolePermSb.append(" where rolepd.fpermitemid = '47150e89000000ac' ");
        List<Object> paramList = new ArrayList<>(10);
        // This pass filters by the set itself rather than the joined string, one placeholder per
        // app id.
        if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
            rolePermSb.append(" and rolepd.fbizappid in (").append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).append(") ");
            for (String oriAppIdQuery : oriAppIdQuerySet) {
                paramList.add(oriAppIdQuery);
            }
        }
        // distinct drops duplicate rows when several roles grant the same entity, before and after
        // each join.
        try (//过滤我的角色
             DataSet userRoleDS = DB.queryDataSet(algoKeyPrefix + "userRoleDS", DBRoute.permission, userRoleSb.toString(), new Object[]{userId});
             //基于角色过滤业务
             DataSet rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, rolePermSb.toString(), paramList.toArray(new Object[paramList.size()]));
             //去重
             DataSet userRolePermDS = rolePermDS.join(userRoleDS).on("roleid", "roleid").select(new String[]{"rolepd_entnum", "rolepd_appid", "rolepd_permitemid"}).finish().distinct();

             //过滤后的业务应用和云
             DataSet tempDS = userRolePermDS.join(cloudAppDSForComRole).on("rolepd_appid", "app_id")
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
        // Roles come through the user's group memberships, with disabled roles excluded in the
        // join itself.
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
             DataSet userRolePermDS = rolePermDS.join(userRoleDS).on("roleid", "roleid").select(new String[]{"rolepd_entnum", "rolepd_appid", "rolepd_permitemid"}).finish();

             //过滤后的业务应用和云
             DataSet tempDS = userRolePermDS.join(cloudAppDSForComRole).on("rolepd_appid", "app_id")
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
     * The column is fixed, so this suits only queries that alias t_perm_rolepermdetial as rolepd.
     * Example: "a','b" appends and rolepd.fbizappid in (?,?) and adds a and b.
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
        // Every grant pass funnels its rows through here, so each joined row must carry the column
        // names read below.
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
            String appRuntimeName = getAppName(appId);
            if (StringUtils.isNotEmpty(appRuntimeName)) {//如果运行时获取到了结果，则替换一下
                appName = appRuntimeName;
            }
            appMap.put(appId, appName);
        }
        //实体名称转换
        String entityNameFromMap = entityMap.get(entityNum);
        if (StringUtils.isEmpty(entityNameFromMap)) {
            String entityRuntimeName = getRuntimeFormName(entityNum);
            if (StringUtils.isNotEmpty(entityRuntimeName)) {
                //如果运行时获取到了结果，则替换一下
                entityName = entityRuntimeName;
            }
            entityMap.put(entityNum, entityName);
        }
        cloudMap.put(cloudId, cloudName);
        entityNumIdMap.put(entityNum, entityId);
        // Adding to a set makes repeated rows from several passes harmless.
        allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
    }

    /**
     * 获取有权限的数据对象
     */
    public static HasPermDimObjResult getAllPermDimObjs(long userId, String dimType, String orgView, String checkPermAppId, String entityNum, String permItemId) {
        return UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, orgView, checkPermAppId, entityNum, permItemId);
    }

    /**
     * Builds one item per function permission row whose permission item has a name; rows without a
     * loaded object or without a name are skipped, and an empty cache yields an empty list.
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
            // The cache key is the row id and is cast to String.
            String id = (String) funcPerm.getKey();
            DynamicObject value = funcPerm.getValue();
            if (null == value) {
                continue;
            }
            String permItemId = value.getString("permitem_id");
            String permItemName = allPermItemIdNameMap.get(permItemId);
            if (StringUtils.isEmpty(permItemName)) {
                continue;
            }

            item = new FuncPermItem();
            item.setId(id);
            item.setEntId(value.getString("entitytypeid"));
            item.setEntNum(value.getString("entitytype_id"));
            item.setPermItemId(permItemId);
            item.setPermItemName(permItemName);
            list.add(item);
        }

        return list;
    }
}
