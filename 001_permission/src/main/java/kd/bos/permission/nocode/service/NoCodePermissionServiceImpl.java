/*
 * Implements the no-code permission service over the platform permission entities: roles
 * (perm_role), their scope rows (perm_userrole), function permission entries (perm_roleperm),
 * field permissions (perm_rolefieldperm and perm_fieldperm), data rules (perm_roledatarules,
 * perm_datarules and perm_datarule), and entity-app applications (perm_bizobjapp). Writes run in a
 * fixed order: the role row first, because it may assign the id every later step uses, then the
 * scope, then function entries, then field permissions and data rules. Reads rebuild one RolePerm
 * by walking the same links. Check methods find a user's roles through scope rows and merge them
 * with NoCodeRolePermMerger, then derive permission items, data rule filters or denied fields.
 * Errors are recorded on the passed Role or RolePerm rather than thrown, and later steps test
 * isSuccess before writing.
 */
package kd.bos.permission.nocode.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.api.INoCodePermissionService;
import kd.bos.permission.nocode.api.IPermResult;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.permission.nocode.model.RoleTypeEnum;
import kd.bos.permission.nocode.utils.NoCodePermImplUtils;
import kd.bos.permission.nocode.utils.NoCodePermUtils;
import kd.bos.permission.nocode.utils.NoCodeRolePermMerger;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 无代码权限提供者
 */
public class NoCodePermissionServiceImpl implements INoCodePermissionService {

    /**
     * Class-wide logger for the info traces that the saves, loads and permission checks write with
     * their arguments and results.
     */
    private static final Log log = LogFactory.getLog(NoCodePermissionServiceImpl.class);

    /**
     * The public save clears the permission cache when done. saveRolePerm calls the private
     * overload with false instead and syncs the cache once, after scope and entity permissions are
     * also written.
     */
    public void saveRole(Role role) {
        saveRole(role, true);
    }

    /**
     * 新增或修改角色，如果角色ID不为空则修改，否则新增
     */
    private void saveRole(Role role, boolean clearPermCache) {
        // Logging is tied to clearPermCache, so a save reached from saveRolePerm, which logs its
        // own input, writes no second trace of the role here.
        if (clearPermCache) {
            log.info("NoCodePermissionServiceImpl.saveRole开始保存角色：{}", role);
        }
        // A null role is ignored without an error, because the error holder would be the role
        // itself.
        if (role == null) {
            return;
        }
        // 02、初始化perm_role
        DynamicObject roleObj = null;
        // A blank id means create: a new string id from the ORM is written back into the role, so
        // the caller and the later scope, function and data rule steps all use the same key.
        if (StringUtils.isBlank(role.getId())) {
            role.setId(ORM.create().genStringId("perm_role"));
        } else {
            roleObj = NoCodePermImplUtils.loadSingle(role.getId(), "perm_role");
        }
        // roleObj is null both for a new id and for a non-blank id that no longer loads; both
        // cases build a fresh perm_role object with that id and the common properties.
        if (roleObj == null) {
            roleObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
            roleObj.set("id", role.getId());
            NoCodePermUtils.setDynamicObjectCommonProperty(roleObj);
        }
        // 03、应用
        DynamicObject appObj = setAppObj(role, roleObj);
        // A blank app id, or an app id that loads nothing from cache, records a localized error on
        // the role and stops before any property is written or saved; callers see this through
        // isSuccess.
        if (appObj == null) {
            NoCodePermImplUtils.addErrorPermResult(role,
                    ResManager.loadKDString("“应用”不能为空，请输入。", "NoCodePermissionServiceImpl_0", "bos-mservice-permission"));
            return;
        }
        // 04、分组
        setRoleGroup(roleObj);
        // 05、名称
        roleObj.set("number", "NOCODE-" + role.getId());
        // The number is always "NOCODE-" plus the role id set above, e.g. id ABC gives NOCODE-ABC.
        // A blank name keeps whatever name the stored role has, so an update may leave it out.
        if (StringUtils.isNotBlank(role.getName())) {
            roleObj.set("name", role.getName());
        }
        // 06、内置
        roleObj.set("issystem", role.isSystem());
        // 07、排序
        roleObj.set("sortcode", role.getSortCode());
        // 08、描述
        roleObj.set("remark", role.getDescription());
        // 09、应用管理权
        roleObj.set("appmanagetype", role.getAppManageType().getValue());
        // 10、应用使用权
        roleObj.set("appusetype", role.getAppUseType().getValue());
        // 11、角色类别
        RoleTypeEnum roleType = role.getRoleType();
        // A missing role type defaults to APP, the type that getRoleByUserId and the permission
        // checks query; SYSTEM roles must be set explicitly.
        if (roleType == null) {
            roleType = RoleTypeEnum.APP;
        }
        roleObj.set("roletype", roleType.getValue());
        // 12、使用范围
        roleObj.set("usescope", "2");
        // 执行平台校验 + 保存
        if (role.isSuccess()) {
            // Saved through a platform operation so its validation runs; the OperationResult is
            // mapped back onto the role, keyed by role id, so errors surface through the same
            // isSuccess check.
            OperationResult operationResult = OperationServiceHelper.executeOperate(NoCodePermImplUtils.OPERATION_NOCODE_SAVE,
                    "perm_role", new DynamicObject[]{roleObj},
                    NoCodePermImplUtils.getOperateOption());
            Map<Object, IPermResult> roleMap = new HashMap<>(1);
            roleMap.put(role.getId(), role);
            NoCodePermImplUtils.convertPermResult(operationResult, roleMap);
            // clearPermCache is passed through to afterOperation together with this role's id,
            // which lets saveRolePerm defer its own cache sync until all its writes are done.
            NoCodePermImplUtils.afterOperation("perm_role", "save",
                    clearPermCache, NoCodePermImplUtils.toRoleIds(role));
        }
    }

    /**
     * Resolves the basedata type behind perm_role's bizdomain property, loads the app by
     * role.getAppId() from cache and assigns it. Returns null for a blank app id or when nothing
     * loads, which saveRole turns into an error.
     */
    private DynamicObject setAppObj(Role role, DynamicObject roleObj) {
        if (StringUtils.isBlank(role.getAppId())) {
            return null;
        }
        DynamicObjectType roleDynamicObjectType = roleObj.getDynamicObjectType();
        DynamicProperty appProperty = roleDynamicObjectType.getProperty("bizdomain");
        DynamicObjectType appType = (DynamicObjectType) ((BasedataProp) appProperty).getComplexType();
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(role.getAppId(), appType);
        roleObj.set("bizdomain", appObj);
        return appObj;
    }

    /**
     * Every role saved here goes into the same fixed group, the group that getRoleByAppIdFilter,
     * getUserRoleIds and the null-filter case of getRoles select on, so roles outside it are not
     * found by app or by user.
     */
    private DynamicObject setRoleGroup(DynamicObject roleObj) {
        DynamicObjectType roleDynamicObjectType = roleObj.getDynamicObjectType();
        DynamicProperty groupProperty = roleDynamicObjectType.getProperty("group");
        DynamicObjectType groupType = (DynamicObjectType) ((BasedataProp) groupProperty).getComplexType();
        DynamicObject rootGroupObj = BusinessDataServiceHelper.loadSingleFromCache("3G8DIP1FPT8X", groupType);
        roleObj.set("group", rootGroupObj);
        return rootGroupObj;
    }

    /**
     * Rewrites sortcode from list position: the first id gets 1, the second 2, and so on, e.g.
     * [r3, r1] stores r3=1 and r1=2. Only the sort and modify fields are loaded and saved. Every
     * path returns an empty string.
     */
    public String updateRoleSort(List<String> roleIds) {
        log.info("NoCodePermissionServiceImpl.updateRoleSort更新角色排序：{}", roleIds);
        if (CollectionUtils.isEmpty(roleIds)) {
            return "";
        }
        QFilter idFilter = new QFilter("id", "in", roleIds);
        QFilter[] filters = new QFilter[]{
                idFilter
        };
        String selectFields = "sortcode,modifier,modifytime";
        DynamicObject[] roleObjArr = BusinessDataServiceHelper.load("perm_role",
                selectFields, filters);
        // Ids that match no stored role are skipped; when none match, nothing is saved.
        if (roleObjArr == null || roleObjArr.length == 0) {
            return "";
        }
        int sortCode = 1;
        Map<String, Integer> roleSortMap = new HashMap<>(roleIds.size());
        for (String roleId : roleIds) {
            roleSortMap.put(roleId, sortCode++);
        }
        for (DynamicObject roleObj : roleObjArr) {
            // The map is keyed by the caller's ids, so each loaded role finds its list position;
            // modifier and modify time are stamped before the single bulk save.
            roleObj.set("sortcode", roleSortMap.get(roleObj.getString("id")));
            NoCodePermUtils.setDynamicObjectModify(roleObj);
        }
        SaveServiceHelper.save(roleObjArr);
        return "";
    }

    /**
     * Never returns null: a blank id or a role missing from cache yields an empty Role carrying an
     * error, which callers check with isSuccess.
     */
    public Role getRole(String roleId) {
        // 01、根据角色ID获取角色扩展实体
        Role role = new Role();
        getRole(roleId, role);
        return role;
    }

    /**
     * User id 0 selects the app branch of getRoles, so this returns enabled roles of every type in
     * the fixed group for the app, ordered by sortcode.
     */
    public List<Role> getRoleByAppId(String appId) {
        return getRoles(0L, Collections.singletonList(appId), null);
    }

    /**
     * Roles linked to the user directly or through the user's departments and their superiors, in
     * any app, limited to the APP type.
     */
    public List<Role> getRoleByUserId(long userId) {
        return getRoles(userId, new ArrayList<>(0), RoleTypeEnum.APP);
    }

    /**
     * Same lookup limited to SYSTEM roles; the org and user scope methods at the end of the class
     * build on it.
     */
    public List<Role> getSystemRoleByUserId(long userId) {
        return getRoles(userId, new ArrayList<>(0), RoleTypeEnum.SYSTEM);
    }

