/*
 * Runs NoCodePermissionServiceImpl against a real database. Apps, forms, an org tree, users and
 * positions are inserted once before all tests. Each test builds RolePerm and EntityPerm objects
 * in memory, saves them through the service, and checks them through the read, copy, sort, delete,
 * app, user, permission-item, data-rule, hidden-field and system-role queries. After each test
 * every role of both apps and the c_bill1 application rows are deleted and the current user is
 * reset. After all tests the inserted platform rows are deleted.
 */
package kd.bos.permission.nocode.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.permission.nocode.model.RoleTypeEnum;
import kd.bos.permission.util.PermissionServiceImplFactory;

/**
 * No-code roles of app CAPP1 on forms c_bill1 and c_bill2. Org 3001 has department 3002 with
 * sub-department 3003. User 3101 holds role R1 directly; 3102 (position in 3003) and 3103
 * (position in 3002) hold R2 through department 3002. Every test saves the roles it needs;
 * they are deleted after each test.
 */
class NoCodePermissionServiceImplTest {
    private static final String APP = "CAPP1";
    private static final String APP2 = "CAPP2";
    private static final String BILL1 = "c_bill1";
    private static final String BILL2 = "c_bill2";
    /**
     * Form that a view-all role configures; factoryPicksNoCodeServiceForNoCodeForm shows that
     * items set on it are granted on c_bill1 too.
     */
    private static final String PUBLIC = "perm_nocode_publicentity";
    /**
     * Item ids come from PermItemEnum, so the tests follow whatever ids the enum defines.
     */
    private static final String VIEW = PermItemEnum.VIEW.getId();
    private static final String NEW = PermItemEnum.NEW.getId();
    private static final String MODIFY = PermItemEnum.MODIFY.getId();
    private static final String DELETE = PermItemEnum.DELETE.getId();
    private static final String EXPORT = PermItemEnum.EXPORT.getId();
    /**
     * No-code rule JSON; the tests expect it to read back unchanged and to turn into the QFilter
     * text "amount > 100".
     */
    private static final String AMOUNT_RULE = "[{\"field\":\"amount\",\"compare\":\">\",\"value\":100}]";
    /**
     * SQL in-list shared by the cleanup deletes; it also names the org and user forms that
     * systemRoleScope gives custom rules, so their rule rows are removed too.
     */
    private static final String FORMS = "('c_bill1','c_bill2','perm_nocode_publicentity','perm_nocode_orgentity','perm_nocode_userentity')";

    private final NoCodePermissionServiceImpl service = new NoCodePermissionServiceImpl();

    @BeforeAll
    static void loadPlatformRows() {
        // Ids stay in fixed ranges (orgs 3001-3003, users 3101-3105, positions 3201-3202) so that
        // deletePlatformRows can delete by range; t_org_structure repeats the parent chain 3003 →
        // 3002 → 3001 that the include-subordinate lookups follow.
        DB.runScript("insert into t_meta_bizapp (fid, fnumber) values ('CAPP1', 'c_app1'), ('CAPP2', 'c_app2');"
                + "insert into t_meta_mainentityinfo (fid, fbizappid) values ('c_bill1', 'CAPP1'), ('c_bill2', 'CAPP1'),"
                + " ('perm_nocode_publicentity', 'CAPP1'), ('perm_nocode_orgentity', 'CAPP1'), ('perm_nocode_userentity', 'CAPP1');"
                + "insert into t_org_org (fid, fnumber, fparentid) values (3001, 'c_org', 0), (3002, 'c_dpt', 3001), (3003, 'c_sub', 3002);"
                + "insert into t_org_structure (fid, fviewid, forgid, fparentid) values (3301, 1, 3001, 0), (3302, 1, 3002, 3001),"
                + " (3303, 1, 3003, 3002);"
                + "insert into t_sec_user (fid, fnumber) values (3101, 'c_u1'), (3102, 'c_u2'), (3103, 'c_u3'), (3104, 'c_u4'), (3105, 'c_u5');"
                + "insert into t_sec_userposition (fid, fuserid, forgid) values (3201, 3102, 3003), (3202, 3103, 3002);");
    }

