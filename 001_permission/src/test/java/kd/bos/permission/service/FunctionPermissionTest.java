/*
 * Tests the static FunctionPermission API against FuncPermTestData, which is loaded again before
 * each test. The cases cover the check result by grant source and dimension, disabled roles and
 * business roles, assignment validity, single-business-role mode, permitted orgs and dimension
 * objects, assigned org scopes, usable-entity JSON trees for ordinary users, super users and
 * admins, app users and function items. Parameters such as enablevalidatetime are switched on only
 * for the lambda passed to withParam.
 */
package kd.bos.permission.service;

import static kd.bos.permission.FuncPermTestData.APP;
import static kd.bos.permission.FuncPermTestData.EDIT;
import static kd.bos.permission.FuncPermTestData.FORM;
import static kd.bos.permission.FuncPermTestData.PRINT;
import static kd.bos.permission.FuncPermTestData.VIEW;
import static kd.bos.permission.FuncPermTestData.withParam;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.permission.FuncPermTestData;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.model.FuncPermItem;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Users of funcperm-data.sql: 2101 direct grants, 2102 common roles, 2103 business role, 2104 granted
 * at 2001 and below but disabled at 2002 and below, 2105 super user, 2106 nothing, 2107 admin.
 */
class FunctionPermissionTest {

    @BeforeEach
    void load() throws IOException {
        // The test data is reloaded before each test.
        FuncPermTestData.load();
    }

    /**
     * Checks one org of dimension bos_org; the result is 1 when granted and 0 otherwise.
     */
    private static int check(long userId, long orgId, String permItemId) {
        return FunctionPermission.check(userId, null, "bos_org", orgId, APP, FORM, permItemId);
    }

    @Test
    void checkOnAnOrgPerGrantSource() {
        assertEquals(1, check(2101, 2002, VIEW));
        // 2101's grant on 2002 does not include subordinates, so 2003 below it fails.
        assertEquals(0, check(2101, 2003, VIEW), "direct grant without subordinates");
        assertEquals(1, check(2102, 2003, VIEW));
        assertEquals(1, check(2103, 2003, VIEW));
        assertEquals(0, check(2103, 2004, VIEW), "outside the business role's orgs");
        // 2104 is granted at 2001 and below but disabled at 2002 and below: 2003 lies under 2002
        // and fails, while 2004, outside that branch, passes.
        assertEquals(0, check(2104, 2003, VIEW), "disabled below 2002 wins over the grant");
        assertEquals(1, check(2104, 2004, VIEW));
        assertEquals(1, check(2105, 2003, VIEW));
        assertEquals(0, check(2106, 2001, VIEW));
    }

    @Test
    void checkWithoutObjectOrOnOtherDimensions() {
        // With no object (0L) the check passes as long as some org stays granted.
        assertEquals(1, FunctionPermission.check(2104, null, 0L, APP, FORM, VIEW), "2001 and 2004 stay granted");
        assertEquals(0, FunctionPermission.check(2106, null, 0L, APP, FORM, VIEW));
        assertEquals(1, FunctionPermission.check(2101, null, 0L, APP, "b_nodim", VIEW));
        // On b_nodim only 2101's direct grant counts; 2102's common roles give nothing there.
        assertEquals(0, FunctionPermission.check(2102, null, 0L, APP, "b_nodim", VIEW));
        assertEquals(1, FunctionPermission.check(2101, "b_dim", 2401L, APP, FORM, VIEW));
        // On dimension b_dim, 2101 is granted 2401 but not 2402.
        assertEquals(0, FunctionPermission.check(2101, "b_dim", 2402L, APP, FORM, VIEW));
    }