    /**
     * Narrows the lookup to the apps that may grant rights on entityNumber, its own app and the
     * apps that applied for it; with no such app no role can apply, so an empty list returns
     * without querying roles.
     */
    private List<Role> getRoles(long userId, String appId, String entityNumber, RoleTypeEnum roleType) {
        List<String> appIds = getAppIds(appId, entityNumber);
        if (appIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        return getRoles(userId, appIds, roleType);
    }

    /**
     * The entity's own app comes from metadata, falling back to the given appId when metadata has
     * none. A blank appId yields the own app plus every applied app; otherwise the list holds just
     * appId when it is the own or an applied app, else it is empty. E.g. entity in app A, applied
     * by B: blank gives [A, B], B gives [B], C gives [].
     */
    private List<String> getAppIds(String appId, String entityNumber) {
        List<String> appIds = new ArrayList<>();
        AppInfo appInfo = EntityMetadataCache.getAppInfo(EntityMetadataCache.getBizAppNumber(entityNumber));
        String originalAppId = appInfo == null ? appId : appInfo.getId();
        if (StringUtils.isBlank(appId)) {
            appIds.add(originalAppId);
            // 加上申请的应用
            appIds.addAll(getAppliedAppIds(entityNumber));
        } else if (Objects.equals(originalAppId, appId)
                || getAppliedAppIds(entityNumber).contains(appId)) {
            appIds.add(appId);
        }
        return appIds;
    }

    /**
     * User id 0 means no user restriction and roles are chosen by app, with none at all for an
     * empty app list. Otherwise the user's role ids, restricted to appIds when given, become an id
     * filter. A missing filter returns an empty list here, so the call never reaches the
     * unrestricted group query of getRoles(QFilter).
     */
    private List<Role> getRoles(long userId, List<String> appIds, RoleTypeEnum roleType) {
        QFilter filter = null;
        if (userId == 0L) {
            if (!CollectionUtils.isEmpty(appIds)) {
                filter = getRoleByAppIdFilter(appIds);
            }
        } else {
            Set<String> userRoleIds = getUserRoleIds(userId, appIds);
            if (!CollectionUtils.isEmpty(userRoleIds)) {
                filter = new QFilter("id", "in", userRoleIds);
            }
        }
        if (filter == null) {
            return new ArrayList<>(0);
        }
        // A null roleType keeps roles of every type, which getRoleByAppId relies on.
        if (roleType != null) {
            filter = filter.and(new QFilter("roletype",
                    "=", roleType.getValue()));
        }
        return getRoles(filter);
    }

    /**
     * Loads enabled roles matching the filter from cache and returns them ordered by ascending
     * sortcode. A null filter falls back to every role in the fixed group.
     */
    private List<Role> getRoles(QFilter filter) {
        if (filter == null) {
            filter = new QFilter("group", "=", "3G8DIP1FPT8X");
        }
        // 角色有效
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{
                filter,
                enableFilter
        };
        String selectFields = "id,number,name,group,bizdomain,issystem,sortcode,remark,appmanagetype,appusetype,roletype,enable";
        Map<Object, DynamicObject> roleObjMap = BusinessDataServiceHelper.loadFromCache("perm_role",
                selectFields, filters);
        if (roleObjMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        // The TreeMap orders by sortcode, and grouping in lists keeps roles that share a sortcode
        // instead of overwriting them; e.g. codes 3, 1, 3 give the order 1, 3, 3, with equal codes
        // in the order the cache map yields them.
        TreeMap<Integer, List<Role>> orderRoleMap = new TreeMap<>();
        for (Map.Entry<Object, DynamicObject> entry : roleObjMap.entrySet()) {
            Role role = new Role();
            convertRoleObj(entry.getValue(), role);
            orderRoleMap.computeIfAbsent(role.getSortCode(), v -> new ArrayList<>(roleObjMap.size())).add(role);
        }
        List<Role> roleList = new ArrayList<>(roleObjMap.size());
        for (Map.Entry<Integer, List<Role>> entry : orderRoleMap.entrySet()) {
            roleList.addAll(entry.getValue());
        }
        return roleList;
    }

    /**
     * Roles of the given apps inside the fixed group; getRoles and deleteRoleByAppId share it so
     * both see the same set of roles.
     */
    private QFilter getRoleByAppIdFilter(List<String> appIds) {
        // 无代码分组
        QFilter groupFilter = new QFilter("group", "=", "3G8DIP1FPT8X");
        // 应用
        QFilter appFilter = new QFilter("bizdomain", "in", appIds);
        groupFilter = groupFilter.and(appFilter);
        return groupFilter;
    }

    /**
     * Fills the passed object in place, so getRolePerm can pass a RolePerm and go on loading scope
     * and entity data into the same instance; on failure the error stays on it and nothing is
     * copied.
     */
    private void getRole(String roleId, Role role) {
        DynamicObject roleObj = getRoleObj(roleId, role);
        if (roleObj != null) {
            convertRoleObj(roleObj, role);
        }
    }

    /**
     * Records a localized error on the role and returns null for a blank id or an id not found in
     * cache; both messages differ so the caller can tell them apart.
     */
    private DynamicObject getRoleObj(String roleId, Role role) {
        if (StringUtils.isBlank(roleId)) {
            NoCodePermImplUtils.addErrorPermResult(role,
                    ResManager.loadKDString("角色的主键不能为空。", "NoCodePermissionServiceImpl_1", "bos-mservice-permission"));
            return null;
        }
        DynamicObject roleObj = BusinessDataServiceHelper.loadSingleFromCache(roleId, "perm_role");
        if (roleObj == null) {
            NoCodePermImplUtils.addErrorPermResult(role,
                    ResManager.loadKDString("角色已不存在，请刷新后重试。", "NoCodePermissionServiceImpl_2", "bos-mservice-permission"));
            return null;
        }
        return roleObj;
    }

    /**
     * Copies stored fields onto the model. The app is read through the bizdomain_id property, and
     * the manage type, use type and role type go through their enums' of() lookups on the stored
     * string values.
     */
    private void convertRoleObj(DynamicObject roleObj, Role role) {
        role.setId(roleObj.getString("id"));
        role.setName(roleObj.getString("name"));
        role.setAppId(roleObj.getString("bizdomain_id"));
        role.setSystem(roleObj.getBoolean("issystem"));
        role.setDescription(roleObj.getString("remark"));
        role.setSortCode(roleObj.getInt("sortcode"));
        role.setAppManageType(AppManageTypeEnum.of(roleObj.getString("appmanagetype")));
        role.setAppUseType(AppUseTypeEnum.of(roleObj.getString("appusetype")));
        role.setRoleType(RoleTypeEnum.of(roleObj.getString("roletype")));
        role.setEnable(roleObj.getBoolean("enable"));
    }

    /**
     * The role step must run first because it may assign the id used by the scope, function, field
     * and data rule rows; any error it records stops the chain before scope or entity data is
     * touched. The cache is synced once at the end, after all writes.
     */
    public void saveRolePerm(RolePerm rolePerm) {
        if (rolePerm == null) {
            return;
        }
        log.info("NoCodePermissionServiceImpl.saveRolePerm开始保存角色权限：{}", rolePerm);
        for (Map.Entry<String, EntityPerm> entry : rolePerm.getEntityNumberPermMap().entrySet()) {
            log.info("NoCodePermissionServiceImpl.saveRolePerm开始保存角色的单据权限信息：{}", entry.getValue());
        }
        // 01、角色信息
        saveRole(rolePerm, false);
        // Also stops when the operation in saveRole reported errors, so no permission rows are
        // written for a role that was not saved.
        if (!rolePerm.isSuccess()) {
            return;
        }
        // 02、保存授权范围
        saveRoleScope(rolePerm);
        // 03、保存单据权限
        saveEntityPerm(rolePerm);
        // 同步缓存
        NoCodePermImplUtils.afterOperation("perm_role", "save", true, null);
    }

    /**
     * Reuses the loaded RolePerm: blanking the id makes saveRole create a new role, so scope rows,
     * function entries, field permissions and data rule links are all created for the new id. The
     * copy is never system and sorts after the app's highest sortcode, e.g. max 7 gives 8. On a
     * load failure the errors return without any save.
     */
    public RolePerm copyRolePerm(String roleId, String name) {
        log.info("NoCodePermissionServiceImpl.copyRolePerm开始复制角色权限：【源角色ID】{}【新角色名称】{}", roleId, name);
        RolePerm rolePerm = getRolePerm(roleId);
        if (rolePerm.isSuccess()) {
            rolePerm.setId("");
            rolePerm.setName(name);
            rolePerm.setSystem(false);
            rolePerm.setSortCode(getMaxSortCodeByAppId(rolePerm.getAppId()) + 1);
            saveRolePerm(rolePerm);
        }
        return rolePerm;
    }

    /**
     * SQL max over the app's t_perm_role rows. With no rows, max yields one SQL NULL row and
     * ResultSet.getInt reads NULL as 0; the no-row branch also gives 0, so the first copy in an
     * app gets sortcode 1.
     */
    private int getMaxSortCodeByAppId(String appId) {
        return DB.query(DBRoute.base,
                "select max(fsortcode) sortcode from t_perm_role where fbizdomainid = ?", new Object[]{appId},
                (ResultSet rs) -> {
                    if (rs.next()) {
                        return rs.getInt("sortcode");
                    }
                    return 0;
                });
    }

    /**
     * Loads the role, then its scope and entity permissions, into one RolePerm. If the role cannot
     * be loaded, the object returns with its errors and no scope or entity data.
     */
    public RolePerm getRolePerm(String roleId) {
        RolePerm rolePerm = new RolePerm();
        getRole(roleId, rolePerm);
        if (!rolePerm.isSuccess()) {
            log.info("NoCodePermissionServiceImpl.getRolePerm获取角色失败：{}", rolePerm.getErrors());
            return rolePerm;
        }
        // 01、获取授权范围
        loadRoleScope(rolePerm);
        // 02、获取单据权限
        loadEntityPerm(rolePerm);
        // 03、获取成功
        log.info("NoCodePermissionServiceImpl.getRolePerm完成获取角色权限信息：{}", rolePerm);
        for (Map.Entry<String, EntityPerm> entry : rolePerm.getEntityNumberPermMap().entrySet()) {
            log.info("NoCodePermissionServiceImpl.getRolePerm角色的单据权限信息：{}", entry.getValue());
        }
        return rolePerm;
    }

    /**
     * 加载授权范围
     * perm_userrole
     */
    private void loadRoleScope(RolePerm rolePerm) {
        // Each perm_userrole row of the role is either an org grant, when its user is 0 and only
        // the org is kept, or a user grant, whose org is ignored; this mirrors saveRoleScope,
        // which stores user grants under the root org.
        QFilter[] filters = NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm));
        Map<Object, DynamicObject> userRoleObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_userrole",
                "org,user",
                filters
        );
        userRoleObjMap.entrySet().forEach(entry -> {
            DynamicObject obj = entry.getValue();
            Long userId = obj.getLong("user_id");
            if (Objects.equals(userId, 0L)) {
                rolePerm.getAssignOrgIds()
                        .add(obj.getLong("org_id"));
            } else {
                rolePerm.getAssignUserIds().add(userId);
            }
        });
    }

    /**
     * The order matters: the data rule and function loaders create the EntityPerm entries and
     * PermItems, and loadFieldPerm can only attach denied fields to PermItems that
     * loadFunctionPerm has already added.
     */
    private void loadEntityPerm(RolePerm rolePerm) {
        // 01、获取数据规则
        loadDataRule(rolePerm);
        // 02、加载授权项
        loadFunctionPerm(rolePerm);
        // 03、获取字段权限
        loadFieldPerm(rolePerm);
    }

    /**
     * 加载数据规则。
     */
    private void loadDataRule(RolePerm rolePerm) {
        // 01、获取数据规则关系
        DynamicObject roleDataRuleObj = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_roledatarules",
                NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        // A role without a link row, or with a link whose datarules id is 0, has no data rules and
        // leaves its EntityPerms untouched; a header missing from cache is treated the same way.
        if (roleDataRuleObj == null) {
            return;
        }
        long dataRulesId = roleDataRuleObj.getLong("datarules_id");
        if (dataRulesId == 0) {
            return;
        }
        // 02、获取数据规则
        DynamicObject dataRulesObj = BusinessDataServiceHelper.loadSingleFromCache(
                dataRulesId,
                "perm_datarules");
        if (dataRulesObj == null) {
            return;
        }
        // 03、获取授权权限单据设置的所有数据规则ID
        DynamicObjectCollection entryEntityCol = dataRulesObj.getDynamicObjectCollection("entryentity");
        // Creates an EntityPerm for every header entry with an entity and maps its rule id to that
        // entity; entries without an entity are skipped. The map only supplies the ids to load;
        // results are matched back by each rule's own entity below.
        Map<Long, String> dataRuleEntityMap = new HashMap<>(entryEntityCol.size());
        for (DynamicObject entryObj : entryEntityCol) {
            EntityPerm entityPerm = getEntityPerm(rolePerm, entryObj);
            if (entityPerm == null) {
                continue;
            }
            long dataRuleId = entryObj.getLong("datarule_id");
            dataRuleEntityMap.put(dataRuleId, entityPerm.getEntityNumber());
        }
        if (dataRuleEntityMap.isEmpty()) {
            return;
        }
        // 04、获取所有数据规则
        QFilter idFilter = new QFilter("id", "in", dataRuleEntityMap.keySet());
        QFilter[] filters = new QFilter[]{
                idFilter
        };
        // A loaded rule whose entity has no EntityPerm in the RolePerm is only logged; one that
        // matches fills that entity's DataRule.
        Map<Object, DynamicObject> dataRuleObjMap = BusinessDataServiceHelper.loadFromCache("perm_datarule",
                "id,entity,nocoderule",
                filters);
        dataRuleObjMap.entrySet().forEach(entry -> {
            DynamicObject dataRuleObj = entry.getValue();
            // 单据标识
            String entityNumber = dataRuleObj.getString("entity_id");
            EntityPerm entityPerm = rolePerm.getEntityNumberPermMap().get(entityNumber);
            if (entityPerm != null) {
                // The EntityPerm's existing DataRule is filled in place with the stored id and the
                // parsed nocoderule text, so saveDataRule later sees the same object.
                DataRule dataRule = entityPerm.getDataRule();
                dataRule.setId(dataRuleObj.getLong("id"));
                dataRule.parseNoCodeRule(dataRuleObj.getString("nocoderule"));
            }
            log.info(entityNumber + "：数据规则：" + (entityPerm == null ? null : entityPerm.getDataRule()));
        });
    }

    /**
     * Each roleperm entry adds one PermItem keyed by its permitem id under its entity; entries
     * without an entity are skipped, and a repeated item id replaces the earlier PermItem with a
     * fresh one.
     */
    private void loadFunctionPerm(RolePerm rolePerm) {
        // 获取授权权限关系
        DynamicObject rolePermObj = BusinessDataServiceHelper.loadSingleFromCache("perm_roleperm",
                NoCodePermImplUtils.getRoleIdFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        if (rolePermObj == null) {
            return;
        }
        // 定位到授权权限单据
        DynamicObjectCollection rolePermCol = rolePermObj.getDynamicObjectCollection("roleperm");
        for (DynamicObject entryObj : rolePermCol) {
            EntityPerm entityPerm = getEntityPerm(rolePerm, entryObj);
            if (entityPerm == null) {
                continue;
            }
            Map<String, PermItem> permItemMap = entityPerm.getPermItemMap();
            String permItemId = entryObj.getString("permitem_id");
            permItemMap.put(permItemId, new PermItem(permItemId));
        }
    }

    /**
     * Follows role to perm_rolefieldperm to perm_fieldperm and adds each fieldrule's field name to
     * the denied properties of the matching PermItem. Rules with no field name or no entity, and
     * rules for items the role does not hold, are skipped, so a denied field only appears under an
     * item the role grants.
     */
    private void loadFieldPerm(RolePerm rolePerm) {
        DynamicObject roleFieldPermObj = BusinessDataServiceHelper.loadSingleFromCache("perm_rolefieldperm",
                NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        if (roleFieldPermObj == null) {
            return;
        }
        String fieldPermId = roleFieldPermObj.getString("fieldperm_id");
        if (StringUtils.isBlank(fieldPermId)) {
            return;
        }
        DynamicObject fieldPermObj = BusinessDataServiceHelper.loadSingleFromCache(fieldPermId, "perm_fieldperm");
        if (fieldPermObj == null) {
            return;
        }
        DynamicObjectCollection fieldRuleCol = fieldPermObj.getDynamicObjectCollection("fieldrule");
        for (DynamicObject entryObj : fieldRuleCol) {
            String property = entryObj.getString("fieldname");
            if (StringUtils.isBlank(property)) {
                continue;
            }
            DynamicObject entityObj = entryObj.getDynamicObject("entitytype");
            if (entityObj == null) {
                continue;
            }
            String entityNumber = entityObj.getString("number");
            // An entity named only in field rules still gets an EntityPerm, with no items, which
            // then ends processing of that rule.
            EntityPerm entityPerm = rolePerm.getEntityNumberPermMap().computeIfAbsent(
                    entityNumber,
                    v -> new EntityPerm(entityObj.getString("id"), entityNumber));
            Map<String, PermItem> permItemMap = entityPerm.getPermItemMap();
            if (CollectionUtils.isEmpty(permItemMap)) {
                continue;
            }
            PermItem permItem = permItemMap.get(entryObj.getString("permitem_id"));
            if (permItem != null) {
                permItem.getNoPermProperties().add(property);
            }
        }
    }

    /**
     * 获取实体权限。
     * 有则直接返回，没有则新增返回
     */
    private EntityPerm getEntityPerm(RolePerm rolePerm, DynamicObject entryObj) {
        // Shared by the data rule and function loaders so both write into a single EntityPerm per
        // entity number; returns null for an entry without an entity object.
        DynamicObject entityObj = entryObj.getDynamicObject("entity");
        if (entityObj == null) {
            return null;
        }
        String entityNumber = entityObj.getString("number");
        return rolePerm.getEntityNumberPermMap().computeIfAbsent(entityNumber,
                v -> new EntityPerm(entityObj.getString("id"), entityNumber));
    }

    /**
     * 保存授权范围
     * perm_userrole
     */
    private void saveRoleScope(RolePerm rolePerm) {
        // Nothing is written for a RolePerm that already carries errors.
        if (!rolePerm.isSuccess()) {
            return;
        }
        log.info("NoCodePermissionServiceImpl.saveRoleScope开始保存角色权限范围：【组织】{}【用户】{}",
                rolePerm.getAssignOrgIds(), rolePerm.getAssignUserIds());
        // Delete and insert run in one transHandle call. Existing scope rows of the role are
        // always removed first, so a RolePerm with no orgs and no users leaves the role with no
        // scope rows.
        NoCodePermImplUtils.transHandle(rolePerm, objects -> {
            // 删除所有角色授权范围
            deleteRoleScope(NoCodePermImplUtils.toRoleIds(rolePerm));
            // 新增授权范围
            int count = rolePerm.getAssignOrgIds().size() + rolePerm.getAssignUserIds().size();
            if (count == 0) {
                return null;
            }
            DynamicObjectType userRoleType = EntityMetadataCache.getDataEntityType("perm_userrole");
            // Ids are generated in one batch sized to the org count plus the user count, e.g. 2
            // orgs and 3 users ask for 5 ids; setRoleScopeCommonProperty takes them from the front
            // of this mutable list.
            String[] ids = ORM.create().genStringIds("perm_userrole", count);
            List<String> newIds = Arrays.stream(ids).collect(Collectors.toList());
            List<DynamicObject> roleScopeObjList = new ArrayList<>(count);
            if (!CollectionUtils.isEmpty(rolePerm.getAssignOrgIds())) {
                for (Long orgId : rolePerm.getAssignOrgIds()) {
                    DynamicObject roleScopeObj = (DynamicObject) userRoleType.createInstance();
                    roleScopeObjList.add(roleScopeObj);
                    roleScopeObj.set("org", orgId);
                    setRoleScopeCommonProperty(rolePerm, roleScopeObj, newIds);
                }
            }
            if (!CollectionUtils.isEmpty(rolePerm.getAssignUserIds())) {
                // User grants are stored against the root org so each row still has an org;
                // loadRoleScope and getUserRoleIds tell them apart by the non-zero user.
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                for (Long userId : rolePerm.getAssignUserIds()) {
                    DynamicObject roleScopeObj = (DynamicObject) userRoleType.createInstance();
                    roleScopeObjList.add(roleScopeObj);
                    roleScopeObj.set("org", rootOrgId);
                    roleScopeObj.set("user", userId);
                    setRoleScopeCommonProperty(rolePerm, roleScopeObj, newIds);
                }
            }
            // Saves only when no error has been recorded on rolePerm and at least one row was
            // built.
            if (rolePerm.isSuccess() && (!roleScopeObjList.isEmpty())) {
                SaveServiceHelper.save(roleScopeObjList.toArray(new DynamicObject[0]));
            }
            return null;
        });
    }

    /**
     * Takes the next pre-generated id, or generates a single id when the batch is used up, then
     * stamps the role id and the fixed scope attributes that org rows and user rows share.
     */
    private void setRoleScopeCommonProperty(RolePerm rolePerm, DynamicObject roleScopeObj, List<String> newIds) {
        String id;
        if (newIds.isEmpty()) {
            id = ORM.create().genStringId("perm_userrole");
        } else {
            id = newIds.remove(0);
        }
        roleScopeObj.set("id", id);
        roleScopeObj.set("role", rolePerm.getId());
        roleScopeObj.set("includesuborg", "1");
        roleScopeObj.set("source", "2");
        roleScopeObj.set("dimtype", "bos_org");
    }

    /**
     * 保存实体权限
     * 权限到字段级
     * <p>
     * 01、实体功能权限
     * 02、字段权限
     * 03、数据规则
     */
    private void saveEntityPerm(RolePerm rolePerm) {
        // 有效性校验
        if (!validateEntityPerm(rolePerm)) {
            return;
        }
        // An empty map also gets here, after validateEntityPerm has deleted every entity
        // permission of the role; the steps below then clear the function entries again, delete
        // field permissions again and skip data rules.
        Map<String, EntityPerm> entityPermMap = rolePerm.getEntityNumberPermMap();
        log.info("NoCodePermissionServiceImpl.saveEntityPerm开始保存实体权限信息：{}", entityPermMap.keySet());
        int count = entityPermMap.size();
        // 准备授权项
        Map<String, DataRule> entityDataRuleMap = new HashMap<>(count);
        Map<EntityPerm, Map<String, PermItem>> entityPermFieldMap = new HashMap<>(count);
        // 获取角色功能权限数据
        DynamicObject rolePermObj = NoCodePermImplUtils.loadSingle("perm_roleperm",
                NoCodePermImplUtils.getRoleIdFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        // There is one function permission header per role, created with its roleid when none
        // exists; its entry collection is rebuilt from scratch on every save.
        if (rolePermObj == null) {
            rolePermObj = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
            rolePermObj.set("roleid", rolePerm.getId());
        }
        // 定位到授权权限单据
        DynamicObject finalRolePermObj = rolePermObj;
        // Inside the transaction the roleperm entries are cleared and regenerated from every
        // EntityPerm, and the loop also collects each entity's DataRule and the items carrying
        // denied fields for the two steps after it. When no entry results, because no entity has
        // items, the header is deleted instead of saved.
        NoCodePermImplUtils.transHandle(rolePerm, objects -> {
            // 清空实体条目
            DynamicObjectCollection rolePermCol = finalRolePermObj.getDynamicObjectCollection("roleperm");
            NoCodePermImplUtils.clearEntryEntity(rolePermCol, null);
            // 遍历实体信息，获取权限项
            for (Map.Entry<String, EntityPerm> entry : entityPermMap.entrySet()) {
                EntityPerm entityPerm = entry.getValue();
                // 获取数据规则
                DataRule dataRule = entityPerm.getDataRule();
                entityDataRuleMap.put(entry.getKey(), dataRule);
                // 生成授权权限单据分录
                genRolePermEntry(rolePerm, entityPerm, rolePermCol, entityPermFieldMap);
            }
            if (rolePermCol.isEmpty()) {
                deleteRoleFunctionPerm(NoCodePermImplUtils.toRoleIds(rolePerm));
            } else {
                // 保存授权权限单据
                NoCodePermUtils.setDynamicObjectCommonProperty(finalRolePermObj);
                SaveServiceHelper.save(new DynamicObject[]{finalRolePermObj});
            }
            return null;
        });
        // 字段权限
        saveRoleFieldPerm(rolePerm, entityPermFieldMap);
        // 数据规则
        saveDataRule(rolePerm, entityDataRuleMap);
    }

    /**
     * 校验实体权限是否正常
     * true：正常
     * false：不正常
     */
    private boolean validateEntityPerm(RolePerm rolePerm) {
        if (!rolePerm.isSuccess()) {
            return false;
        }
        Map<String, EntityPerm> entityPermMap = rolePerm.getEntityNumberPermMap();

        // No entities means the role grants nothing per entity, so all its function, data rule and
        // field permissions are deleted and saving continues as valid.
        if (CollectionUtils.isEmpty(entityPermMap)) {
            deleteEntityPerm(NoCodePermImplUtils.toRoleIds(rolePerm));
            return true;
        }
        // Only the VIEW_ALL and OWN app use types restrict what may be set: such a role must carry
        // permissions for exactly one entity, perm_nocode_publicentity. Anything else records a
        // localized error and stops the entity save; other use types pass unchecked.
        if (rolePerm.getAppUseType() != AppUseTypeEnum.VIEW_ALL
                && rolePerm.getAppUseType() != AppUseTypeEnum.OWN) {
            return true;
        }
        if (entityPermMap.size() != 1
                || !entityPermMap.containsKey("perm_nocode_publicentity")) {
            NoCodePermImplUtils.addErrorPermResult(rolePerm,
                    ResManager.loadKDString("应用使用权是“可以使用自己录入的表单记录”时，请设置公共基础资料的权限项。", "NoCodePermissionServiceImpl_3", "bos-mservice-permission"));
            return false;
        }
        return true;
    }

    /**
     * Adds one roleperm entry per PermItem of the entity, stamped with entity, item, app, role id
     * and a fixed control mode; an EntityPerm without items adds no entry.
     */
    private void genRolePermEntry(RolePerm rolePerm, EntityPerm entityPerm,
                                  DynamicObjectCollection rolePermCol,
                                  Map<EntityPerm, Map<String, PermItem>> entityPermFieldMap) {
        Map<String, PermItem> permItemMap = entityPerm.getPermItemMap();
        for (Map.Entry<String, PermItem> permEntry : permItemMap.entrySet()) {
            PermItem permItem = permEntry.getValue();
            DynamicObject permItemObj = rolePermCol.addNew();
            permItemObj.set("entity", entityPerm.getEntityNumber());
            permItemObj.set("permitem", permEntry.getKey());
            permItemObj.set("bizapp", rolePerm.getAppId());
            permItemObj.set("droleid", rolePerm.getId());
            permItemObj.set("controlmode", "10");
            // Items with denied fields are grouped by EntityPerm and item id for
            // saveRoleFieldPerm; items without any leave no field rule.
            if (!CollectionUtils.isEmpty(permItem.getNoPermProperties())) {
                entityPermFieldMap.computeIfAbsent(entityPerm, v -> new HashMap<>())
                        .put(permEntry.getKey(), permItem);
            }
        }
    }

    /**
     * When no item has denied fields, the role's field permission objects are deleted. Otherwise
     * the link row and its perm_fieldperm are reused when found or created, the fieldrule entries
     * are rebuilt from scratch, and the field permission is saved before the link so the link can
     * store its primary key.
     */
    private void saveRoleFieldPerm(RolePerm rolePerm,
                                   Map<EntityPerm, Map<String, PermItem>> entityPermFieldMap) {
        if (CollectionUtils.isEmpty(entityPermFieldMap)) {
            deleteRoleFieldPerm(NoCodePermImplUtils.toRoleIds(rolePerm));
            return;
        }
        DynamicObject fieldPermObj = null;
        DynamicObject roleFieldPermObj = NoCodePermImplUtils.loadSingle("perm_rolefieldperm",
                NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        if (roleFieldPermObj == null) {
            roleFieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_rolefieldperm");
            roleFieldPermObj.set("role", rolePerm.getId());
        } else {
            String fieldPermId = roleFieldPermObj.getString("fieldperm_id");
            if (StringUtils.isNotBlank(fieldPermId)) {
                fieldPermObj = NoCodePermImplUtils.loadSingle(fieldPermId, "perm_fieldperm");
            }
        }
        // Also covers a link whose fieldperm id is blank or no longer loads. A new perm_fieldperm
        // uses one generated id as both id and number and takes the role name.
        if (fieldPermObj == null) {
            fieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_fieldperm");
            String fieldPermId = ORM.create().genStringId("perm_fieldperm");
            fieldPermObj.set("id", fieldPermId);
            fieldPermObj.set("number", fieldPermId);
            fieldPermObj.set("name", rolePerm.getName());
        }
        DynamicObject finalFieldPermObj = fieldPermObj;
        DynamicObject finalRoleFieldPermObj = roleFieldPermObj;
        // Each denied property of each item becomes one fieldrule entry; e.g. item X with denied
        // fields a and b on entity E yields two entries for E and X.
        NoCodePermImplUtils.transHandle(rolePerm, objects -> {
            // 清空分录
            DynamicObjectCollection fieldRuleCol = finalFieldPermObj.getDynamicObjectCollection("fieldrule");
            NoCodePermImplUtils.clearEntryEntity(fieldRuleCol, null);
            // 遍历实体信息，获取权限项
            for (Map.Entry<EntityPerm, Map<String, PermItem>> entry : entityPermFieldMap.entrySet()) {
                EntityPerm entityPerm = entry.getKey();
                Map<String, PermItem> permItemMap = entry.getValue();
                for (Map.Entry<String, PermItem> permEntry : permItemMap.entrySet()) {
                    PermItem permItem = permEntry.getValue();
                    for (String property : permItem.getNoPermProperties()) {
                        DynamicObject fieldRuleObj = fieldRuleCol.addNew();
                        fieldRuleObj.set("bizapp", rolePerm.getAppId());
                        fieldRuleObj.set("entitytype", entityPerm.getEntityNumber());
                        fieldRuleObj.set("permitem", permEntry.getKey());
                        fieldRuleObj.set("fieldname", property);
                        fieldRuleObj.set("rowcondition", "10");
                    }
                }
            }
            // The link is saved after the field permission so the pk stored just below already
            // exists; a new link gets its role from creation above.
            SaveServiceHelper.save(new DynamicObject[]{finalFieldPermObj});
            finalRoleFieldPermObj.set("fieldperm", finalFieldPermObj.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{finalRoleFieldPermObj});
            return null;
        });
    }

    /**
     * 保存数据规则
     *
     * @param rolePerm 角色权限
     * @param entityDataRuleMap key：实体，value：实体的数据规则
     */
    private void saveDataRule(RolePerm rolePerm, Map<String, DataRule> entityDataRuleMap) {
        log.info("NoCodePermissionServiceImpl.saveDataRule开始保存数据规则：{}",
                entityDataRuleMap.keySet());
        // The map holds one DataRule per entity of the RolePerm, so it is empty only when the role
        // has no entities, a case validateEntityPerm has already cleaned up.
        if (CollectionUtils.isEmpty(entityDataRuleMap)) {
            return;
        }
        // 获取全局数据规则关联关系
        DynamicObject roleDataRuleObj = getRoleDataRules(rolePerm);
        // 获取全局数据规则
        DynamicObject dataRulesObj = getDataRules(rolePerm, roleDataRuleObj);
        // The link row is saved only when it was built in memory rather than read from the
        // database; an existing link is left unchanged and its header is saved by the inner
        // saveDataRule.
        NoCodePermImplUtils.transHandle(rolePerm, object -> {
            // 存储全局实体数据规则设置
            saveDataRule(rolePerm, entityDataRuleMap, dataRulesObj);
            if (!roleDataRuleObj.getDataEntityState().getFromDatabase()) {
                roleDataRuleObj.set("datarules", dataRulesObj.getPkValue());
                SaveServiceHelper.save(new DynamicObject[]{roleDataRuleObj});
            }
            return null;
        });
    }

    /**
     * Loads the role's perm_roledatarules link for update, or builds one in memory with a fresh
     * long id and the role. The new object is not saved here; saveDataRule decides that from its
     * database state.
     */
    private DynamicObject getRoleDataRules(RolePerm rolePerm) {
        DynamicObject roleDataRuleObj = NoCodePermImplUtils.loadSingle("perm_roledatarules",
                NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        if (roleDataRuleObj == null) {
            roleDataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_roledatarules");
            long roleDataRuleId = ORM.create().genLongId("perm_roledatarules");
            roleDataRuleObj.set("id", roleDataRuleId);
            roleDataRuleObj.set("role", rolePerm.getId());
            NoCodePermUtils.setDynamicObjectMaintenance(roleDataRuleObj);
        }
        return roleDataRuleObj;
    }

    /**
     * Returns the header referenced by the link, reloaded by its primary key for update, or a new
     * one with a generated long id, numbered with the role id and named after the role.
     */
    private DynamicObject getDataRules(RolePerm rolePerm, DynamicObject roleDataRuleObj) {
        DynamicObject dataRulesObj = roleDataRuleObj.getDynamicObject("datarules");
        if (dataRulesObj == null) {
            dataRulesObj = BusinessDataServiceHelper.newDynamicObject("perm_datarules");
            long dataRulesId = ORM.create().genLongId("perm_datarules");
            dataRulesObj.set("id", dataRulesId);
            dataRulesObj.set("number", rolePerm.getId());
            dataRulesObj.set("name", rolePerm.getName());
            NoCodePermUtils.setDynamicObjectCommonProperty(dataRulesObj);
        } else {
            dataRulesObj = NoCodePermImplUtils.loadSingle(dataRulesObj.getPkValue(), "perm_datarules");
        }
        return dataRulesObj;
    }

    /**
     * Rebuilds the header's entries: old entries are cleared while their rule ids are recorded,
     * this role's previous custom rules are deleted, and per entity either a stored non-custom
     * rule of the same type is linked or a new perm_datarule is created. New rules are saved
     * before the header that refers to them.
     */
    private void saveDataRule(RolePerm rolePerm, Map<String, DataRule> entityDataRuleMap,
                              DynamicObject dataRulesObj) {
        // 获取分录，并清空以前的单据，记录以前的数据规则ID
        DynamicObjectCollection dataRulesEntity = dataRulesObj.getDynamicObjectCollection("entryentity");
        List<Long> roleDataRuleIds = new ArrayList<>(dataRulesEntity.size());
        // The callback receives each removed entry and records its datarule id; the list tells
        // getEntityCommonDataRuleObjMap which custom rules belonged to this role.
        NoCodePermImplUtils.clearEntryEntity(dataRulesEntity, params -> {
            DynamicObject entryObj = (DynamicObject) params[0];
            roleDataRuleIds.add(entryObj.getLong("datarule_id"));
            return roleDataRuleIds;
        });
        int count = entityDataRuleMap.size();
        // 删除奇葩数据规则，并返回可用于保存的数据规则，key：类型，value：key：实体，value：数据规则
        Map<DataRuleTypeEnum, Map<String, DynamicObject>> typeEntityDataRuleObjMap =
                getEntityCommonDataRuleObjMap(rolePerm.getEntityNumberPermMap().keySet(), roleDataRuleIds);
        int index = 0;
        // One id per entity is generated up front; index advances only when a new rule is created,
        // so it never passes count.
        long[] ids = ORM.create().genLongIds("perm_datarule", count);
        List<DynamicObject> dataRuleObjList = new ArrayList<>(count);
        String emptyRule = getEmptyRule();
        DynamicObject dataRuleAppObj = null;
        Map<Object, DynamicObject> dataRuleEntityObjMap = null;
        DynamicObject dataRulesAppObj = null;
        Map<Object, DynamicObject> dataRulesEntityObjMap = null;

        for (Map.Entry<String, DataRule> dataRuleEntry : entityDataRuleMap.entrySet()) {
            String entityNumber = dataRuleEntry.getKey();
            DataRule dataRule = dataRuleEntry.getValue();
            DynamicObject dataRuleObj = null;
            // 判断是否存在，存在直接取，不存在则新建
            Map<String, DynamicObject> entityDataRuleObjMap = typeEntityDataRuleObjMap.get(dataRule.getType());
            if (entityDataRuleObjMap != null) {
                dataRuleObj = entityDataRuleObjMap.get(entityNumber);
            }
            long dataRuleId;
            if (dataRuleObj == null) {
                // 创建与单据关联的普通规则
                dataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
                dataRuleObjList.add(dataRuleObj);

                dataRuleId = ids[index++];
                dataRuleObj.set("id", dataRuleId);

                // The app and entity reference objects are resolved once, from the first new
                // rule's metadata, and reused for every later new rule.
                if (dataRuleAppObj == null) {
                    dataRuleAppObj = getDataRuleRefAppObj(rolePerm, dataRuleObj);
                }
                if (dataRuleEntityObjMap == null) {
                    dataRuleEntityObjMap = getDataRuleRefEntityObj(entityDataRuleMap.keySet(), dataRuleObj);
                }
                convertDataRuleObj(dataRuleAppObj, dataRuleObj, dataRuleEntityObjMap, dataRuleEntry, emptyRule);
            } else {
                dataRuleId = dataRuleObj.getLong("id");
            }
            // 赋值
            dataRule.setId(dataRuleId);
            // 构建数据规则
            DynamicObject dataRulesEntry = dataRulesEntity.addNew();
            // The header entry resolves its own app and entity references once from the entry's
            // metadata and points at the reused or new rule; that rule's id has also been written
            // back onto the caller's DataRule.
            if (dataRulesAppObj == null) {
                dataRulesAppObj = getDataRuleRefAppObj(rolePerm, dataRulesEntry);
            }
            if (dataRulesEntityObjMap == null) {
                dataRulesEntityObjMap = getDataRuleRefEntityObj(entityDataRuleMap.keySet(), dataRulesEntry);
            }
            dataRulesEntry.set("bizapp", dataRulesAppObj);
            dataRulesEntry.set("entity", dataRulesEntityObjMap.get(entityNumber));
            dataRulesEntry.set("datarule", dataRuleObj);
        }
        // Only newly built rules are saved here; reused rules are linked from the header without
        // being written again.
        if (!dataRuleObjList.isEmpty()) {
            SaveServiceHelper.save(dataRuleObjList.toArray(new DynamicObject[0]));
        }
        // 保存角色数据规则
        SaveServiceHelper.save(new DynamicObject[]{dataRulesObj});
    }

    /**
     * Fills a new perm_datarule: number and name are "NOCODE-" plus the type value plus the id,
     * e.g. type value V and id 123 give NOCODE-V123. The condition read by getDataRuleFilters
     * comes from nocoderule, while rule holds an empty FilterCondition's JSON, and one entry ties
     * the rule to the VIEW item.
     */
    private void convertDataRuleObj(DynamicObject dataRuleAppObj, DynamicObject dataRuleObj,
                                    Map<Object, DynamicObject> dataRuleEntityObjMap,
                                    Map.Entry<String, DataRule> dataRuleEntry,
                                    String emptyRule) {
        long dataRuleId = dataRuleObj.getLong("id");
        // 应用
        dataRuleObj.set("bizapp", dataRuleAppObj);
        // 实体
        dataRuleObj.set("entity", dataRuleEntityObjMap.get(dataRuleEntry.getKey()));
        // 编码
        DataRule dataRule = dataRuleEntry.getValue();
        String number = "NOCODE-"
                + dataRule.getType().getValue()
                + dataRuleId;
        dataRuleObj.set("number", number);
        dataRuleObj.set("name", number);
        // 无代码规则
        dataRuleObj.set("nocoderule", dataRule.toNoCodeRuleField());
        // 固定值
        dataRuleObj.set("rule", emptyRule);
        dataRuleObj.set("isdetail", "1");
        // 公共属性
        NoCodePermUtils.setDynamicObjectCommonProperty(dataRuleObj);
        // 权限项，查看
        DynamicObjectCollection dataRuleEntryCol = dataRuleObj.getDynamicObjectCollection("entryentity");
        DynamicObject dataRuleEntryObj = dataRuleEntryCol.addNew();
        dataRuleEntryObj.set("permitem", PermItemEnum.VIEW.getId());
        dataRuleEntryObj.set("datarule", dataRuleId);
    }

    /**
     * Loads from cache, in one call, the basedata objects for all entity numbers, using the type
     * behind the given object's entity property; callers look the result up by entity number.
     */
    private Map<Object, DynamicObject> getDataRuleRefEntityObj(Collection<String> entityNumbers, DynamicObject object) {
        DynamicObjectType refType = (DynamicObjectType) ((BasedataProp) object.getDynamicObjectType()
                .getProperty("entity")).getComplexType();
        return BusinessDataServiceHelper.loadFromCache(entityNumbers.toArray(new String[0]), refType);
    }

    /**
     * Loads the role's app as the basedata type behind the object's bizapp property.
     */
    private DynamicObject getDataRuleRefAppObj(Role role, DynamicObject object) {
        DynamicObjectType refType = (DynamicObjectType) ((BasedataProp) object.getDynamicObjectType()
                .getProperty("bizapp")).getComplexType();
        return BusinessDataServiceHelper.loadSingleFromCache(role.getAppId(), refType);
    }

    /**
     * Computed once per save; every new rule stores this same JSON string.
     */
    private String getEmptyRule() {
        // 空条件数据规则固定的序列化字段
        FilterCondition emptyFilterCondition = new FilterCondition();
        return SerializationUtils.toJsonString(emptyFilterCondition);
    }

    /**
     * Scans every perm_datarule on the role's entities, whichever role owns it. Blank nocoderule
     * rules are ignored, custom rules are deleted only when this role's previous entries listed
     * them, and every other rule is returned grouped by type, then entity, for reuse.
     */
    private Map<DataRuleTypeEnum, Map<String, DynamicObject>> getEntityCommonDataRuleObjMap(Collection entityNumbers,
                                                                                            List<Long> roleDataRuleIds) {
        Map<DataRuleTypeEnum, Map<String, DynamicObject>> typeEntityDataRuleObjMap = new HashMap<>(entityNumbers.size());

        QFilter entityFilter = new QFilter("entity", "in", entityNumbers);
        QFilter[] filters = new QFilter[]{
                entityFilter
        };
        Map<Object, DynamicObject> dataRuleMap = BusinessDataServiceHelper.loadFromCache(
                "perm_datarule",
                filters);
        List<Long> deleteDataRuleIds = new ArrayList<>(roleDataRuleIds.size());
        for (Map.Entry<Object, DynamicObject> entry : dataRuleMap.entrySet()) {
            DynamicObject dataRuleObj = entry.getValue();
            DynamicObject entityObj = dataRuleObj.getDynamicObject("entity");
            if (entityObj == null) {
                continue;
            }
            String noCodeRule = dataRuleObj.getString("nocoderule");
            if (StringUtils.isBlank(noCodeRule)) {
                // 不需要关心空的数据规则，重新设置覆盖，不为空的可以使用
                continue;
            }
            DataRule dataRule = DataRule.toDataRule(noCodeRule);
            // A custom rule from another role is neither deleted nor offered for reuse.
            if (dataRule.getType() == DataRuleTypeEnum.CUSTOM) {
                // 自定义的规则删除
                long id = dataRuleObj.getLong("id");
                // 切换的情况下，删除以前设置的数据规则
                if (roleDataRuleIds.contains(id)) {
                    deleteDataRuleIds.add(id);
                }
            } else {
                // 可用数据规则
                typeEntityDataRuleObjMap.computeIfAbsent(dataRule.getType(), v -> new HashMap<>(4))
                        .put(entityObj.getString("id"), dataRuleObj);
            }
        }
        if (!deleteDataRuleIds.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", deleteDataRuleIds);
            NoCodePermImplUtils.delete("perm_datarule", idFilter);
        }
        return typeEntityDataRuleObjMap;
    }

    /**
     * Needs an id; the single id goes through the same private delete as deleteRoleByAppId, with
     * errors recorded on the passed role.
     */
    public void deleteRole(Role role) {
        if (role == null) {
            return;
        }
        if (StringUtils.isBlank(role.getId())) {
            NoCodePermImplUtils.addErrorPermResult(role,
                    ResManager.loadKDString("角色不能为空。", "NoCodePermissionServiceImpl_4", "bos-mservice-permission"));
            return;
        }
        deleteRole(role, NoCodePermImplUtils.toRoleIds(role));
    }

    /**
     * Deletes every role of the app in the fixed group, enabled or not. The ids come from a
     * DataSet query closed by try-with-resources, and every failure is reported on the one passed
     * Role.
     */
    public void deleteRoleByAppId(Role role) {
        if (role == null) {
            return;
        }
        if (StringUtils.isBlank(role.getAppId())) {
            NoCodePermImplUtils.addErrorPermResult(role,
                    ResManager.loadKDString("应用不能为空。", "NoCodePermissionServiceImpl_5", "bos-mservice-permission"));
            return;
        }
        QFilter[] filters = new QFilter[]{
                getRoleByAppIdFilter(Collections.singletonList(role.getAppId()))
        };
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("NoCodePermissionServiceImpl.deleteRoleByAppId.perm_role",
                "perm_role", "id", filters, "")) {
            List<String> roleIds = new ArrayList<>();
            for (Row row : dataSet) {
                roleIds.add(row.getString("id"));
            }
            deleteRole(role, roleIds);
        }
    }

    /**
     * Dependent permission data is removed first inside transHandle, then the roles through the
     * delete operation, which runs only if no error was recorded. Every id maps to the same Role
     * in roleMap, so operation errors for any of them are reported on it. An empty id list does
     * nothing.
     */
    private void deleteRole(Role role, List<String> roleIds) {
        if (CollectionUtils.isEmpty(roleIds)) {
            return;
        }
        Map<Object, IPermResult> roleMap = new HashMap<>(roleIds.size());
        for (String roleId : roleIds) {
            roleMap.put(roleId, role);
        }
        log.info("NoCodePermissionServiceImpl.deleteRole要执行删除的角色ID：{}", roleIds);
        // 实体权限
        NoCodePermImplUtils.transHandle(role, args -> {
            // 删除授权范围
            deleteRoleScope(roleIds);
            // 删除实体权限
            deleteEntityPerm(roleIds);
            return null;
        });
        // A failure while deleting dependent rows leaves the role rows and the cache untouched.
        if (role.isSuccess()) {
            String[] roleIdArr = roleIds.toArray(new String[0]);
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    NoCodePermImplUtils.OPERATION_NOCODE_DELETE,
                    "perm_role", roleIdArr,
                    NoCodePermImplUtils.getOperateOption());
            NoCodePermImplUtils.convertPermResult(operationResult, roleMap);
            NoCodePermImplUtils.afterOperation("perm_role", "delete",
                    true, roleIds);
        }
    }

    /**
     * Removes every perm_userrole row of the given roles, org grants and user grants alike.
     */
    private void deleteRoleScope(List<String> roleIds) {
        NoCodePermImplUtils.delete(
                "perm_userrole",
                NoCodePermImplUtils.getRoleFilter(roleIds));
    }

    /**
     * Function permissions of all ids go in one delete, while data rules and field permissions use
     * the per-role helpers below.
     */
    private void deleteEntityPerm(List<String> roleIds) {
        // 功能权限
        deleteRoleFunctionPerm(roleIds);
        // Each role has its own link rows, so they are deleted role by role.
        for (String roleId : roleIds) {
            // 数据规则
            deleteRoleDataRule(Collections.singletonList(roleId));
            // 字段权限
            deleteRoleFieldPerm(Collections.singletonList(roleId));
        }
    }

    /**
     * perm_roleperm is keyed by roleid, so it takes getRoleIdFilter rather than the getRoleFilter
     * used for the other link entities.
     */
    private void deleteRoleFunctionPerm(List<String> roleIds) {
        NoCodePermImplUtils.delete("perm_roleperm",
                NoCodePermImplUtils.getRoleIdFilter(roleIds));
    }

    /**
     * Loads one link row, so it expects a single-role list, as deleteEntityPerm supplies. Deletes
     * the link, then the custom rules listed in its header, then the header; non-custom rules
     * stay, since getEntityCommonDataRuleObjMap offers them for reuse to any role on the same
     * entity.
     */
    private void deleteRoleDataRule(List<String> roleIds) {
        DynamicObject roleDataRuleObj = BusinessDataServiceHelper.loadSingleFromCache("perm_roledatarules",
                NoCodePermImplUtils.getRoleFilters(roleIds));
        if (roleDataRuleObj == null) {
            return;
        }
        NoCodePermImplUtils.delete(roleDataRuleObj.getDynamicObjectType(),
                new Object[]{roleDataRuleObj.getPkValue()});
        DynamicObject dataRulesObj = roleDataRuleObj.getDynamicObject("datarules");
        if (dataRulesObj == null) {
            return;
        }
        // The header is reloaded by its key so its entry collection can be read.
        Object dataRulesId = dataRulesObj.getPkValue();
        dataRulesObj = BusinessDataServiceHelper.loadSingleFromCache(dataRulesId, "perm_datarules");
        if (dataRulesObj == null) {
            return;
        }
        DynamicObjectCollection dataRulesEntity = dataRulesObj.getDynamicObjectCollection("entryentity");
        // 01、删除数据规则
        List<Long> dataRuleIds = new ArrayList<>(dataRulesEntity.size());
        for (DynamicObject entryObj : dataRulesEntity) {
            dataRuleIds.add(entryObj.getLong("datarule_id"));
        }
        deleteCustomDataRule(dataRuleIds);
        // 02、删除数据规则关系单据
        NoCodePermImplUtils.delete(dataRulesObj.getDynamicObjectType(), new Object[]{dataRulesId});
    }

    /**
     * Of the given ids, only rules whose parsed nocoderule type is CUSTOM are deleted; blank rules
     * and other types are kept. An empty list skips the query.
     */
    private void deleteCustomDataRule(List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        // 获取需要删除的奇葩数据规则
        List<Long> dataRuleIds = new ArrayList<>(ids.size());
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = new QFilter[]{
                idFilter
        };
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "NoCodePermissionServiceImpl.deleteCustomDataRule.perm_datarule",
                "perm_datarule",
                "id,nocoderule",
                filters, "")) {
            for (Row row : dataSet) {
                String noCodeRule = row.getString("nocoderule");
                if (StringUtils.isBlank(noCodeRule)) {
                    continue;
                }
                DataRule dataRule = DataRule.toDataRule(noCodeRule);
                if (dataRule.getType() == DataRuleTypeEnum.CUSTOM) {
                    dataRuleIds.add(row.getLong("id"));
                }
            }
        }
        // 删除数据规则
        if (!dataRuleIds.isEmpty()) {
            idFilter = new QFilter("id", "in", dataRuleIds);
            NoCodePermImplUtils.delete("perm_datarule", idFilter);
        }
    }

    /**
     * Deletes the role's field permission, then its link row; a role without a link has nothing to
     * delete.
     */
    private void deleteRoleFieldPerm(List<String> roleIds) {
        DynamicObject roleFieldPermObj = BusinessDataServiceHelper.loadSingleFromCache("perm_rolefieldperm",
                NoCodePermImplUtils.getRoleFilters(roleIds));
        if (roleFieldPermObj == null) {
            return;
        }
        String fieldPermId = roleFieldPermObj.getString("fieldperm_id");
        NoCodePermImplUtils.delete("perm_fieldperm",
                new QFilter("id", "=", fieldPermId));
        NoCodePermImplUtils.delete("perm_rolefieldperm",
                new QFilter("id", "=", roleFieldPermObj.getPkValue()));
    }

    /**
     * Apps where at least one of the user's enabled roles has manage type ALL; empty for user id 0
     * or a user without roles.
     */
    public Set<String> getManageAppIds(long userId) {
        Set<String> userRoleIds = getUserRoleIds(userId);
        QFilter userManageFilter = new QFilter("appmanagetype",
                "=", AppManageTypeEnum.ALL.getValue());
        Set<String> appIds = getAppIdsOfRole(userRoleIds, userManageFilter);
        log.info("NoCodePermissionServiceImpl.getManageAppIds用户（{}）管理的应用有：{}",
                userId, appIds);
        return appIds;
    }

    /**
     * Union of two sources: apps of the user's enabled roles with manage type ALL or use type ALL
     * or VIEW_ALL, and every app named on a roleperm entry of any of the user's roles. E.g. a role
     * granting items only in app B still makes B usable.
     */
    public Set<String> getUsableAppIds(long userId) {
        Set<String> usableAppIds = new HashSet<>();
        // 角色ID们
        Set<String> userRoleIds = getUserRoleIds(userId);
        if (userRoleIds.isEmpty()) {
            return usableAppIds;
        }
        // 01、应用管理权为所有，或应用使用权为所有、查看所有
        QFilter userManageFilter = new QFilter("appmanagetype",
                "=", AppManageTypeEnum.ALL.getValue());
        userManageFilter = userManageFilter.or(new QFilter("appusetype",
                "in", new String[]{
                AppUseTypeEnum.ALL.getValue(),
                AppUseTypeEnum.VIEW_ALL.getValue()}
        ));
        usableAppIds.addAll(getAppIdsOfRole(userRoleIds, userManageFilter));
        // 02、功能权限中授权的应用
        QFilter roleFilter = new QFilter("roleid", "in", userRoleIds);
        QFilter[] filters = new QFilter[]{
                roleFilter
        };
        Map<Object, DynamicObject> rolePermObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_roleperm",
                "roleperm.bizapp",
                filters);
        // Only the bizapp of each entry is loaded; entity and item are not needed to mark an app
        // usable.
        for (Map.Entry<Object, DynamicObject> entry : rolePermObjMap.entrySet()) {
            DynamicObjectCollection rolePermDetailCol =
                    entry.getValue().getDynamicObjectCollection("roleperm");
            for (DynamicObject rolePermDetailObj : rolePermDetailCol) {
                usableAppIds.add(rolePermDetailObj.getString("bizapp_id"));
            }
        }
        log.info("NoCodePermissionServiceImpl.getUsableAppIds用户（{}）可用的应用有：{}",
                userId, usableAppIds);

        return usableAppIds;
    }

    /**
     * 获取直接关联的角色
     * 直接关联：包括纯用户及其组织
     */
    private Set<String> getUserRoleIds(long userId) {
        // An empty app list skips the bizdomain condition, so roles from every app count.
        return getUserRoleIds(userId, new ArrayList<>(0));
    }

    /**
     * 获取直接关联的角色
     * 直接关联：包括纯用户及其组织
     */
    private Set<String> getUserRoleIds(long userId, List<String> appIds) {
        // User 0 has no roles. Otherwise a perm_userrole row counts when it names the user
        // directly, or has user 0 and an org among the user's departments and their superiors; its
        // role must be enabled, in the fixed group and, when appIds is non-empty, in one of those
        // apps.
        if (userId == 0L) {
            return new HashSet<>(0);
        }
        Set<Long> userOrgIds = UserServiceHelper.getDepartmentIncludeSuperior(userId);
        Set<String> roleIds = new HashSet<>();
        QFilter groupFilter = new QFilter("role.group",
                "=", "3G8DIP1FPT8X");
        if (!CollectionUtils.isEmpty(appIds)) {
            groupFilter = groupFilter.and(
                    new QFilter("role.bizdomain",
                            "in", appIds));
        }
        groupFilter = groupFilter.and(
                new QFilter("role.enable",
                        "=", Boolean.TRUE));
        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter orgFilter = new QFilter("org", "in", userOrgIds);
        orgFilter = orgFilter.and(new QFilter("user", "=", 0L));
        userFilter = userFilter.or(orgFilter);
        QFilter[] filters = new QFilter[]{
                groupFilter,
                userFilter
        };
        Map<Object, DynamicObject> userRoleObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_userrole",
                "role",
                filters
        );
        userRoleObjMap.entrySet().forEach(entry -> roleIds.add(
                entry.getValue().getString("role_id")));
        log.info("NoCodePermissionServiceImpl.getUserRoleIds用户（{}）在应用（{}）下拥有的角色ID：{}",
                userId, appIds, roleIds);
        return roleIds;
    }

    /**
     * App ids of the enabled roles among userRoleIds that also match otherFilter; an empty role
     * set returns at once without a query.
     */
    private Set<String> getAppIdsOfRole(Set<String> userRoleIds, QFilter otherFilter) {
        if (userRoleIds.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<String> appIds = new HashSet<>();
        // 角色
        QFilter idFilter = new QFilter("id", "in", userRoleIds);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{
                idFilter,
                enableFilter,
                otherFilter
        };
        Map<Object, DynamicObject> roleObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_role", "bizdomain", filters);
        roleObjMap.entrySet().forEach(entry -> appIds.add(
                entry.getValue().getString("bizdomain_id")));
        return appIds;
    }

    /**
     * Records that apps apply for entities: one perm_bizobjapp row per entity and app pair not
     * already stored, then one cache sync. No error is added to the returned PermResult here, and
     * nothing is saved or synced when every pair already exists.
     */
    public PermResult applyPerm(Map<String, Set<String>> entityAppMap) {
        PermResult permResult = new PermResult();
        log.info("NoCodePermissionServiceImpl.applyPerm申请实体权限：{}", entityAppMap);
        if (CollectionUtils.isEmpty(entityAppMap)) {
            return permResult;
        }
        // 获取已申请的
        Map<String, Set<String>> appliedEntityPerm = getAppliedEntityPerm(new ArrayList<>(entityAppMap.keySet()));
        // 新建申请信息
        List<DynamicObject> addNewObjList = new ArrayList<>(entityAppMap.size());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_bizobjapp");
        for (Map.Entry<String, Set<String>> entry : entityAppMap.entrySet()) {
            String entity = entry.getKey();
            Set<String> appIds = entry.getValue();
            Set<String> appliedAppIds = appliedEntityPerm.get(entity);
            for (String appId : appIds) {
                // Skips pairs already applied, e.g. stored {E: [A]} and request {E: [A, B]} save
                // only E with B.
                if (appliedAppIds != null && appliedAppIds.contains(appId)) {
                    continue;
                }
                DynamicObject instance = (DynamicObject) dataEntityType.createInstance();
                addNewObjList.add(instance);
                instance.set("bizobj", entity);
                instance.set("bizapp", appId);
            }
        }
        if (addNewObjList.isEmpty()) {
            return permResult;
        }
        SaveServiceHelper.save(addNewObjList.toArray(new DynamicObject[0]));
        // 同步缓存
        NoCodePermImplUtils.afterOperation("perm_bizobjapp", "save", true, null);
        return permResult;
    }

    /**
     * Deletes applied rows of the given entities: a null or empty app set for an entity removes
     * all of its rows, otherwise only rows whose app is in the set, e.g. {E: [A]} deletes E with A
     * but keeps E with B. The cache syncs only when something was deleted.
     */
    public PermResult deleteAppliedPerm(Map<String, Set<String>> entityAppMap) {
        log.info("NoCodePermissionServiceImpl.deleteAppliedPerm删除实体权限：{}", entityAppMap);
        PermResult permResult = new PermResult();
        if (CollectionUtils.isEmpty(entityAppMap)) {
            return permResult;
        }
        // 删除申请信息
        QFilter entityFilter = new QFilter("bizobj", "in", entityAppMap.keySet());
        QFilter[] filters = new QFilter[]{
                entityFilter
        };
        String appliedPermProperties = "id,bizobj,bizapp";
        // 获取要删除的申请记录
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "NoCodePermissionServiceImpl.deleteAppliedPerm.perm_bizobjapp",
                "perm_bizobjapp",
                appliedPermProperties,
                filters, "")) {
            List<Object> ids = new ArrayList<>(entityAppMap.size());
            for (Row row : dataSet) {
                // Every row here has an entity from the map, since the query filtered on those
                // keys.
                Set<String> appIds = entityAppMap.get(row.getString("bizobj"));
                if (!CollectionUtils.isEmpty(appIds)
                        && !appIds.contains(row.getString("bizapp"))) {
                    continue;
                }
                ids.add(row.get("id"));
            }
            if (!ids.isEmpty()) {
                QFilter idFilter = new QFilter("id", "in", ids);
                NoCodePermImplUtils.delete("perm_bizobjapp", idFilter);
                NoCodePermImplUtils.afterOperation("perm_bizobjapp",
                        "delete", true, null);
            }
        }
        return permResult;
    }

    /**
     * Entity number to the set of apps that applied for it, read from cache; entities without
     * applications are absent from the map.
     */
    public Map<String, Set<String>> getAppliedEntityPerm(List<String> entityNumberList) {
        if (CollectionUtils.isEmpty(entityNumberList)) {
            return new HashMap<>();
        }
        Map<String, Set<String>> entityAppMap = new HashMap<>(entityNumberList.size());
        QFilter entityFilter = new QFilter("bizobj", "in", entityNumberList);
        QFilter[] filters = new QFilter[]{
                entityFilter
        };
        String appliedAppProperties = "bizobj,bizapp";
        Map<Object, DynamicObject> objAppMap = BusinessDataServiceHelper.loadFromCache(
                "perm_bizobjapp",
                appliedAppProperties,
                filters);
        for (Map.Entry<Object, DynamicObject> entry : objAppMap.entrySet()) {
            DynamicObject obj = entry.getValue();
            entityAppMap.computeIfAbsent(obj.getString("bizobj_id"),
                    k -> new HashSet<>()).add(obj.getString("bizapp_id"));
        }
        return entityAppMap;
    }

    /**
     * The reverse view: app id to the set of entity numbers it applied for, absent for apps
     * without applications.
     */
    public Map<String, Set<String>> getAppliedAppPerm(List<String> appIds) {
        if (CollectionUtils.isEmpty(appIds)) {
            return new HashMap<>();
        }
        Map<String, Set<String>> appEntityMap = new HashMap<>(appIds.size());
        QFilter appFilter = new QFilter("bizapp", "in", appIds);
        QFilter[] filters = new QFilter[]{
                appFilter
        };
        String appliedAppProperties = "bizobj,bizapp";
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(
                "perm_bizobjapp",
                appliedAppProperties,
                filters);
        objMap.entrySet().forEach(entry -> appEntityMap.computeIfAbsent(
                        entry.getValue().getString("bizapp_id"),
                        k -> new HashSet<>()
                ).add(entry.getValue().getString("bizobj_id"))
        );
        return appEntityMap;
    }

    /**
     * Never null: an entity without applications gives an empty set.
     */
    private Set<String> getAppliedAppIds(String entityNumber) {
        Map<String, Set<String>> appliedEntityPerm = getAppliedEntityPerm(Collections.singletonList(entityNumber));
        Set<String> appliedAppIds = appliedEntityPerm.get(entityNumber);
        return appliedAppIds == null ? new HashSet<>(0) : appliedAppIds;
    }

    /**
     * Merges the user's APP roles over the entity's candidate apps. A merged full-permission
     * result returns every no-code item id, no custom role returns none, and otherwise the items
     * come from the custom roles' roleperm entries on the entity and its merged forms, limited to
     * appId when one is given.
     */
    public Set<String> getPermItems(long userId, String appId, String entityNumber) {
        log.info("NoCodePermissionServiceImpl.getPermItems参数：【userId】{}【appId】{}【entityNumber】{}",
                userId, appId, entityNumber);
        if (userId == 0L || StringUtils.isBlank(entityNumber)) {
            return new HashSet<>(0);
        }
        // 获取所有角色 + 合并
        NoCodeRolePermMerger merger = new NoCodeRolePermMerger(getRoles(userId, appId, entityNumber, RoleTypeEnum.APP));
        merger.merge();
        Map<String, Role> customRoleMap = merger.getCustomRoleMap();
        // 无代码权限
        if (merger.isAll()) {
            log.info("NoCodePermissionServiceImpl.getPermItems拥有全部权限项：【appId】{}【entityNumber】{}",
                    appId, entityNumber);
            return PermItemEnum.getIds();
        } else if (customRoleMap.isEmpty()) {
            log.info("NoCodePermissionServiceImpl.getPermItems没有任何权限项：【appId】{}【entityNumber】{}",
                    appId, entityNumber);
            return new HashSet<>(0);
        }
        // Only permItems is collected here; the per-role map stays null.
        Set<String> permItems = new HashSet<>(PermItemEnum.values().length);
        getPermItems(appId, merger.mergeForms(entityNumber), customRoleMap, null, permItems);
        return permItems;
    }


    /**
     * 获取权限项
     *
     * @param appId           应用ID，为空则不限应用
     * @param entityNumbers   单据数据们，其中包含合并的表单
     * @param customRoleMap   自定义角色
     * @param rolePermItemMap key：角色ID，value：该角色下拥有的权限项主键
     * @param permItems       拥有的所有权限项主键
     */
    private void getPermItems(String appId, Set<String> entityNumbers,
                              Map<String, Role> customRoleMap,
                              Map<String, List<String>> rolePermItemMap,
                              Set<String> permItems) {
        // Keeps entries of the custom roles whose entity is in entityNumbers and, for a non-blank
        // appId, whose app matches. Each kept item goes into rolePermItemMap under its droleid and
        // into permItems; either collector may be null.
        QFilter roleFilter = new QFilter("roleid", "in", customRoleMap.keySet());
        QFilter[] filters = new QFilter[]{
                roleFilter
        };
        String selectProperties = "roleperm.permitem,roleperm.bizapp,roleperm.entity,roleperm.droleid";
        Map<Object, DynamicObject> rolePermObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_roleperm",
                selectProperties,
                filters);
        for (Map.Entry<Object, DynamicObject> entry : rolePermObjMap.entrySet()) {
            DynamicObjectCollection rolePermDetailCol =
                    entry.getValue().getDynamicObjectCollection("roleperm");
            for (DynamicObject rolePermDetailObj : rolePermDetailCol) {
                if (!entityNumbers.contains(rolePermDetailObj.getString("entity_id"))
                        || (StringUtils.isNotBlank(appId)
                        && !Objects.equals(appId, rolePermDetailObj.getString("bizapp_id")))) {
                    continue;
                }
                String permItem = rolePermDetailObj.getString("permitem_id");
                if (rolePermItemMap != null) {
                    rolePermItemMap.computeIfAbsent(rolePermDetailObj.getString("droleid"),
                            v -> new ArrayList<>()).add(permItem);
                }
                if (permItems != null) {
                    permItems.add(permItem);
                }
            }
        }
        log.info("NoCodePermissionServiceImpl.getPermItems权限项：【appId】{}【entityNumber】{}【角色权限项】{}",
                appId, entityNumbers, rolePermItemMap == null ? permItems : rolePermItemMap);
    }

    /**
     * Passes no item, which the private overload turns into VIEW.
     */
    public QFilter getDataRuleFilter(long userId, String appId, String entityNumber) {
        return getDataRuleFilter(userId, appId, entityNumber, null);
    }

    /**
     * A blank appId disables the app checks, so rules from every candidate app of the entity
     * count.
     */
    public QFilter getDataRuleFilter(long userId, String entityNumber, PermItemEnum permItem) {
        return getDataRuleFilter(userId, "", entityNumber, permItem);
    }

    /**
     * 获取某单据某权限项的数据规则过滤条件
     *
     * @param userId       用户ID
     * @param appId        应用ID
     * @param entityNumber 单据标识
     * @param permItem     权限项，为空时取查看
     * @return 过滤条件
     */
    private QFilter getDataRuleFilter(long userId, String appId, String entityNumber,
                                      PermItemEnum permItem) {
        // Builds the map for this one item and returns its entry; null comes back both for an
        // unrestricted item and when the map has no entry, as for user 0 or a blank entity.
        if (permItem == null) {
            // 为空时，设置为查看
            permItem = PermItemEnum.VIEW;
        }
        Map<String, QFilter> dataRuleFilters = getDataRuleFilters(userId, appId, entityNumber,
                Collections.singletonList(permItem.getId()));
        return dataRuleFilters.get(permItem.getId());
    }

    /**
     * 获取自定义权限项数据规则
     */
    public Map<String, QFilter> getDataRuleFilters(long userId, String entityNumber, List<String> permItemIds) {
        // A blank appId disables the app checks, as in the three-argument getDataRuleFilter.
        return getDataRuleFilters(userId, "", entityNumber, permItemIds);
    }

    /**
     * 获取数据规则们
     */
    private Map<String, QFilter> getDataRuleFilters(long userId, String appId, String entityNumber,
                                                    List<String> permItemIds) {
        log.info("NoCodePermissionServiceImpl.getDataRuleFilter参数：【userId】{}【appId】{}【entityNumber】{}【permItem】{}",
                userId, appId, entityNumber, permItemIds);
        // User 0, a blank entity or no items give an empty map without any role lookup.
        if (userId == 0L || StringUtils.isBlank(entityNumber) || CollectionUtils.isEmpty(permItemIds)) {
            return new HashMap<>();
        }
        List<Role> roleList = getRoles(userId, appId, entityNumber, RoleTypeEnum.APP);
        return getDataRuleFilters(roleList, appId, entityNumber, permItemIds, null);
    }

    /**
     * Result per item: null means no data restriction, the no-permission filter denies every row,
     * and otherwise the value is an OR of the no-code rule filters. A non-null sysRoleFilterValues
     * switches to system mode, where the requested items count as held and the id values of the
     * resulting filters are gathered into that set.
     */
    private Map<String, QFilter> getDataRuleFilters(List<Role> roleList, String appId, String entityNumber,
                                                    List<String> permItemIds,
                                                    Set<Long> sysRoleFilterValues) {
        Map<String, QFilter> permItemFilterMap = new HashMap<>(permItemIds.size());
        // No roles: every requested item gets the no-permission filter.
        if (roleList.isEmpty()) {
            // 无代码权限
            permItemIds.forEach((permItemId) -> permItemFilterMap.put(permItemId,
                    NoCodePermImplUtils.getNoPermissionFilter()));
            return permItemFilterMap;
        }
        // 无代码权限
        NoCodeRolePermMerger merger = new NoCodeRolePermMerger(roleList);
        merger.merge();
        Map<String, Role> customRoleMap = merger.getCustomRoleMap();
        // A merged full-permission result means no restriction for any requested item.
        if (merger.isAll()) {
            log.info("NoCodePermissionServiceImpl.getDataRuleFilter拥有全部数据权限。");
            permItemIds.forEach((permItemId) -> permItemFilterMap.put(permItemId, null));
            return permItemFilterMap;
        } else if (customRoleMap.isEmpty()) {
            // 没有任何自定义角色
            permItemIds.forEach((permItemId) -> permItemFilterMap.put(permItemId,
                    NoCodePermImplUtils.getNoPermissionFilter()));
            log.info("NoCodePermissionServiceImpl.getDataRuleFilter没有任何数据权限。");
            return permItemFilterMap;
        }
        // 系统角色，不校验角色上的权限项，直接取传入的权限项
        boolean isSystemRole = sysRoleFilterValues != null;
        // Items and rules are matched against the entity and the forms the merger merges with it.
        Set<String> entityNumbers = merger.mergeForms(entityNumber);
        // 1、获取角色拥有的权限项
        Map<String, List<String>> rolePermItemMap = new HashMap<>(customRoleMap.size());
        Set<String> hasPermItemIds = new HashSet<>(PermItemEnum.values().length);
        if (isSystemRole) {
            // 系统角色授权范围
            hasPermItemIds.addAll(permItemIds);
        } else {
            // 普通角色，通过权限项获取角色ID们，再获取数据规则ID们
            getPermItems(appId, entityNumbers, customRoleMap, rolePermItemMap, hasPermItemIds);
            // Items the custom roles do not hold get the no-permission filter and drop out; e.g. a
            // request for items a and b where the roles grant only a gives b the deny filter and
            // continues with a alone. With nothing held, the map returns as is.
            hasPermItemIds.retainAll(permItemIds);
            permItemIds.forEach((permItemId) -> {
                if (!hasPermItemIds.contains(permItemId)) {
                    // 没有该权限项
                    permItemFilterMap.put(permItemId, NoCodePermImplUtils.getNoPermissionFilter());
                }
            });
            if (hasPermItemIds.isEmpty()) {
                return permItemFilterMap;
            }
        }
        // 2、获取角色ID们对应的数据规则ID们
        Map<Long, String> dataRulesRoleMap = getDataRulesRoleMap(customRoleMap);
        // 3、获取所有的数据规则
        // key：角色ID，value：该角色上的数据规则
        Map<String, List<DataRule>> roleDataRuleMap = null;
        // Header id to role id; a custom role without a link contributes no rules. If no custom
        // role has rules on these forms, every held item gets null, meaning unrestricted.
        if (!dataRulesRoleMap.isEmpty()) {
            roleDataRuleMap = getRoleDataRuleMap(appId, entityNumbers, dataRulesRoleMap);
        }
        // 4、获取角色上对应的数据规则
        if (roleDataRuleMap == null || roleDataRuleMap.isEmpty()) {
            // 自定义角色中没有配置数据规则，那么所有权限项的数据规则都为空
            hasPermItemIds.forEach(
                    (permItemId) -> permItemFilterMap.put(permItemId, null));
            log.info("NoCodePermissionServiceImpl.getDataRuleFilter自定义角色没有配置数据规则：" + permItemFilterMap);
            return permItemFilterMap;
        }
        // For each held item, only the roles holding it contribute rules, or every role in system
        // mode. An ALL rule, or a VIEW_ALL rule on the view family, settles the item as
        // unrestricted; otherwise the no-code rules are OR-ed, e.g. rules r1 and r2 give
        // filter(r1) OR filter(r2). An item whose roles have no rule text ends with null.
        for (String permItemId : hasPermItemIds) {
            Set<String> rules = new HashSet<>();
            for (Map.Entry<String, List<DataRule>> roleEntry : roleDataRuleMap.entrySet()) {
                // 筛选有权限且配置数据规则的角色才继续进行过滤
                if (!isSystemRole) {
                    List<String> hasRolePermItemIds = rolePermItemMap.get(roleEntry.getKey());
                    if (hasRolePermItemIds == null ||
                            !hasRolePermItemIds.contains(permItemId)) {
                        continue;
                    }
                }
                getDataRule(rules, roleEntry.getValue(), permItemId, permItemFilterMap, isSystemRole);
            }
            // Skipped when getDataRule has already stored null for the item, so that early
            // decision is kept.
            if (!permItemFilterMap.containsKey(permItemId)) {
                // 存储无代码数据规则
                permItemFilterMap.put(permItemId,
                        convertDataRuleFilter(entityNumber, rules, sysRoleFilterValues));
            }
        }
        log.info("NoCodePermissionServiceImpl.getDataRuleFilter权限项数据规则过滤条件： " + permItemFilterMap);
        return permItemFilterMap;
    }

    /**
     * Collects the non-blank rule texts of one role's rules. Outside system mode an ALL rule, or a
     * VIEW_ALL rule for VIEW or one of its sub-items, writes null for the item and returns at
     * once, ending the collection for this role.
     */
    private void getDataRule(Set<String> rules, List<DataRule> dataRuleList, String permItemId,
                             Map<String, QFilter> permItemFilterMap, boolean isSystemRole) {
        for (DataRule dataRule : dataRuleList) {
            if (!isSystemRole) {
                if (dataRule.getType() == DataRuleTypeEnum.ALL) {
                    // 全部数据，无需过滤
                    permItemFilterMap.put(permItemId, null);
                    return;
                }
                if (isViewAllFilter(dataRule, permItemId)) {
                    permItemFilterMap.put(permItemId, null);
                    return;
                }
            }
            // 仅收集配置了无代码规则的数据规则
            if (StringUtils.isNotBlank(dataRule.getNoCodeRule())) {
                rules.add(dataRule.getNoCodeRule());
            }
        }
    }

    /**
     * Header id to role id, read from the custom roles' perm_roledatarules links.
     */
    private Map<Long, String> getDataRulesRoleMap(Map<String, Role> customRoleMap) {
        Map<Long, String> dataRulesRoleMap = new HashMap<>(customRoleMap.size());
        QFilter roleFilter = new QFilter("role", "in", customRoleMap.keySet());
        QFilter[] filters = new QFilter[]{
                roleFilter
        };
        Map<Object, DynamicObject> permDataRulesObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_roledatarules",
                "role,datarules",
                filters
        );
        for (Map.Entry<Object, DynamicObject> entry : permDataRulesObjMap.entrySet()) {
            DynamicObject permDataRulesObj = entry.getValue();
            dataRulesRoleMap.put(
                    permDataRulesObj.getLong("datarules_id"),
                    permDataRulesObj.getString("role_id")
            );
        }
        return dataRulesRoleMap;
    }

    /**
     * 获取每个角色设置的数据规则
     */
    private Map<String, List<DataRule>> getRoleDataRuleMap(String appId,
                                                           Set<String> entityNumbers,
                                                           Map<Long, String> dataRulesRoleMap) {
        // Loads the referenced headers and, per role, parses each entry's rule whose entity is in
        // entityNumbers and, for a non-blank appId, whose app matches; entries without a rule
        // object are skipped.
        Map<String, List<DataRule>> roleDataRuleMap = new HashMap<>(dataRulesRoleMap.size());
        QFilter idFilter = new QFilter("id", "in", dataRulesRoleMap.keySet());
        QFilter[] filters = new QFilter[]{
                idFilter
        };
        String selectProperties = "entryentity.datarule,entryentity.bizapp,entryentity.entity";
        Map<Object, DynamicObject> dataRulesObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_datarules",
                selectProperties,
                filters);
        for (Map.Entry<Object, DynamicObject> entry : dataRulesObjMap.entrySet()) {
            DynamicObject dataRulesObj = entry.getValue();
            // The header pk is looked up in a Long-keyed map, which matches because getDataRules
            // creates header ids with genLongId.
            String roleId = dataRulesRoleMap.get(dataRulesObj.getPkValue());
            DynamicObjectCollection entryEntityObjCol =
                    dataRulesObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryEntityObj : entryEntityObjCol) {
                if (!entityNumbers.contains(entryEntityObj.getString("entity_id"))
                        || (StringUtils.isNotBlank(appId)
                        && !Objects.equals(appId, entryEntityObj.getString("bizapp_id")))) {
                    continue;
                }
                DynamicObject dataRuleObj = entryEntityObj.getDynamicObject("datarule");
                if (dataRuleObj == null) {
                    continue;
                }
                DataRule dataRule = DataRule.toDataRule(dataRuleObj.getString("nocoderule"));
                roleDataRuleMap.computeIfAbsent(roleId, v -> new ArrayList<>()).add(dataRule);
            }
        }
        return roleDataRuleMap;
    }

    /**
     * 是否拥有所有权限
     * 查看下的所有权限项，拥有该权限项，并且配置了查看全部数据规则，则表示拥有该权限项。
     *
     * @param permItemId 权限项
     * @return true：拥有，false：不拥有
     */
    private boolean isViewAllFilter(DataRule dataRule, String permItemId) {
        // True only for a VIEW_ALL rule applied to the VIEW item or an item listed under VIEW in
        // the sub-item map; for any other item a VIEW_ALL rule is treated like other rules and
        // contributes its rule text.
        if (dataRule.getType() != DataRuleTypeEnum.VIEW_ALL) {
            return false;
        }
        if (!Objects.equals(permItemId, PermItemEnum.VIEW.getId())
                && !PermItemEnum.getSubPermItemMap().get(PermItemEnum.VIEW.getId()).contains(permItemId)) {
            return false;
        }
        return true;
    }

    /**
     * Asks NoCodeRuntimeService for one QFilter per rule text and ORs the non-null ones. Returns
     * null when rules is empty or every rule yields null, which getDataRuleFilters stores as no
     * restriction. In system mode each filter's id values are also gathered.
     */
    private QFilter convertDataRuleFilter(String entityNumber, Set<String> rules, Set<Long> noCodeFilterValues) {
        if (CollectionUtils.isEmpty(rules)) {
            return null;
        }
        QFilter dataRuleFilter = null;
        NoCodeRuntimeService noCodeRuntimeService = ServiceFactory.getService(NoCodeRuntimeService.class);
        for (String rule : rules) {
            QFilter noCodeFilter = noCodeRuntimeService.getQFilter(entityNumber, rule);
            if (noCodeFilter == null) {
                continue;
            }
            if (dataRuleFilter == null) {
                dataRuleFilter = noCodeFilter;
            } else {
                dataRuleFilter = dataRuleFilter.or(noCodeFilter);
            }
            convertDataRuleFilterValue(noCodeFilterValues, noCodeFilter);
        }
        return dataRuleFilter;
    }

    /**
     * Only filters with property id and operator in are examined. A collection value adds each
     * non-null element as a Long, parsing other types from their string form, e.g. "42" becomes
     * 42L, and a non-numeric string throws NumberFormatException. Any other value walks the nested
     * filters recursively under the same rule. Nothing is gathered outside system mode.
     */
    private void convertDataRuleFilterValue(Set<Long> noCodeFilterValues,
                                            QFilter noCodeFilter) {
        if (noCodeFilterValues == null || noCodeFilter == null) {
            return;
        }
        if (!Objects.equals("id", noCodeFilter.getProperty())
                || !Objects.equals("in", noCodeFilter.getCP())) {
            return;
        }
        Object filterValue = noCodeFilter.getValue();
        if (filterValue instanceof Collection) {
            ((Collection) filterValue).forEach(v -> {
                if (v != null) {
                    if (v instanceof Long) {
                        noCodeFilterValues.add((Long) v);
                    } else {
                        noCodeFilterValues.add(Long.valueOf(v.toString()));
                    }
                }
            });
        } else {
            List<QFilter.QFilterNest> nests = noCodeFilter.getNests(false);
            if (CollectionUtils.isEmpty(nests)) {
                return;
            }
            for (QFilter.QFilterNest nest : nests) {
                convertDataRuleFilterValue(noCodeFilterValues, nest.getFilter());
            }
        }
    }

    /**
     * Returns item id to the fields denied to the user on entityNumber. The map is empty, meaning
     * every field is visible, for user 0, a blank entity, full merged permission, no custom role,
     * no custom role with field permissions, a remaining unrestricted role with entries on the
     * entity, or no matching field rule.
     */
    public Map<String, Set<String>> getNoPermProperties(long userId, String appId, String entityNumber) {
        log.info("NoCodePermissionServiceImpl.getNoPermProperties参数：【userId】{}【appId】{}【entityNumber】{}",
                userId, appId, entityNumber);
        if (userId == 0L || StringUtils.isBlank(entityNumber)) {
            return new HashMap<>(0);
        }
        List<Role> roleList = getRoles(userId, appId, entityNumber, RoleTypeEnum.APP);
        // 判断是否拥有权限：是否拥有全部权限
        NoCodeRolePermMerger merger = new NoCodeRolePermMerger(roleList, true, true);
        merger.merge();
        Map<String, Role> customRoleMap = merger.getCustomRoleMap();
        // 无代码权限
        if (merger.isAll() || customRoleMap.isEmpty()) {
            return new HashMap<>(0);
        }
        // key：权限项，value：key：角色ID，value：该字段
        Map<String, Map<String, Set<String>>> permItemRolePropertiesMap = new HashMap<>(customRoleMap.size());
        // 1、获取无法权限的字段权限主键ID
        // key：字段权限主键ID，value：角色ID们
        Map<String, Set<String>> fieldPermRoleMap = getFieldPermIds(customRoleMap, permItemRolePropertiesMap);
        // getFieldPermIds also removes roles with field permissions from customRoleMap and seeds
        // an empty denied set for each of them under every item, so what stays in customRoleMap
        // are roles without field restrictions.
        if (fieldPermRoleMap.isEmpty()) {
            // 角色没有配置字段权限，因此，表明都是有权限的。
            return new HashMap<>(0);
        }
        // 增加查询实体类权限的条件，只要存在一个实体权限都会当作全量控制，不再返回字段无权限的列表。
        if (isEntityCustomRoleExists(entityNumber, customRoleMap)) {
            // A role without field restrictions that grants anything on this entity makes every
            // field visible, since denied fields are the intersection over roles.
            return new HashMap<>(0);
        }
        // Stays true unless at least one matching field rule reaches a seeded role set; only then
        // does the intersection step run.
        boolean notExistsFieldPermRecord = true;
        // 2、获取无权限的字段
        QFilter idFilter = new QFilter("id", "in", fieldPermRoleMap.keySet());
        QFilter[] filters = new QFilter[]{
                idFilter
        };
        String selectFields = "id,fieldrule.permitem,fieldrule.fieldname,fieldrule.entitytype,fieldrule.bizapp,fieldrule.rowcondition";
        Map<Object, DynamicObject> fieldPermObjMap = BusinessDataServiceHelper.loadFromCache("perm_fieldperm",
                selectFields, filters);
        for (Map.Entry<Object, DynamicObject> entry : fieldPermObjMap.entrySet()) {
            DynamicObject fieldPermObj = entry.getValue();
            String id = fieldPermObj.getString("id");
            Set<String> roleIds = fieldPermRoleMap.get(id);
            if (roleIds == null) {
                continue;
            }
            DynamicObjectCollection detailObjCol = fieldPermObj.getDynamicObjectCollection("fieldrule");
            for (DynamicObject detailObj : detailObjCol) {
                // Only entries with rowcondition "10", the value saveRoleFieldPerm writes, on this
                // entity and, when appId is given, this app count.
                if (!Objects.equals(detailObj.getString("rowcondition"), "10")
                        || !Objects.equals(detailObj.getString("entitytype_id"), entityNumber)
                        || (StringUtils.isNotBlank(appId)
                        && !Objects.equals(detailObj.getString("bizapp_id"), appId))) {
                    continue;
                }
                String permItemId = detailObj.getString("permitem_id");
                // Seeding covers every PermItemEnum value, so only item ids outside that enum are
                // skipped here.
                Map<String, Set<String>> rolePropertiesMap = permItemRolePropertiesMap.get(permItemId);
                if (rolePropertiesMap == null) {
                    continue;
                }
                String property = detailObj.getString("fieldname");
                for (String roleId : roleIds) {
                    Set<String> properties = rolePropertiesMap.get(roleId);
                    if (properties != null) {
                        properties.add(property);
                        notExistsFieldPermRecord = false;
                    }
                }
            }
        }
        return notExistsFieldPermRecord ? new HashMap<>(0) : getNoPermProperties(permItemRolePropertiesMap);
    }

    /**
     * True when any roleperm entry of the remaining custom roles names the entity, checked with an
     * exists query rather than by loading rows.
     */
    private boolean isEntityCustomRoleExists(String entityNumber, Map<String, Role> customRoleMap) {
        if (customRoleMap.isEmpty()) {
            return false;
        }
        QFilter entityFilter = new QFilter("roleperm.entity", "=", entityNumber);
        QFilter roleFilter = new QFilter("roleperm.droleid", "in", customRoleMap.keySet());
        QFilter[] filters = new QFilter[]{
                entityFilter,
                roleFilter
        };
        return QueryServiceHelper.exists("perm_roleperm", filters);
    }

    /**
     * 根据自定义角色获取字段权限ID。
     * key：字段权限ID，value：设置该字段权限的角色ID们。
     *
     * @param customRoleMap 自定义无代码角色，配置了字段权限的角色会被移除
     * @return 字段权限ID与角色ID们的对应关系
     */
    private Map<String, Set<String>> getFieldPermIds(Map<String, Role> customRoleMap,
                                                     Map<String, Map<String, Set<String>>> permItemRolePropertiesMap) {
        // key：字段权限主键ID，value：角色ID们
        Map<String, Set<String>> fieldPermRoleMap = new HashMap<>();
        // Reads the custom roles' links to field permissions; several roles may share one
        // fieldperm id, so each id maps to a set of roles.
        QFilter roleFilter = new QFilter("role", "in", customRoleMap.keySet());
        QFilter[] filters = new QFilter[]{
                roleFilter
        };
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(
                "perm_rolefieldperm",
                "role,fieldperm",
                filters
        );
        for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
            DynamicObject obj = entry.getValue();
            String roleId = obj.getString("role_id");
            String fieldPermId = obj.getString("fieldperm_id");
            fieldPermRoleMap.computeIfAbsent(fieldPermId, v -> new HashSet<>())
                    .add(roleId);
            // 只要有角色配置字段权限，则需要在已选中的权限中，找出无权限的字段。否则，这个角色上的所有字段都是有权限的。
            // 哪怕在字段权限中不存在该实体根据该角色的数据记录，也要将其添加进去。
            customRoleMap.remove(roleId);
            // Seeds an empty set for this role under every item, so an item for which the role
            // denies nothing empties that item's intersection.
            for (PermItemEnum permItemEnum : PermItemEnum.values()) {
                Map<String, Set<String>> rolePropertiesMap =
                        permItemRolePropertiesMap.computeIfAbsent(permItemEnum.getId(),
                                v -> new HashMap<>(customRoleMap.size()));
                rolePropertiesMap.put(roleId, new HashSet<>());
            }
        }
        return fieldPermRoleMap;
    }

    /**
     * 获取无权限字段们
     */
    private Map<String, Set<String>> getNoPermProperties(Map<String, Map<String, Set<String>>> permItemRolePropertiesMap) {
        // E.g. role 1 denies {a, b} and role 2 denies {b, c} for an item, so only b is returned.
        // The sets are narrowed in place, so the first role's set object becomes the result, and a
        // non-empty result is shared with the item's sub-items from PermItemEnum's sub-item map.
        Map<String, Set<String>> noPermPropertyMap = new HashMap<>(PermItemEnum.values().length);
        Map<String, List<String>> subPermItemMap = PermItemEnum.getSubPermItemMap();
        for (Map.Entry<String, Map<String, Set<String>>> permItemEntry : permItemRolePropertiesMap.entrySet()) {
            // 各个角色下无权限的字段之间的交集就是无权限的字段
            Set<String> properties = null;
            Map<String, Set<String>> rolePropertiesMap = permItemEntry.getValue();
            for (Map.Entry<String, Set<String>> roleEntry : rolePropertiesMap.entrySet()) {
                if (properties == null) {
                    properties = roleEntry.getValue();
                } else {
                    properties.retainAll(roleEntry.getValue());
                    if (properties.isEmpty()) {
                        break;
                    }
                }
            }
            if (!CollectionUtils.isEmpty(properties)) {
                // 设置父权限项字段权限
                String permItemId = permItemEntry.getKey();
                noPermPropertyMap.put(permItemId, properties);
                // 设置子权限项字段权限
                List<String> subPermItemIds = subPermItemMap.get(permItemId);
                if (!CollectionUtils.isEmpty(subPermItemIds)) {
                    for (String subPermItemId : subPermItemIds) {
                        noPermPropertyMap.put(subPermItemId, properties);
                    }
                }
            }
        }
        if (!noPermPropertyMap.isEmpty()) {
            log.info("NoCodePermissionServiceImpl.getNoPermProperties操作下无权限的属性：" + noPermPropertyMap);
        }
        return noPermPropertyMap;
    }

    /**
     * Returns app id to entity to granted items for the user's APP roles. An empty inner map marks
     * an app where a role has manage type or use type ALL, meaning every entity; other apps list
     * only entities with items in permItemIds, or every item when permItemIds is empty. A user
     * without roles gets an empty map.
     */
    public Map<String, Map<String, Set<String>>> getAuthorizedAppEntityNumbers(long userId, List<String> permItemIds) {
        List<Role> roleList = getRoleByUserId(userId);
        if (CollectionUtils.isEmpty(roleList)) {
            // 没有配置角色，后续根据实体权限进行权限校验。
            return new HashMap<>(0);
        }
        // 创建者及应用的所有实体权限
        int roleCount = roleList.size();
        Map<String, Map<String, Set<String>>> appEntityPermItemMap = new HashMap<>(roleCount);
        // 应用内的自定义角色们
        Map<String, List<String>> appRoleMap = new HashMap<>(roleCount);
        for (Role role : roleList) {
            // 所有实体权限的角色无需进一步校验，其他角色需要进一步校验。
            if (AppManageTypeEnum.ALL == role.getAppManageType()
                    || AppUseTypeEnum.ALL == role.getAppUseType()) {
                // Once an app has a full-permission role, its later roles are dropped, and the
                // first of them removes the app's earlier roles from appRoleMap. Rows of roles
                // left there are skipped below by hasAllEntityPerm.
                appEntityPermItemMap.put(role.getAppId(), new HashMap<>(0));
            } else if (hasAllEntityPerm(role.getAppId(), appEntityPermItemMap)) {
                appRoleMap.remove(role.getAppId());
            } else {
                appRoleMap.computeIfAbsent(role.getAppId(), v -> new ArrayList<>(roleCount))
                        .add(role.getId());
            }
        }
        // No app is left needing per-entity checks, so no roleperm query runs.
        if (appRoleMap.isEmpty()) {
            // 都是所有权限角色
            return appEntityPermItemMap;
        }
        // 授权实体绑定的角色ID们
        List<String> authorizedRoleIds = new ArrayList<>(roleCount);
        for (Map.Entry<String, List<String>> entry : appRoleMap.entrySet()) {
            authorizedRoleIds.addAll(entry.getValue());
        }
        if (authorizedRoleIds.isEmpty()) {
            return appEntityPermItemMap;
        }
        // 获取有权限的实体及应用
        QFilter roleFilter = new QFilter("roleid", "in", authorizedRoleIds);
        QFilter[] filters = new QFilter[]{
                roleFilter
        };
        String selectFields = "roleperm.bizapp,roleperm.entity,roleperm.permitem";
        Map<Object, DynamicObject> rolePermObjMap = BusinessDataServiceHelper.loadFromCache("perm_roleperm",
                selectFields, filters);
        rolePermObjMap.entrySet().forEach(entry -> {
            DynamicObjectCollection rolePermDetailCol = entry.getValue().getDynamicObjectCollection("roleperm");
            for (DynamicObject rolePermDetailObj : rolePermDetailCol) {
                String appId = rolePermDetailObj.getString("bizapp_id");
                // 判断是否需要过滤
                if (hasAllEntityPerm(appId, appEntityPermItemMap)) {
                    // This return leaves the lambda, ending the current roleperm object's
                    // remaining entries rather than the whole loop.
                    return;
                }
                String permItemId = rolePermDetailObj.getString("permitem_id");
                // A null or empty permItemIds keeps every item.
                if (!CollectionUtils.isEmpty(permItemIds) &&
                        !permItemIds.contains(permItemId)) {
                    continue;
                }
                String entityNumber = rolePermDetailObj.getString("entity_id");
                Map<String, Set<String>> entityPermItemMap = appEntityPermItemMap.computeIfAbsent(appId,
                        v -> new HashMap<>());
                entityPermItemMap.computeIfAbsent(entityNumber, v -> new HashSet<>()).add(permItemId);
            }
        });
        return appEntityPermItemMap;
    }

    /**
     * An app counts as fully granted only when its map exists and is empty, the marker written for
     * ALL roles; an app with listed entities does not.
     */
    private boolean hasAllEntityPerm(String appId,
                                     Map<String, Map<String, Set<String>>> appEntityPermItemMap) {
        Map<String, Set<String>> entityPermItemMap = appEntityPermItemMap.get(appId);
        if (entityPermItemMap != null
                && entityPermItemMap.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Checks items in the entity's own app and in every app that applied for it, OR-ing results:
     * once an item is true in some app it stays true. Stops after the first app in which every
     * requested item is true; apps are visited in HashSet order.
     */
    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNumber,
                                                        Set<String> pPermItems) {
        log.info("NoCodePermissionServiceImpl.checkMultiPermItemInfos参数：【userId】{}【entityNumber】{}【permItems】{}",
                userId, entityNumber, pPermItems);
        if (userId == 0L || StringUtils.isBlank(entityNumber) || CollectionUtils.isEmpty(pPermItems)) {
            return new HashMap<>(0);
        }
        // 自行申请应用 + 原始应用
        Set<String> allCheckPermAppIds = new HashSet<>(8);
        String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
        allCheckPermAppIds.add(originalAppId);
        List<String> entityNumbers = new ArrayList<>(1);
        entityNumbers.add(entityNumber);
        Map<String, Set<String>> appliedEntityPerm = getAppliedEntityPerm(entityNumbers);
        for (Map.Entry<String, Set<String>> entry : appliedEntityPerm.entrySet()) {
            allCheckPermAppIds.addAll(entry.getValue());
        }
        // 权限：结果不为true，则继续校验其他应用，true则合并到权限中。
        Map<String, Boolean> permItemMap = new HashMap<>(pPermItems.size());
        for (String appId : allCheckPermAppIds) {
            Map<String, Boolean> appPermItemMap = checkMultiPermItemInfos(userId, appId, entityNumber, pPermItems);
            boolean isAllPermItemAuthorized = true;
            for (Map.Entry<String, Boolean> entry : appPermItemMap.entrySet()) {
                Boolean hasPermission = permItemMap.get(entry.getKey());
                if (hasPermission != null && hasPermission) {
                    // 已经有权限，则不再进行判断
                    continue;
                }
                hasPermission = entry.getValue();
                permItemMap.put(entry.getKey(), hasPermission);
                if (!hasPermission) {
                    isAllPermItemAuthorized = false;
                }
            }
            // An app that grants only some items leaves the rest false and the search moves on to
            // the next app.
            if (isAllPermItemAuthorized) {
                break;
            }
        }
        return permItemMap;
    }

    /**
     * 权限项单数校验
     * 1、过滤出无代码权限项
     * 2、通过无代码权限项，判断是否根据角色获取的权限项。
     *
     * @param userId       用户ID
     * @param appId        应用ID
     * @param entityNumber 单据标识
     * @param pPermItems   传入的父权限项主键
     */
    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId,
                                                        String entityNumber,
                                                        Set<String> pPermItems) {
        // Items that are not no-code item ids are always reported true; no-code ids start false
        // and turn true only if getPermItems returns them for this app. With a blank appId no
        // lookup runs, so no-code items stay false.
        log.info("NoCodePermissionServiceImpl.checkMultiPermItemInfos参数：【userId】{}【appId】{}【entityNumber】{}【permItems】{}",
                userId, appId, entityNumber, pPermItems);
        if (userId == 0L || StringUtils.isBlank(entityNumber) || CollectionUtils.isEmpty(pPermItems)) {
            return new HashMap<>(0);
        }
        Map<String, Boolean> permItemMap = new HashMap<>(pPermItems.size());
        // 无代码权限项初始化为false，其他权限项为true
        Set<String> ids = PermItemEnum.getIds();
        boolean hasNoCodePermItem = false;
        for (String permItem : pPermItems) {
            if (ids.contains(permItem)) {
                hasNoCodePermItem = true;
                permItemMap.put(permItem, Boolean.FALSE);
            } else {
                permItemMap.put(permItem, Boolean.TRUE);
            }
        }
        if (hasNoCodePermItem && !StringUtils.isBlank(appId)) {
            Set<String> permItemSet = getPermItems(userId, appId, entityNumber);
            if (CollectionUtils.isEmpty(permItemSet)) {
                return permItemMap;
            }
            // 角色拥有的权限项设为有权限
            for (Map.Entry<String, Boolean> entry : permItemMap.entrySet()) {
                String permItem = entry.getKey();
                // remove both tests membership and consumes the item from the local result set;
                // pPermItems is a set, so each key is seen once.
                boolean hasPermission = permItemSet.remove(permItem);
                if (hasPermission) {
                    permItemMap.put(permItem, Boolean.TRUE);
                }
            }
        }
        return permItemMap;
    }

    /**
     * 校验操作规则，目前所有主键均视为有权限。
     *
     * @param userId            用户ID
     * @param entityNum         单据标识
     * @param operationKey      操作标识
     * @param pkIds             需要校验的ID，如果为null或为空，则返回{}
     * @param sbNotMatchTips    不匹配的主键的错误提示信息
     * @return 主键ID及其对应的校验结果
     */
    @Override
    public Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey,
                                                   List<Object> pkIds, StringBuilder sbNotMatchTips) {
        // Every given pk maps to TRUE without any lookup; a null or empty list gives an empty map.
        if (CollectionUtils.isEmpty(pkIds)) {
            return new HashMap<>(0);
        }
        Map<Object, Boolean> pkPermissionMap = new HashMap<>(pkIds.size());
        for (Object pk : pkIds) {
            pkPermissionMap.put(pk, Boolean.TRUE);
        }
        return pkPermissionMap;
    }

    /**
     * Turns the nullable org id set into a filter through getFilterByIds.
     */
    public QFilter getSystemRoleOrgFilter(long userId, boolean includeSubOrg) {
        return getFilterByIds(getSystemRoleOrgIds(userId, includeSubOrg));
    }

    /**
     * 获取系统角色授权的组织ID们
     *
     * @param userId        用户ID
     * @param includeSubOrg 是否包含下级组织
     * @return 可空，为null则表示能使用所有组织字段进行查询的意思
     */
    public Set<Long> getSystemRoleOrgIds(long userId, boolean includeSubOrg) {
        // Maps the org evaluation onto a nullable set: ALL and VIEW_ALL give null, meaning
        // unrestricted, CUSTOM gives the configured orgs, and any other type, OWN included, gives
        // an empty set.
        Set<Long> orgIds = null;
        // 获取所有系统角色
        List<Role> roleList = getSystemRoleByUserId(userId);
        List<Long> configOrgIds = new ArrayList<>();
        DataRuleTypeEnum orgDataRuleType = getSystemRoleOrgFilterIds(configOrgIds, roleList, includeSubOrg);
        switch (orgDataRuleType) {
            case ALL:
            case VIEW_ALL:
                break;
            case CUSTOM:
                orgIds = new HashSet<>(configOrgIds);
                break;
            default:
                orgIds = new HashSet<>();
                break;
        }
        return orgIds;
    }

    /**
     * 通过Ids，获取查询过滤器，为null则表示不用加过滤条件。
     *
     * @param ids ID们
     * @return 查询过滤器，为null则表示不用加过滤条件。
     */
    private QFilter getFilterByIds(Set<Long> ids) {
        // null means no filter is needed, an empty set becomes the no-permission filter, and
        // otherwise the filter is id in the set.
        if (ids == null) {
            return null;
        }
        if (ids.isEmpty()) {
            return NoCodePermImplUtils.getNoPermissionFilter();
        }
        return new QFilter("id", "in", ids);
    }

    /**
     * No system role gives OWN; any role with manage type ALL gives ALL. Otherwise the ids
     * collected from VIEW rules on perm_nocode_orgentity decide: none gives OWN, a set containing
     * the root org gives VIEW_ALL, and anything else gives CUSTOM with orgIds filled.
     */
    private DataRuleTypeEnum getSystemRoleOrgFilterIds(List<Long> orgIds, List<Role> roleList,
                                                       boolean includeSubOrg) {
        if (roleList.isEmpty()) {
            // 1、没有角色，能且只能查看自己录入的数据
            return DataRuleTypeEnum.OWN;
        }
        // 2、只要管理权限为所有，则能查看并操作所有
        for (Role role : roleList) {
            if (AppManageTypeEnum.ALL == role.getAppManageType()) {
                return DataRuleTypeEnum.ALL;
            }
        }
        // 3、获取系统角色的授权范围数据
        Set<Long> filterOrgIds = getSystemRoleFilter(roleList, "perm_nocode_orgentity");
        // With includeSubOrg, orgIds receives what the org service returns for the configured orgs
        // and their subordinates; without it, just the configured orgs.
        if (filterOrgIds.isEmpty()) {
            // 没有数据，则同自己录入的规则一样，仅能够查看自己录入的数据
            return DataRuleTypeEnum.OWN;
        } else if (filterOrgIds.contains(OrgUnitServiceHelper.getRootOrgId())) {
            // 若包含根组织，则同查看所有一样，能查看所有
            return DataRuleTypeEnum.VIEW_ALL;
        }
        // 4、获取所有的下级组织
        if (includeSubOrg) {
            orgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(1L,
                    new ArrayList<>(filterOrgIds),
                    true, false));
        } else {
            orgIds.addAll(filterOrgIds);
        }
        return DataRuleTypeEnum.CUSTOM;
    }

    public QFilter getSystemRoleUserFilter(long userId, boolean includeSubOrg) {
        return getFilterByIds(getSystemRoleUserIds(userId, includeSubOrg));
    }

    /**
     * 获取系统角色授权的用户ID们
     *
     * @param userId        用户ID
     * @param includeSubOrg 是否包含下级组织
     * @return 可空，为null则表示能使用表单字段为员工或基础资料（为人员）进行查询的意思
     */
    public Set<Long> getSystemRoleUserIds(long userId, boolean includeSubOrg) {
        // 获取所有系统角色
        List<Role> roleList = getSystemRoleByUserId(userId);
        // Unrestricted org scope means no user filter, so null returns. Otherwise users come from
        // system-role rules on perm_nocode_userentity plus every user with a position in a CUSTOM
        // org; under OWN the org list stays empty and only the rule ids count.
        List<Long> orgIds = new ArrayList<>();
        DataRuleTypeEnum orgDataRuleType = getSystemRoleOrgFilterIds(orgIds, roleList, includeSubOrg);
        if (orgDataRuleType == DataRuleTypeEnum.ALL
                || orgDataRuleType == DataRuleTypeEnum.VIEW_ALL) {
            return null;
        }
        Set<Long> userIds = getSystemRoleFilter(roleList, "perm_nocode_userentity");
        if (!orgIds.isEmpty()) {
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            Map<Object, DynamicObject> userPositionMap = BusinessDataServiceHelper.loadFromCache(
                    "bos_userposition",
                    "user",
                    new QFilter[] {orgFilter}
            );
            userPositionMap.entrySet().forEach(entry -> userIds.add(entry.getValue().getLong("user_id")));
        }
        return userIds;
    }

    /**
     * Runs getDataRuleFilters in system mode for VIEW on the given entity, only to gather the id
     * values of the resulting "id in" filters; the filter map itself is not used. The set is empty
     * when no role has rules with such ids.
     */
    private Set<Long> getSystemRoleFilter(List<Role> roleList, String entity) {
        String permItemId = PermItemEnum.VIEW.getId();
        Set<Long> sysRoleFilterValues = new HashSet<>();
        getDataRuleFilters(roleList, "", entity,
                Collections.singletonList(permItemId),
                sysRoleFilterValues);
        return sysRoleFilterValues;
    }
}