    @AfterAll
    static void deletePlatformRows() {
        // Rule entries go before their rules because the subquery finds them through
        // t_perm_datarule; in the other order it would match nothing and leave the entries behind.
        DB.runScript("delete from t_meta_bizapp where fid in ('CAPP1', 'CAPP2');"
                + "delete from t_meta_mainentityinfo where fid in " + FORMS + ";"
                + "delete from t_perm_dataruleentry where fid in (select fid from t_perm_datarule where fentitytypeid in " + FORMS + ");"
                + "delete from t_perm_datarule where fentitytypeid in " + FORMS + ";"
                + "delete from t_org_org where fid between 3001 and 3003; delete from t_org_structure where fid between 3301 and 3303;"
                + "delete from t_sec_user where fid between 3101 and 3105; delete from t_sec_userposition where fid between 3201 and 3202;");
    }

    @AfterEach
    void deleteRoles() {
        // Deleting by app removes every role a test saved, including the CAPP2 roles made by
        // saveRole and C-R3, so tests start without leftover roles.
        for (String appId : Arrays.asList(APP, APP2)) {
            Role role = new Role();
            role.setAppId(appId);
            service.deleteRoleByAppId(role);
        }
        // Rows written by applyPerm are not role rows, so deleteRoleByAppId does not clear them.
        DB.runScript("delete from t_perm_bizobjapp where fbizobjid = 'c_bill1'");
        // factoryPicksNoCodeServiceForNoCodeForm sets the request's current user to 3104; it is
        // reset so later tests do not run as that user.
        RequestContext.get().setCurrUserId(0L);
    }

    // ---------- data ----------

    private static RolePerm rolePerm(String name, String appId, AppUseTypeEnum useType) {
        // Builds an unsaved role; saveRolePerm gives it its id, which the tests read afterwards.
        RolePerm rolePerm = new RolePerm();
        rolePerm.setName(name);
        rolePerm.setAppId(appId);
        rolePerm.setAppUseType(useType);
        return rolePerm;
    }

    /**
     * The form number is passed as both constructor arguments. Each item id becomes a PermItem
     * keyed by that id, and the EntityPerm is put in the role's map under the form, so a second
     * call for the same form replaces the first. It is returned so callers can set hidden fields
     * or the data rule.
     */
    private static EntityPerm entityPerm(RolePerm rolePerm, String form, String... permItemIds) {
        EntityPerm entityPerm = new EntityPerm(form, form);
        for (String permItemId : permItemIds) {
            entityPerm.getPermItemMap().put(permItemId, new PermItem(permItemId));
        }
        rolePerm.getEntityNumberPermMap().put(form, entityPerm);
        return entityPerm;
    }

    /** R1: c_bill1 view (price hidden), new, modify, rows with amount > 100; c_bill2 view. User 3101. */
    private RolePerm saveR1() {
        // Sort codes 1 and 2 fix the order of R1 and R2 before saveSortReadAndDeleteRoles re-sorts
        // them.
        RolePerm r1 = rolePerm("C-R1", APP, AppUseTypeEnum.CUSTOM);
        r1.setSortCode(1);
        EntityPerm bill1 = entityPerm(r1, BILL1, VIEW, NEW, MODIFY);
        // Hidden only under VIEW; dataRuleFiltersAndHiddenFields expects price hidden under EXPORT
        // as well.
        bill1.getPermItemMap().get(VIEW).getNoPermProperties().add("price");
        bill1.getDataRule().setType(DataRuleTypeEnum.CUSTOM);
        bill1.getDataRule().setNoCodeRule(AMOUNT_RULE);
        entityPerm(r1, BILL2, VIEW);
        r1.getAssignUserIds().add(3101L);
        // Saving assigns the id; the error list is the assertion message, so a failing fixture
        // shows why.
        service.saveRolePerm(r1);
        assertTrue(r1.isSuccess(), r1.getErrors().toString());
        return r1;
    }