    @Test
    void disabledRoleBusinessRoleDisableAndValidity() {
        assertEquals(0, check(2102, 2002, EDIT), "role disabled");
        assertEquals(0, check(2103, 2002, EDIT), "business role grants and disables edit");
        assertEquals(1, check(2103, 2003, PRINT), "through the business role's common role");
        assertEquals(1, check(2102, 2002, PRINT), "ended assignment while times are not enforced");
        // Only with enablevalidatetime on does the ended assignment stop granting print.
        withParam("enablevalidatetime", () -> assertEquals(0, check(2102, 2002, PRINT)));
    }

    @Test
    void singleBusinessRoleMode() {
        withParam("enablesinglebizrole", () -> {
            assertEquals(1, FunctionPermission.checkBySingleBizRole(2103, 2003, APP, FORM, VIEW));
            assertEquals(0, check(2103, 2004, VIEW));
            assertEquals(0, check(2103, 2003, EDIT));
            assertEquals(1, check(2103, 2003, PRINT));
            assertEquals(0, check(2101, 2002, VIEW), "no selected business role");
            // In this mode 2103's permitted orgs are 2002 and 2003.
            assertEquals(List.of(2002L, 2003L), FunctionPermission.getAllPermOrgs(2103, APP, FORM, VIEW).getHasPermOrgs());
        });
    }

    @Test
    void permOrgsAndDimensionObjects() {
        // 2104 keeps 2001 and 2004; the disable removes 2002 and 2003.
        assertEquals(List.of(2001L, 2004L), FunctionPermission.getAllPermissionOrgs(2104, APP, FORM, VIEW));
        HasPermOrgResult orgs = FunctionPermission.getAllPermOrgs(2103, APP, FORM, VIEW);
        assertFalse(orgs.hasAllOrgPerm());
        assertEquals(List.of(2002L, 2003L), orgs.getHasPermOrgs());
        assertTrue(FunctionPermission.getAllPermissionOrgs(2105, APP, FORM, VIEW).containsAll(List.of(2001L, 2004L)));
        assertTrue(FunctionPermission.getAllPermissionOrgs(2107, APP, FORM, VIEW).contains(2003L), "admin of type 10");
        assertTrue(FunctionPermission.getAllPermDimObjs(2105L, "bos_org", APP, FORM, VIEW).hasAllDimObjPerm());
        // A user without permission gets an empty list, not null.
        assertEquals(List.of(), FunctionPermission.getAllPermDimObjs(2106L, "bos_org", APP, FORM, VIEW).getHasPermDimObjs());
        assertEquals(List.of(2401L), FunctionPermission.getAllPermDimObjs(2101, "b_dim", "15", APP, FORM, VIEW).getHasPermDimObjs());
    }

    @Test
    void assignedScopeAndSubOrgs() {
        // Assigned orgs are split by whether the grant includes subordinates; 2101 has 2004 with
        // subordinates and 2002 without.
        Map<String, Set> orgs = FunctionPermission.getUserOrgIdSetMap(2101);
        assertEquals(Set.of(2004L), orgs.get("includeSubOrgIdSetKey"));
        assertEquals(Set.of(2002L), orgs.get("excludeSubOrgIdSetKey"));
        assertEquals(Set.of(2001L), FunctionPermission.getUserDimObjIdSetMap(2102, "bos_org").get("includeSubOrgIdSetKey"));
        assertEquals(orgs, FunctionPermission.getUserDimObjIdSetMap(2101, "bos_org"), "direct grants on orgs");
        assertEquals(Set.of(2401L), FunctionPermission.getUserDimObjIdSetMap(2101, "b_dim").get("excludeSubOrgIdSetKey"),
                "an assignment without object adds no id 0");
        // For 2002 the sub-org set is {2003}.
        assertEquals(Set.of(2003L), FunctionPermission.getSubOrgIdSet(2002));
    }

