/*
 * Runs each permission upgrade service through afterExecuteSqlWithResult or
 * beforeExecuteSqlWithResult with fixed version, user and script arguments, then reads the
 * permission or base-data tables back to check what was written. Grants are seeded with grant and
 * read back with grants. grants flattens the role, business-role, user and admin-scheme tables
 * into one sorted list of colon-joined strings, so each expected value is a whole list compared in
 * order. Tests that change shared rows or schema (a renamed table, a deleted scheme entry,
 * parameter rows) undo the change in finally blocks, so later tests see the same schema and data.
 */
package kd.bos.permission.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.upgrade.UpgradeResult;

/** The upgrade steps (J7-J10), called as the upgrade runner does. */
class PermUpgradeServicesTest {

    /**
     * Unions four grant tables into rows of kind, subject, app and item, with one placeholder per
     * branch. The user subject is user/dimension/include-sub, e.g. 1071/1100/1. Admin rows have an
     * empty item, so they print with a trailing ':'. Ordering by all four columns lets
     * assertEquals compare lists whatever the insert order.
     */
    private static final String GRANTS = "select 'role', froleid, fbizappid, fpermitemid from t_perm_rolepermdetial where fentitytypeid = ?"
            + " union all select 'bizrole', cast(fid as varchar), fbizappid, fpermitemid from t_perm_bizroleperm where fentitytypeid = ?"
            + " union all select 'user', fuserid || '/' || fdimid || '/' || fisincludesub, fbizappid, fpermitemid from t_perm_userpermdetail where fentitytypeid = ?"
            + " union all select 'admin', cast(fentryid as varchar), fbizappid, '' from t_perm_adminschemedetail where fentitynum = ? order by 1, 2, 3, 4";