    /** R2: c_bill1 view (price and cost hidden), all rows. Department 3002. */
    private RolePerm saveR2() {
        RolePerm r2 = rolePerm("C-R2", APP, AppUseTypeEnum.CUSTOM);
        r2.setSortCode(2);
        entityPerm(r2, BILL1, VIEW).getPermItemMap().get(VIEW).getNoPermProperties().addAll(Arrays.asList("price", "cost"));
        // Assigned to department 3002, so users with positions in 3002 and in its sub-department
        // 3003 both get R2.
        r2.getAssignOrgIds().add(3002L);
        service.saveRolePerm(r2);
        assertTrue(r2.isSuccess(), r2.getErrors().toString());
        return r2;
    }

    /**
     * Role with assignments and types only, no form permissions; its name combines the two enums
     * so that roles of different types get different names.
     */
    private RolePerm saveRole(String appId, AppManageTypeEnum manageType, AppUseTypeEnum useType, RoleTypeEnum roleType,
                              long userId) {
        RolePerm role = rolePerm("C-" + manageType + "-" + useType, appId, useType);
        role.setAppManageType(manageType);
        role.setRoleType(roleType);
        role.getAssignUserIds().add(userId);
        service.saveRolePerm(role);
        assertTrue(role.isSuccess(), role.getErrors().toString());
        return role;
    }