    /** Entity numbers under the test cloud. */
    private static Set<String> entities(String json) {
        // Parses an array of clouds, each with child apps and each app with child entities, and
        // keeps entity ids only from the test cloud and the system cloud id, so entities of other
        // clouds in the database do not change the comparisons.
        Set<String> result = new HashSet<>();
        for (Object cloud : JSON.parseArray(json)) {
            if (Set.of("B_CLOUD1", "83bfebc800000bac").contains(((JSONObject) cloud).getString("id"))) {
                for (Object app : ((JSONObject) cloud).getJSONArray("children")) {
                    JSONArray ents = ((JSONObject) app).getJSONArray("children");
                    ents.forEach(e -> result.add(((JSONObject) e).getString("id")));
                }
            }
        }
        return result;
    }

    @Test
    void usableEntities() {
        Set<String> all = Set.of(FORM, "b_nodim", "b_free");
        assertEquals(all, entities(FunctionPermission.getUsableEntitiesInfo(2101L)));
        assertEquals(Set.of(FORM, "b_free"), entities(FunctionPermission.getUsableEntitiesInfo(2102L)));
        assertEquals(Set.of(FORM, "b_free"), entities(FunctionPermission.getUsableEntitiesInfo(2103L)));
        // Because view is disabled on some org, FORM is left out for 2104, and only b_free
        // remains.
        assertEquals(Set.of("b_free"), entities(FunctionPermission.getUsableEntitiesInfo(2104L)), "view disabled on some org");
        assertEquals(Set.of("b_free"), entities(FunctionPermission.getUsableEntitiesInfo(2106L)));
        assertEquals(all, entities(FunctionPermission.getUsableEntitiesInfo(2105L)));
        // The request form narrows the tree to model type BaseFormModel in cloud B_CLOUD1, leaving
        // only FORM.
        assertEquals(Set.of(FORM), entities(FunctionPermission.getUsableEntitiesInfo(
                new GetUsableEntitiesInfoReq(2101L, Set.of("BaseFormModel"), Set.of("B_CLOUD1")))));
    }

    @Test
    void superUserEntitiesOverloads() {
        Map<String, String> cloudMap = new HashMap<>();
        Map<String, String> entityMap = new HashMap<>();
        // Besides returning the JSON, this overload fills the cloud-name and entity-name maps
        // passed in.
        String json = FunctionPermission.getSuperUserUsableEntitiesInfo(cloudMap, new HashMap<>(), entityMap);
        assertEquals(Set.of(FORM, "b_nodim", "b_free"), entities(json));
        assertEquals("B云", cloudMap.get("B_CLOUD1"));
        assertEquals("B岗位", entityMap.get(FORM));
        Map<String, Map<String, Set<String>>> rel = new HashMap<>();
        Map<String, String> entityIds = new HashMap<>();
        // This overload fills the maps passed in: rel nests cloud → app → forms, and entityIds
        // maps form number to entity id.
        FunctionPermission.getSuperUserUsableEntitiesInfo(rel, entityIds, new HashMap<>(), new HashMap<>(), new HashMap<>());
        assertEquals("B_ENT1", entityIds.get(FORM));
        assertEquals(Set.of(FORM, "b_nodim", "b_free"), rel.get("B_CLOUD1").get(APP));
        // With model type and app arguments, only FORM is left.
        assertEquals(Set.of(FORM), entities(FunctionPermission.getSuperUserUsableEntitiesInfo(null, null, new HashMap<>(),
                new HashMap<>(), new HashMap<>(), "BaseFormModel", APP, APP, Set.of(APP))));
    }

    @Test
    void appUsers() {
        Set<Long> users = FunctionPermission.getAppUser(APP);
        assertTrue(users.containsAll(Set.of(2101L, 2102L, 2103L, 2105L)));
        // 2104 is a direct user, but a disabled item keeps it out of the app's users.
        assertFalse(users.contains(2104L), "direct user with a disabled item");
        assertFalse(users.contains(2106L));
        // A second call returns the same set.
        assertEquals(users, FunctionPermission.getAppUser(APP));
    }