    /** Each row as its four columns joined by ':'. */
    private static List<String> rows(String sql, Object... params) {
        // Collects every row of the result set in query order; an empty result gives an empty
        // list.
        return DB.query(DBRoute.permission, sql, params, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1) + ":" + rs.getString(2) + ":" + rs.getString(3) + ":" + rs.getString(4));
            }
            return list;
        });
    }

    private static List<String> grants(String entNum) {
        // The same entity number fills all four placeholders, one per union branch.
        return rows(GRANTS, entNum, entNum, entNum, entNum);
    }

    /** Grants of one subject of each kind on the form in the app, for the item. */
    private static void grant(String app, String entNum, String item, String id) {
        // Ids are derived from id so that each test's rows differ: for id 701 the entries are
        // AR701, 1701 and AU701. Role AR7, business role 1700 and user 1071 on dimension 1100 are
        // fixed, so every test sees the same subjects.
        DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " values (?, 'ARP7', 'AR7', ?, ?, ?)", new Object[]{"AR" + id, app, entNum, item});
        DB.execute(DBRoute.permission, "insert into t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid)"
                + " values (?, 1700, ?, ?, ?)", new Object[]{Long.valueOf("1" + id), app, entNum, item});
        DB.execute(DBRoute.permission, "insert into t_perm_userpermdetail (fentryid, fid, fuserid, fbizappid, fentitytypeid, fpermitemid,"
                + " fdimid, fdimtype, fisincludesub) values (?, 'AUP7', 1071, ?, ?, ?, 1100, 'bos_org', '1')", new Object[]{"AU" + id, app, entNum, item});
    }

    @Test
    void appFormMappingAppendsTheOldAppsGrantsOnce() {
        grant("ZCD0/KV4F1A", "bos_log_admin_operation", "AITEM7", "701");
        DB.runScript("insert into t_perm_adminschemedetail (fdetailid, fentryid, fbizappid, fentitynum) values (1701, 1702, 'ZCD0/KV4F1A', 'bos_log_admin_operation')");
        // Seeds one grant of each kind plus an admin-scheme row under ZCD0/KV4F1A; the first run
        // succeeds with el set to "warning".
        UpgradeResult result = new AppendPermByAppEntNumMapAuthorizeUpgradeService8().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        // A second run must not duplicate anything: the expected list still holds exactly one copy
        // under the new app per subject.
        new AppendPermByAppEntNumMapAuthorizeUpgradeService8().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
        // Each original row under ZCD0/KV4F1A is paired with a copy under 18XSXYEL8//U that keeps
        // the same subject and item.
        assertEquals(Arrays.asList("admin:1702:18XSXYEL8//U:", "admin:1702:ZCD0/KV4F1A:",
                "bizrole:1700:18XSXYEL8//U:AITEM7", "bizrole:1700:ZCD0/KV4F1A:AITEM7",
                "role:AR7:18XSXYEL8//U:AITEM7", "role:AR7:ZCD0/KV4F1A:AITEM7",
                "user:1071/1100/1:18XSXYEL8//U:AITEM7", "user:1071/1100/1:ZCD0/KV4F1A:AITEM7"), grants("bos_log_admin_operation"));
    }

    @Test
    void mappingWhoseFormHasNoGrantChangesNothing() {
        // This mapping's form has no grants, so the run must still succeed while leaving the list
        // empty.
        UpgradeResult result = new AppendPermByAppEntNumMapAuthorizeUpgradeService7().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
        assertTrue(result.isSuccess());
        assertEquals(List.of(), grants("portal_group_user_rel"));
    }

    @Test
    void failedMappingRollsBackEarlierRows() {
        grant("ZCD0/KV4F1A", "bos_smc_onlineuser_new", "AITEM7", "702");
        // the admin scheme table, appended last, fails: the grants appended before it are rolled back
        DB.execute(DBRoute.permission, "alter table t_perm_adminschemedetail rename to t_perm_adminschemedetail_x");
        // Declared outside the try so that the table is renamed back in finally before any
        // assertion runs, even if the service throws.
        UpgradeResult result;
        try {
            result = new AppendPermByAppEntNumMapAuthorizeUpgradeService9().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
        } finally {
            DB.execute(DBRoute.permission, "alter table t_perm_adminschemedetail_x rename to t_perm_adminschemedetail");
        }
        assertFalse(result.isSuccess());
        // The error info must name the failing table; it is also passed as the assertion message.
        assertTrue(result.getErrorInfo().contains("t_perm_adminschemedetail"), result.getErrorInfo());
        // No row under the new app may remain for this form, so the rows appended to the other
        // three tables before the failure were rolled back.
        assertTrue(grants("bos_smc_onlineuser_new").stream().noneMatch(g -> g.contains("18XSXYEL8//U")),
                grants("bos_smc_onlineuser_new").toString());
    }

    @Test
    void taskTraceItemGoesToHoldersOfViewAndTheSystemAdmin() {
        grant("AAPP73", "sch_task", "47150e89000000ac", "703");
        // Registers app AAPP73 and makes it the app of form sch_task in the metadata tables.
        DB.runScript("insert into t_meta_bizapp (fid, fnumber) values ('AAPP73', 'a_app73');"
                + "insert into t_meta_mainentityinfo (fid, fbizappid) values ('sch_task', 'AAPP73')");
        Object[] entry = {PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID};
        try {
            // without the admin scheme entry, the holders of view still get the item
            DB.execute(DBRoute.permission, "delete from t_perm_adminschemeentry where fentryid = ?", entry);
            // With the scheme entry deleted, the run still succeeds and writes no admin row.
            assertTrue(new AppendTaskTracePermItemUpgradeService().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
            assertTrue(grants("sch_task").stream().noneMatch(g -> g.startsWith("admin:")), grants("sch_task").toString());

            // Restores the entry so that the second run can grant the admin scheme.
            DB.execute(DBRoute.permission, "insert into t_perm_adminschemeentry (fentryid, fid, fadmintype) values (?, 1900, '1')", entry);
            UpgradeResult result = new AppendTaskTracePermItemUpgradeService().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
            assertTrue(result.isSuccess());
            // Every holder of item 47150e89000000ac now also holds 3C42L+/7K+KJ, once each despite
            // two runs. The restored admin entry gets one admin row for AAPP73 with an empty item.
            assertEquals(Arrays.asList("admin:" + PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID + ":AAPP73:",
                    "bizrole:1700:AAPP73:3C42L+/7K+KJ", "bizrole:1700:AAPP73:47150e89000000ac",
                    "role:AR7:AAPP73:3C42L+/7K+KJ", "role:AR7:AAPP73:47150e89000000ac",
                    "user:1071/1100/1:AAPP73:3C42L+/7K+KJ", "user:1071/1100/1:AAPP73:47150e89000000ac"), grants("sch_task"));
        } finally {
            // Removes the admin rows written here; the other seeded grants stay in place.
            DB.execute(DBRoute.permission, "delete from t_perm_adminschemedetail where fentitynum = ?", new Object[]{"sch_task"});
        }
    }

    @Test
    void helpParamTurnsKnowledgeSearchOff() {
        // The console's parameter row is stored under this org id.
        long rootOrgId = ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId();
        BaseSysHelpParamUpgradeService service = new BaseSysHelpParamUpgradeService();
        try {
            // Before any parameter row exists, the service succeeds and logs "no data found".
            UpgradeResult none = service.beforeExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
            assertTrue(none.isSuccess());
            assertTrue(none.getLog().contains("no data found"), none.getLog());

            // Seeds a console registered for form bos_devp_paramconfig and a base parameter whose
            // JSON has knowledge_search true plus another key a.
            DB.runScript("insert into t_bas_sysparaconsole (fid, fformid) values ('ASPC9', 'bos_devp_paramconfig');"
                    + "insert into t_bas_sysparameter (fid, fsubsystem, fdata, forgid, fparamid) values "
                    + "('ASP91', 'application/SYS/base', '{\"knowledge_search\":true,\"a\":1}', 0, 'A0')");
            // The console's own parameter row at the root org, with checkboxfield true.
            DB.execute(DBRoute.basedata, "insert into t_bas_sysparameter (fid, fsubsystem, fdata, forgid, fparamid) values "
                    + "('ASP92', 'a_console', '{\"checkboxfield\":true}', ?, 'ASPC9')", new Object[]{rootOrgId});
            UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
            assertTrue(result.isSuccess());
            // Only knowledge_search flips to false; key a and the key order are kept.
            assertEquals("{\"knowledge_search\":false,\"a\":1}", DB.query(DBRoute.basedata,
                    "select fdata from t_bas_sysparameter where fid = 'ASP91'", null, rs -> rs.next() ? rs.getString(1) : null));

            // With checkboxfield set to false and knowledge_search back to true, the next run must
            // log that no parameter was updated.
            DB.execute(DBRoute.basedata, "update t_bas_sysparameter set fdata = ? where fid = 'ASP92'", new Object[]{"{\"checkboxfield\":false}"});
            DB.execute(DBRoute.basedata, "update t_bas_sysparameter set fdata = ? where fid = 'ASP91'", new Object[]{"{\"knowledge_search\":true}"});
            UpgradeResult off = service.beforeExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
            assertEquals("BaseSysHelpParamUpgradeService no param update", off.getLog());
        } finally {
            // Removes the three seeded rows even when an assertion fails.
            DB.runScript("delete from t_bas_sysparameter where fid in ('ASP91', 'ASP92'); delete from t_bas_sysparaconsole where fid = 'ASPC9'");
        }
    }

    @Test
    void oldDataRulesBecomeDetailedRules() {
        // Rule 1751 is not detailed and has no entry; rule 1752 is detailed and has one entry for
        // item AITEM7.
        DB.runScript("insert into t_perm_datarule (fid, fnumber, fisdetail) values (1751, 'ADR1', '0'), (1752, 'ADR2', '1');"
                + "insert into t_perm_dataruleentry (fentryid, fid, fpermitemid, fdataruleid) values (1753, 1752, 'AITEM7', 1752)");
        UpgradeResult result = new NewDataRuleForceUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
        assertTrue(result.isSuccess());
        // Both rules end up detailed: 1751 gains an entry with item 47150e89000000ac pointing at
        // itself, and 1752's entry is unchanged. The inner join drops any rule without entries, so
        // 1751 appearing at all proves its entry was created.
        assertEquals(List.of("1751:1:47150e89000000ac:1751", "1752:1:AITEM7:1752"), rows("select r.fid, r.fisdetail,"
                + " e.fpermitemid, e.fdataruleid from t_perm_datarule r inner join t_perm_dataruleentry e on e.fid = r.fid"
                + " where r.fid in (1751, 1752) order by r.fid"));
    }
}