    /**
     * The single parameter need not be a role id: callers also pass a LIKE pattern and a form
     * number. Returns 0 when the query yields no row.
     */
    private static int count(String sql, String roleId) {
        return DB.query(DBRoute.base, sql, new Object[]{roleId}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * Collects ids into a set so that role lists can be compared without regard to order.
     */
    private static Set<String> ids(Role... roles) {
        return Arrays.stream(roles).map(Role::getId).collect(Collectors.toSet());
    }

    /**
     * Passes null through, so a missing filter can be compared with assertEquals or assertNull the
     * same way as filter text.
     */
    private static String filter(QFilter filter) {
        return filter == null ? null : filter.toString();
    }

    // ---------- J20 ----------

    @Test
    void saveSortReadAndDeleteRoles() {
        Role role = new Role();
        role.setName("C-role");
        role.setAppId(APP);
        role.setDescription("desc");
        role.setAppManageType(AppManageTypeEnum.ALL);
        // The first save inserts the role and gives it its id; the later save with that id updates
        // it.
        service.saveRole(role);
        assertTrue(role.isSuccess(), role.getErrors().toString());
        Role read = service.getRole(role.getId());
        // Use type and role type were never set, so their read-back values show the defaults
        // CUSTOM and APP.
        assertEquals(Arrays.asList("C-role", APP, "desc", AppManageTypeEnum.ALL, AppUseTypeEnum.CUSTOM, RoleTypeEnum.APP),
                Arrays.asList(read.getName(), read.getAppId(), read.getDescription(), read.getAppManageType(),
                        read.getAppUseType(), read.getRoleType()));
        // the same id updates the role
        role.setName("C-role2");
        service.saveRole(role);
        assertEquals("C-role2", service.getRole(role.getId()).getName());
        // A count of 1 proves the second save updated the row instead of inserting another.
        assertEquals(1, count("select count(*) from t_perm_role where fid = ?", role.getId()));

        RolePerm r1 = saveR1();
        RolePerm r2 = saveR2();
        // An empty string means success. Sort codes follow the list position from 1, so r1, listed
        // third, reads back with sort code 3.
        assertEquals("", service.updateRoleSort(Arrays.asList(r2.getId(), role.getId(), r1.getId())));
        assertEquals(Arrays.asList(r2.getId(), role.getId(), r1.getId()),
                service.getRoleByAppId(APP).stream().map(Role::getId).collect(Collectors.toList()));
        assertEquals(3, service.getRole(r1.getId()).getSortCode());

        service.deleteRole(role);
        assertTrue(role.isSuccess());
        // getRole on a deleted id returns a Role that reports failure, not null.
        assertFalse(service.getRole(role.getId()).isSuccess());

        // both roles with their scope, function, field and data-rule rows
        Role byApp = new Role();
        byApp.setAppId(APP);
        service.deleteRoleByAppId(byApp);
        assertTrue(byApp.isSuccess(), byApp.getErrors().toString());
        assertTrue(service.getRoleByAppId(APP).isEmpty());
        for (String roleId : ids(r1, r2)) {
            for (String table : Arrays.asList("t_perm_userrole", "t_perm_roleperm", "t_perm_rolefieldperm", "t_perm_roledatarules")) {
                // Each of the four tables holding a role's scope, function, field and data-rule
                // rows must be empty for both roles; the table name is the failure message.
                assertEquals(0, count("select count(*) from " + table + " where froleid = ?", roleId), table);
            }
        }
        // R1's custom rule is the only rule containing "amount", so zero rows shows
        // deleteRoleByAppId also removed that rule row.
        assertEquals(0, count("select count(*) from t_perm_datarule where fnocoderule like ?", "%amount%"));
    }

    @Test
    void mistakesAreReportedOnTheRole() {
        Role noApp = new Role();
        noApp.setName("C-no-app");
        service.saveRole(noApp);
        // Saving without an app fails with an error on the role and writes no row.
        assertFalse(noApp.isSuccess());
        assertEquals("“应用”不能为空，请输入。", noApp.getErrors().get(0));
        assertEquals(0, count("select count(*) from t_perm_role where fid = ?", noApp.getId()));

        // An empty id fails just as an unknown id does.
        assertFalse(service.getRole("").isSuccess());
        assertEquals("角色已不存在，请刷新后重试。", service.getRole("C-none").getErrors().get(0));
        Role blank = new Role();
        service.deleteRole(blank);
        assertEquals("角色不能为空。", blank.getErrors().get(0));
        service.deleteRoleByAppId(blank);
        // Errors accumulate on the same object: deleteRole's error stays at index 0 and
        // deleteRoleByAppId appends its own at index 1.
        assertEquals("应用不能为空。", blank.getErrors().get(1));

        // a view-all role may only set the public basedata
        RolePerm viewAll = rolePerm("C-view-all", APP, AppUseTypeEnum.VIEW_ALL);
        entityPerm(viewAll, BILL1, VIEW);
        // Because c_bill1 is not the public form, the save fails and no permission rows are
        // written.
        service.saveRolePerm(viewAll);
        assertFalse(viewAll.isSuccess());
        assertEquals(0, count("select count(*) from t_perm_roleperm where froleid = ?", viewAll.getId()));
    }

    // ---------- J21 ----------

    @Test
    void saveCopyAndReadRolePerm() {
        RolePerm r1 = saveR1();
        r1.getAssignOrgIds().add(3003L);
        // Saving an existing id updates the role, adding org 3003 next to user 3101.
        service.saveRolePerm(r1);

        RolePerm read = service.getRolePerm(r1.getId());
        assertTrue(read.isSuccess());
        assertEquals(Collections.singletonList(3003L), read.getAssignOrgIds());
        assertEquals(Collections.singletonList(3101L), read.getAssignUserIds());
        EntityPerm bill1 = read.getEntityNumberPermMap().get(BILL1);
        assertEquals(new HashSet<>(Arrays.asList(VIEW, NEW, MODIFY)), bill1.getPermItemMap().keySet());
        assertEquals(Collections.singleton("price"), bill1.getPermItemMap().get(VIEW).getNoPermProperties());
        assertEquals(DataRuleTypeEnum.CUSTOM, bill1.getDataRule().getType());
        assertEquals(AMOUNT_RULE, bill1.getDataRule().getNoCodeRule());
        assertEquals(Collections.singleton(VIEW), read.getEntityNumberPermMap().get(BILL2).getPermItemMap().keySet());
        // No rule was set on c_bill2, so it reads back as ALL.
        assertEquals(DataRuleTypeEnum.ALL, read.getEntityNumberPermMap().get(BILL2).getDataRule().getType());

        RolePerm copy = service.copyRolePerm(r1.getId(), "C-copy");
        assertTrue(copy.isSuccess(), copy.getErrors().toString());
        RolePerm copyRead = service.getRolePerm(copy.getId());
        assertNotEquals(r1.getId(), copy.getId());
        assertEquals("C-copy", copyRead.getName());
        // R1, with sort code 1, is the only other role of the app, and the copy is given 2.
        assertEquals(2, copyRead.getSortCode());
        // The copy keeps R1's user assignment.
        assertEquals(Collections.singletonList(3101L), copyRead.getAssignUserIds());
        EntityPerm copyBill1 = copyRead.getEntityNumberPermMap().get(BILL1);
        assertEquals(bill1.getPermItemMap().keySet(), copyBill1.getPermItemMap().keySet());
        assertEquals(Collections.singleton("price"), copyBill1.getPermItemMap().get(VIEW).getNoPermProperties());
        assertEquals(AMOUNT_RULE, copyBill1.getDataRule().getNoCodeRule());
        // a custom rule belongs to one role; the all-rows rule is shared
        assertNotEquals(bill1.getDataRule().getId(), copyBill1.getDataRule().getId());
        assertEquals(read.getEntityNumberPermMap().get(BILL2).getDataRule().getId(),
                copyRead.getEntityNumberPermMap().get(BILL2).getDataRule().getId());

        // saving again replaces the items, the hidden fields and the rule
        bill1.getPermItemMap().remove(MODIFY);
        bill1.getPermItemMap().get(VIEW).getNoPermProperties().clear();
        bill1.getDataRule().setType(DataRuleTypeEnum.ALL);
        service.saveRolePerm(read);
        assertTrue(read.isSuccess(), read.getErrors().toString());
        RolePerm reread = service.getRolePerm(r1.getId());
        assertEquals(new HashSet<>(Arrays.asList(VIEW, NEW)), reread.getEntityNumberPermMap().get(BILL1).getPermItemMap().keySet());
        assertEquals(DataRuleTypeEnum.ALL, reread.getEntityNumberPermMap().get(BILL1).getDataRule().getType());
        // With the only hidden field cleared, none of R1's field rows remain.
        assertEquals(0, count("select count(*) from t_perm_rolefieldperm where froleid = ?", r1.getId()));
        // the copy keeps its own rule
        assertEquals(AMOUNT_RULE, service.getRolePerm(copy.getId()).getEntityNumberPermMap().get(BILL1).getDataRule().getNoCodeRule());
        // Copying an unknown role fails instead of creating a role.
        assertFalse(service.copyRolePerm("C-none", "C-copy2").isSuccess());
    }

    // ---------- J22 ----------

    @Test
    void rolesOfAppAndUser() {
        RolePerm r1 = saveR1();
        RolePerm r2 = saveR2();
        // A SYSTEM role of CAPP1 for 3102: getRoleByAppId lists it, getRoleByUserId does not, and
        // getSystemRoleByUserId returns it alone.
        RolePerm system = saveRole(APP, AppManageTypeEnum.NONE, AppUseTypeEnum.CUSTOM, RoleTypeEnum.SYSTEM, 3102L);
        // A role of another app shows that getRoleByUserId is not limited to one app.
        RolePerm other = saveRole(APP2, AppManageTypeEnum.ALL, AppUseTypeEnum.CUSTOM, RoleTypeEnum.APP, 3102L);
        assertEquals(ids(r1, r2, system), service.getRoleByAppId(APP).stream().map(Role::getId).collect(Collectors.toSet()));
        // 3102 gets R2 through the superior department of 3003
        assertEquals(ids(r2, other), service.getRoleByUserId(3102L).stream().map(Role::getId).collect(Collectors.toSet()));
        assertEquals(ids(system), service.getSystemRoleByUserId(3102L).stream().map(Role::getId).collect(Collectors.toSet()));
        // With R2 disabled through fenable '0', only the CAPP2 role remains for 3102.
        DB.execute(DBRoute.permission, "update t_perm_role set fenable = '0' where fid = ?", new Object[]{r2.getId()});
        assertEquals(ids(other), service.getRoleByUserId(3102L).stream().map(Role::getId).collect(Collectors.toSet()));
        // User 3104 holds no role, so the list is empty.
        assertTrue(service.getRoleByUserId(3104L).isEmpty());
    }

    // ---------- J23 ----------

    @Test
    void appsOfUser() {
        saveR1();
        saveRole(APP2, AppManageTypeEnum.ALL, AppUseTypeEnum.CUSTOM, RoleTypeEnum.APP, 3101L);
        // Only the CAPP2 role has manage type ALL; R1 never set one, so CAPP1 is usable but not
        // managed.
        assertEquals(Collections.singleton(APP2), service.getManageAppIds(3101L));
        assertEquals(new HashSet<>(Arrays.asList(APP, APP2)), service.getUsableAppIds(3101L));
        Map<String, Map<String, Set<String>>> authorized = service.getAuthorizedAppEntityNumbers(3101L, Arrays.asList(VIEW, NEW));
        // The CAPP2 role has no form permissions, so its map is empty. Only the requested items
        // are listed, so R1's MODIFY on c_bill1 is left out.
        assertEquals(Map.of(APP2, Map.of(),
                APP, Map.of(BILL1, new HashSet<>(Arrays.asList(VIEW, NEW)), BILL2, Collections.singleton(VIEW))), authorized);
        assertTrue(service.getManageAppIds(3104L).isEmpty());
        assertTrue(service.getUsableAppIds(3104L).isEmpty());
    }

    // ---------- J24, J25 ----------

    @Test
    void appliedFormsAndPermItemChecks() {
        saveR1();
        assertEquals(new HashSet<>(Arrays.asList(VIEW, NEW, MODIFY)), service.getPermItems(3101L, APP, BILL1));
        Map<String, Boolean> checked = service.checkMultiPermItemInfos(3101L, APP, BILL1, new HashSet<>(Arrays.asList(VIEW, DELETE, "other")));
        // Items are checked one by one: VIEW is granted, DELETE is not, and "other", which is not
        // a known item, comes back true.
        assertEquals(Map.of(VIEW, true, DELETE, false, "other", true), checked);
        // With an empty app id, even the granted VIEW comes back false.
        assertEquals(Map.of(VIEW, false), service.checkMultiPermItemInfos(3101L, "", BILL1, Collections.singleton(VIEW)));

        // c_bill1 applied to CAPP2, where a role grants delete
        RolePerm r3 = rolePerm("C-R3", APP2, AppUseTypeEnum.CUSTOM);
        entityPerm(r3, BILL1, DELETE);
        r3.getAssignUserIds().add(3101L);
        service.saveRolePerm(r3);
        Map<String, Set<String>> apply = Map.of(BILL1, Collections.singleton(APP2));
        // Applying the same map twice leaves a single application row.
        assertTrue(service.applyPerm(apply).isSuccess());
        service.applyPerm(apply);
        assertEquals(1, count("select count(*) from t_perm_bizobjapp where fbizobjid = ?", BILL1));
        assertEquals(apply, service.getAppliedEntityPerm(Collections.singletonList(BILL1)));
        assertEquals(Map.of(APP2, Collections.singleton(BILL1)), service.getAppliedAppPerm(Collections.singletonList(APP2)));
        Set<String> items = new HashSet<>(Arrays.asList(VIEW, DELETE));
        // Without an app argument the form is checked in every app it applies to, so DELETE comes
        // from C-R3 in CAPP2.
        assertEquals(Map.of(VIEW, true, DELETE, true), service.checkMultiPermItemInfos(3101L, BILL1, items));

        // An empty app set removes all applications of the form, after which DELETE is no longer
        // granted.
        assertTrue(service.deleteAppliedPerm(Map.of(BILL1, Collections.emptySet())).isSuccess());
        assertTrue(service.getAppliedEntityPerm(Collections.singletonList(BILL1)).isEmpty());
        assertEquals(Map.of(VIEW, true, DELETE, false), service.checkMultiPermItemInfos(3101L, BILL1, items));

        // managing the app gives every item
        saveRole(APP, AppManageTypeEnum.ALL, AppUseTypeEnum.CUSTOM, RoleTypeEnum.APP, 3101L);
        // A manage-ALL role gives every id from PermItemEnum.getIds(), whatever the form
        // permissions grant.
        assertEquals(PermItemEnum.getIds(), service.getPermItems(3101L, APP, BILL1));
        // User 3104 has no role at this point, so no items.
        assertTrue(service.getPermItems(3104L, APP, BILL1).isEmpty());
    }

    @Test
    void factoryPicksNoCodeServiceForNoCodeForm() {
        // a view-all role: items on the public basedata count on every form
        RolePerm viewAll = rolePerm("C-view-all", APP, AppUseTypeEnum.VIEW_ALL);
        entityPerm(viewAll, PUBLIC, VIEW, EXPORT, MODIFY).getDataRule().setType(DataRuleTypeEnum.VIEW_ALL);
        viewAll.getAssignUserIds().add(3104L);
        service.saveRolePerm(viewAll);
        assertTrue(viewAll.isSuccess(), viewAll.getErrors().toString());

        // The factory chooses the implementation by form number.
        PermissionService impl = PermissionServiceImplFactory.getImpl(PUBLIC);
        assertInstanceOf(NoCodePermissionServiceImpl.class, impl);
        assertFalse(PermissionServiceImplFactory.getImpl("perm_role") instanceof NoCodePermissionServiceImpl);
        assertEquals(Map.of(VIEW, true, DELETE, false, "other", true),
                impl.checkMultiPermItemInfos(3104L, PUBLIC, new HashSet<>(Arrays.asList(VIEW, DELETE, "other"))));
        StringBuilder tips = new StringBuilder();
        // Every requested id maps to true and no tips are written.
        assertEquals(Map.of(1L, true, 2L, true), impl.checkOperationRule(3104L, PUBLIC, "delete", Arrays.asList(1L, 2L), tips));
        assertEquals("", tips.toString());

        // The view-all role set these items only on the public form, yet they appear on c_bill1.
        assertEquals(new HashSet<>(Arrays.asList(VIEW, EXPORT, MODIFY)), service.getPermItems(3104L, APP, BILL1));
        // view and its export see every row, modify only the user's own
        RequestContext.get().setCurrUserId(3104L);
        Map<String, QFilter> filters = service.getDataRuleFilters(3104L, BILL1, Arrays.asList(VIEW, EXPORT, MODIFY));
        // VIEW and EXPORT return a null filter (all rows); MODIFY returns "creator = 3104", the id
        // of the current user set above.
        assertNull(filters.get(VIEW));
        assertNull(filters.get(EXPORT));
        assertEquals("creator = 3104", filter(filters.get(MODIFY)));
        // The view-all role hides no fields.
        assertTrue(service.getNoPermProperties(3104L, APP, BILL1).isEmpty());
    }

    // ---------- J26, J27 ----------

    @Test
    void dataRuleFiltersAndHiddenFields() {
        saveR1();
        saveR2();
        assertEquals("amount > 100", filter(service.getDataRuleFilter(3101L, APP, BILL1)));
        // The overload taking PermItemEnum gives the same filter as the app-based one.
        assertEquals("amount > 100", filter(service.getDataRuleFilter(3101L, BILL1, PermItemEnum.VIEW)));
        Map<String, QFilter> filters = service.getDataRuleFilters(3101L, BILL1, Arrays.asList(NEW, DELETE));
        assertEquals("amount > 100", filter(filters.get(NEW)));
        // DELETE is not granted, and its filter is the same "1 = 17" that user 3104, who holds no
        // role, gets below.
        assertEquals("1 = 17", filter(filters.get(DELETE)));
        // no rule on c_bill2; R2 gives all rows of c_bill1; no roles: nothing
        assertNull(service.getDataRuleFilter(3101L, APP, BILL2));
        // 3102 gets R2, which allows all rows, so no filter.
        assertNull(service.getDataRuleFilter(3102L, APP, BILL1));
        assertEquals("1 = 17", filter(service.getDataRuleFilter(3104L, APP, BILL1)));

        Set<String> price = Collections.singleton("price");
        // Fields hidden under VIEW are also hidden under EXPORT.
        assertEquals(Map.of(VIEW, price, EXPORT, price), service.getNoPermProperties(3101L, APP, BILL1));
        Set<String> priceAndCost = new HashSet<>(Arrays.asList("price", "cost"));
        // Unlike checkMultiPermItemInfos, an empty app id still returns R2's hidden fields for
        // 3103.
        assertEquals(Map.of(VIEW, priceAndCost, EXPORT, priceAndCost), service.getNoPermProperties(3103L, "", BILL1));
        assertTrue(service.getNoPermProperties(3101L, APP, BILL2).isEmpty());
        // with both roles only the fields both hide stay hidden
        RolePerm r1 = service.getRolePerm(service.getRoleByUserId(3101L).get(0).getId());
        r1.getAssignUserIds().add(3103L);
        service.saveRolePerm(r1);
        // 3103 now holds R1 (price) and R2 (price, cost); only price is hidden by both, so only
        // price stays.
        assertEquals(Map.of(VIEW, price, EXPORT, price), service.getNoPermProperties(3103L, APP, BILL1));
        // R2 allows all rows and so outweighs R1's "amount > 100" rule, leaving no filter.
        assertNull(service.getDataRuleFilter(3103L, APP, BILL1));
    }

    // ---------- J28 ----------

    @Test
    void systemRoleScope() {
        RolePerm system = rolePerm("C-system", APP, AppUseTypeEnum.CUSTOM);
        system.setRoleType(RoleTypeEnum.SYSTEM);
        // Custom rules on the org and user forms pick the objects the system role covers: org 3002
        // and user 3105.
        EntityPerm orgs = entityPerm(system, "perm_nocode_orgentity", VIEW);
        orgs.getDataRule().setType(DataRuleTypeEnum.CUSTOM);
        orgs.getDataRule().setNoCodeRule("[{\"field\":\"id\",\"compare\":\"in\",\"value\":[3002]}]");
        EntityPerm users = entityPerm(system, "perm_nocode_userentity", VIEW);
        users.getDataRule().setType(DataRuleTypeEnum.CUSTOM);
        users.getDataRule().setNoCodeRule("[{\"field\":\"id\",\"compare\":\"in\",\"value\":[3105]}]");
        system.getAssignUserIds().add(3104L);
        service.saveRolePerm(system);
        assertTrue(system.isSuccess(), system.getErrors().toString());

        assertEquals(Set.of(3002L), service.getSystemRoleOrgIds(3104L, false));
        // With subordinates, the sub-department 3003 is added to 3002.
        assertEquals(Set.of(3002L, 3003L), service.getSystemRoleOrgIds(3104L, true));
        assertEquals("id in [3002]", filter(service.getSystemRoleOrgFilter(3104L, false)));
        // configured users, and users with a position in the orgs
        assertEquals(Set.of(3105L, 3103L), service.getSystemRoleUserIds(3104L, false));
        assertEquals(Set.of(3105L, 3103L, 3102L), service.getSystemRoleUserIds(3104L, true));
        // The user filter's value is the id collection, compared as a set.
        assertEquals(Set.of(3105L, 3103L), new HashSet<>((Collection<?>) service.getSystemRoleUserFilter(3104L, false).getValue()));

        // no system role: own data only; managing: no restriction
        assertTrue(service.getSystemRoleOrgIds(3101L, true).isEmpty());
        // Without a system role the user filter is the same "1 = 17" text seen for users without
        // roles.
        assertEquals("1 = 17", filter(service.getSystemRoleUserFilter(3101L, true)));
        saveRole(APP, AppManageTypeEnum.ALL, AppUseTypeEnum.CUSTOM, RoleTypeEnum.SYSTEM, 3101L);
        assertNull(service.getSystemRoleOrgFilter(3101L, false));
        // Null, unlike the empty set at the start of this block, stands for no restriction.
        assertNull(service.getSystemRoleUserIds(3101L, false));
    }
}