    @Test
    void funcPermItems() {
        // toMap throws on a duplicate id, so this also checks that item ids are unique.
        Map<String, FuncPermItem> items = FunctionPermission.getAllFuncPermItemList().stream()
                .collect(Collectors.toMap(FuncPermItem::getId, i -> i));
        FuncPermItem edit = items.get("B_FP2");
        assertEquals(List.of(FORM, "B_ENT1", EDIT, "修改"),
                List.of(edit.getEntNum(), edit.getEntId(), edit.getPermItemId(), edit.getPermItemName()));
        // An item without a name is left out of the list.
        assertFalse(items.containsKey("B_FP4"), "item without a name");
    }

    @Test
    void adminsSeeTheEntitiesTheyAdminister() {
        // A form of the system cloud (admins administer the entities of that cloud only). The admin
        // group of 2107 (level 2, with grants of its own) holds it; in the old admin model 2106 is an
        // admin of type 1, whose three-admin scheme entry 1901 (schema.sql) holds it.
        DB.runScript("insert into t_meta_bizcloud (fid, fnumber) values ('83bfebc800000bac', 'bsyscloud');"
                + "insert into t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) values ('B_CL9', '83bfebc800000bac', 'zh_CN', 'B系统云');"
                + "insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('B_APP9', 'bapp9', '83bfebc800000bac');"
                + "insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('B_AL9', 'B_APP9', 'zh_CN', 'B系统应用');"
                + "insert into t_meta_mainentityinfo (fid, fdentityid, fmodeltype, fbizappid) values ('b_sysform', 'B_ENT9', 'BillFormModel', 'B_APP9');"
                + "insert into t_meta_mainentityinfo_l (fpkid, fid, flocaleid, fname) values ('B_ML9', 'b_sysform', 'zh_CN', 'B系统单据');"
                + "insert into t_perm_functionperm (fid, fentitytypeid, fdentitytypeid, fpermitemid) values ('B_FP9', 'b_sysform', 'B_ENT9', '47150e89000000ac');"
                + "insert into t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum) values (2721, 2700, 'B_APP9', 'b_sysform');"
                + "insert into t_perm_admin (fid, fuserid, fadmintypeid) values (2722, 2106, 1);"
                + "insert into t_perm_adminschemedetail (fdetailid, fentryid, fbizappid, fentitynum) values (2723, 1901, 'B_APP9', 'b_sysform')");
        // Cleared after the inserts so that FunctionPermission reads the new admin rows instead of
        // cached results.
        PermissionServiceHelper.clearAllCache();
        try {
            // 2107 sees b_sysform through its admin group; 2106, outside the old admin model, does
            // not.
            assertEquals(Set.of("b_sysform", "b_free"), entities(FunctionPermission.getUsableEntitiesInfo(2107L)));
            assertEquals(Set.of("b_free"), entities(FunctionPermission.getUsableEntitiesInfo(2106L)));
            withParam("enableoldadmin", () -> assertEquals(Set.of("b_sysform", "b_free"),
                    entities(FunctionPermission.getUsableEntitiesInfo(2106L))));
        } finally {
            DB.runScript("delete from t_meta_bizcloud where fid = '83bfebc800000bac'; delete from t_meta_bizcloud_l where fpkid = 'B_CL9';"
                    + "delete from t_meta_bizapp where fid = 'B_APP9'; delete from t_meta_bizapp_l where fpkid = 'B_AL9';"
                    + "delete from t_meta_mainentityinfo where fid = 'b_sysform'; delete from t_meta_mainentityinfo_l where fpkid = 'B_ML9';"
                    + "delete from t_perm_functionperm where fid = 'B_FP9'; delete from t_perm_admingroupfunperm where fid = 2721;"
                    + "delete from t_perm_admin where fid = 2722; delete from t_perm_adminschemedetail where fdetailid = 2723");
            // Cleared again after the rows are deleted so that later tests do not see cached admin
            // data.
            PermissionServiceHelper.clearAllCache();
        }
    }
}
