/*
 * Runs both diff handlers against real log tables and reads back what they wrote. Each test first
 * inserts its own t_perm_log rows under distinct ids, then calls genLogDiff with two JSON images
 * and checks fhas_gen_diff, the per-category diff tables and t_perm_log_affect_user through the
 * rows helper. Expected rows are sorted strings, so the order the handlers insert in does not
 * matter.
 */
package kd.bos.permission.log.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogBusiRoleSave;

/**
 * The two log diff handlers on before/after images that add, delete and modify entries of every
 * category; on equal images (the log is dropped) and on failures (the status keeps the error).
 */
class LogDiffHandlerTest {

    /**
     * Before image of an admin group save: in every category one entry is later changed (p2, 4201,
     * 4301, 4101, a1) and one dropped (p3, 4202, 4302, 4102, a2); p1 stays, and org 4302 leaves
     * includeSubOrg out so it reads as false.
     */
    private static final String AG_PRE = """
            {"funcPermList": [
               {"cloudId": "c1", "cloudName": "云", "appId": "a1", "appName": "应用", "entityId": "e1",
                "entityName": "单据", "permItemId": "p1", "permItemName": "查询"},
               {"appId": "a1", "entityId": "e1", "permItemId": "p2", "permItemName": "新增"},
               {"appId": "a1", "entityId": "e1", "permItemId": "p3", "permItemName": "删除"}],
             "busiUnitList": [{"busiUnitId": 4201, "busiUnitNumber": "BU1", "busiUnitName": "一部"},
               {"busiUnitId": 4202, "busiUnitNumber": "BU2", "busiUnitName": "二部"}],
             "admOrgList": [{"orgId": 4301, "orgNumber": "O1", "orgName": "总部", "includeSubOrg": false},
               {"orgId": 4302, "orgNumber": "O2", "orgName": "分部"}],
             "admOrgUserList": [{"userId": 4101, "trueName": "张三", "phone": "111"},
               {"userId": 4102, "trueName": "李四"}],
             "appList": [{"cloudId": "c1", "appId": "a1", "appName": "应用"}, {"appId": "a2", "appName": "应用二"}],
             "affectUserList": [4100]}
            """;
    /**
     * After image: changed entries get a new name, flag or phone, new ones appear (p4, 4203, 4303,
     * 4103, a3), and p1 only gains opDesc, which yields no funcperm row, so opDesc does not decide
     * a modification.
     */
    private static final String AG_AFTER = """
            {"funcPermList": [
               {"cloudId": "c1", "cloudName": "云", "appId": "a1", "appName": "应用", "entityId": "e1",
                "entityName": "单据", "permItemId": "p1", "permItemName": "查询", "opDesc": "授权"},
               {"appId": "a1", "entityId": "e1", "permItemId": "p2", "permItemName": "新增单据"},
               {"appId": "a1", "entityId": "e1", "permItemId": "p4", "permItemName": "修改"}],
             "busiUnitList": [{"busiUnitId": 4201, "busiUnitNumber": "BU1", "busiUnitName": "销售部"},
               {"busiUnitId": 4203, "busiUnitNumber": "BU3", "busiUnitName": "三部"}],
             "admOrgList": [{"orgId": 4301, "orgNumber": "O1", "orgName": "总部", "includeSubOrg": true},
               {"orgId": 4303, "orgNumber": "O3", "orgName": "新分部"}],
             "admOrgUserList": [{"userId": 4101, "trueName": "张三", "phone": "222"},
               {"userId": 4103, "trueName": "王五"}],
             "appList": [{"cloudId": "c1", "appId": "a1", "appName": "应用一"}, {"appId": "a3", "appName": "应用三"}],
             "affectUserList": [4101, 4103]}
            """;
    /**
     * Before image of a business role: R1, p1 in both permission lists and org 4301 are changed
     * later; R2, p2 and 4302 are dropped.
     */
    private static final String BR_PRE = """
            {"commonRoleDiffList": [{"roleNumber": "R1", "roleName": "出纳", "enable": "1", "enableDesc": "启用"},
               {"roleNumber": "R2", "roleName": "会计", "enable": "1"}],
             "bcDiffList": [{"appId": "a1", "entityId": "e1", "permItemId": "p1", "permItemName": "查询"},
               {"appId": "a1", "entityId": "e1", "permItemId": "p2", "permItemName": "新增"}],
             "forbidDiffList": [{"appId": "a1", "entityId": "e2", "permItemId": "p1", "permItemName": "查询"},
               {"appId": "a1", "entityId": "e2", "permItemId": "p2", "permItemName": "新增"}],
             "orgRangeDiffList": [{"dimId": 4301, "dimName": "总部", "includeSub": true},
               {"dimId": 4302, "dimName": "分部"}],
             "affectUserList": [4100]}
            """;
    /**
     * After image: R1 is disabled, p1 renamed, 4301 loses includeSub, and R3, p3 and 4303 are new;
     * the affected users are now just 4102.
     */
    private static final String BR_AFTER = """
            {"commonRoleDiffList": [{"roleNumber": "R1", "roleName": "出纳", "enable": "0", "enableDesc": "禁用"},
               {"roleNumber": "R3", "roleName": "审计", "enable": "1"}],
             "bcDiffList": [{"appId": "a1", "entityId": "e1", "permItemId": "p1", "permItemName": "查看"},
               {"appId": "a1", "entityId": "e1", "permItemId": "p3", "permItemName": "删除"}],
             "forbidDiffList": [{"appId": "a1", "entityId": "e2", "permItemId": "p1", "permItemName": "查看"},
               {"appId": "a1", "entityId": "e2", "permItemId": "p3", "permItemName": "删除"}],
             "orgRangeDiffList": [{"dimId": 4301, "dimName": "总部", "includeSub": false},
               {"dimId": 4303, "dimName": "新分部"}],
             "affectUserList": [4102]}
            """;

    @Test
    void adminGroupPermSaveWritesDiffRowsOfEveryCategory() {
        DB.runScript("insert into t_perm_log (fid) values (4001)");
        new AdminGroupPermSaveLogDiffHandler().genLogDiff(4001L, AG_PRE, AG_AFTER);

        assertEquals(List.of("success"), rows("t_perm_log", "fhas_gen_diff", "fid", 4001));
        // Each category gets exactly one add, one delete and one modify row, and sorting lists
        // them in that order. A null column reads as empty, so the trailing empty fop_desc means
        // no operation text was written.
        assertEquals(List.of("add|p4|修改|", "delete|p3|删除|", "modify|p2|新增单据|"),
                rows("t_perm_log_diff_funcperm", "fdatachange_type, fperm_item_id, fperm_item_name, fop_desc", 4001));
        assertEquals(List.of("add|4203|三部", "delete|4202|二部", "modify|4201|销售部"),
                rows("t_perm_log_diff_busiunit", "fdatachange_type, fbusiunit_id, fbusiunit_name", 4001));
        // The flag reads back as 1 or 0, and the type description is the localized text of
        // LogDataChangeType.
        assertEquals(List.of("add|4303|0|新增", "delete|4302|0|删除", "modify|4301|1|修改"),
                rows("t_perm_log_diff_admorg", "fdatachange_type, forg_id, fisincludesuborg, fdatachange_type_desc", 4001));
        // Only the modified user carries the after phone 222; the added and deleted users have no
        // phone in their images.
        assertEquals(List.of("add|4103|王五|", "delete|4102|李四|", "modify|4101|张三|222"),
                rows("t_perm_log_diff_admorgusr", "fdatachange_type, fuser_id, fname, fphone", 4001));
        assertEquals(List.of("add|a3|应用三|", "delete|a2|应用二|", "modify|a1|应用一|c1"),
                rows("t_perm_log_diff_app", "fdatachange_type, fapp_id, fapp_name, fcloud_id", 4001));
        // affected users come from the after image only
        assertEquals(List.of("4101", "4103"), rows("t_perm_log_affect_user", "fuser_id", "fperm_logid", 4001));
    }

    @Test
    void busiRoleSaveWritesDiffRowsOfEveryCategory() throws JsonProcessingException {
        DB.runScript("insert into t_perm_log (fid) values (4002)");
        // the after image written from the project's own model reads back
        ObjectMapper mapper = new ObjectMapper();
        // Reading BR_AFTER into LogBusiRoleSave and writing it back checks that the model's
        // getters produce the keys the handler reads; a mismatched name would lose that list and
        // change the expected rows.
        String after = mapper.writeValueAsString(mapper.readValue(BR_AFTER, LogBusiRoleSave.class));
        new BusiRoleLogDiffHandler().genLogDiff(4002L, BR_PRE, after);

        assertEquals(List.of("success"), rows("t_perm_log", "fhas_gen_diff", "fid", 4002));
        // R1 shows the after values, enable 0 with its new text, while R2 and R3 keep enable 1 and
        // have no enableDesc.
        assertEquals(List.of("add|R3|1|", "delete|R2|1|", "modify|R1|0|禁用"),
                rows("t_perm_log_diff_commrole", "fdatachange_type, frole_number, fenable, fop_enable_desc", 4002));
        assertEquals(List.of("add|p3|删除", "delete|p2|新增", "modify|p1|查看"),
                rows("t_perm_log_diff_bcperm", "fdatachange_type, fperm_item_id, fperm_item_name", 4002));
        // The forbidden list mirrors the granted one on entity e2, so the same three change types
        // appear in the disperm table.
        assertEquals(List.of("add|e2|p3", "delete|e2|p2", "modify|e2|p1"),
                rows("t_perm_log_diff_disperm", "fdatachange_type, fentity_id, fperm_item_id", 4002));
        // 4301 is a modification because includeSub went from true to false; the added and deleted
        // orgs lack the key and read as 0.
        assertEquals(List.of("add|4303|0", "delete|4302|0", "modify|4301|0"),
                rows("t_perm_log_diff_dimrange", "fdatachange_type, fdim_id, fisincludesub", 4002));
        assertEquals(List.of("4102"), rows("t_perm_log_affect_user", "fuser_id", "fperm_logid", 4002));
    }

    @Test
    void equalImagesDeleteTheLog() {
        DB.runScript("insert into t_perm_log (fid) values (4003); insert into t_perm_log (fid) values (4004)");
        // a missing list and an empty one hold the same entries; affected users are no difference
        new AdminGroupPermSaveLogDiffHandler().genLogDiff(4003L, AG_PRE.replace("[4100]", "[]"), AG_PRE);
        // Only an empty bcDiffList before and only affected users after: no category differs, so
        // the log is dropped just as for 4003.
        new BusiRoleLogDiffHandler().genLogDiff(4004L, "{\"bcDiffList\": []}", "{\"affectUserList\": [4100]}");

        // Equal images remove the t_perm_log row itself and leave no affected users, even though
        // the after images list user 4100.
        assertEquals(List.of(), rows("t_perm_log", "fid", "fid", 4003));
        assertEquals(List.of(), rows("t_perm_log", "fid", "fid", 4004));
        assertEquals(List.of(), rows("t_perm_log_affect_user", "fuser_id", "fperm_logid", 4003));
        assertEquals(List.of(), rows("t_perm_log_affect_user", "fuser_id", "fperm_logid", 4004));
    }

    @Test
    void failuresAreKeptAsTheStatus() {
        DB.runScript("insert into t_perm_log (fid) values (4005); insert into t_perm_log (fid) values (4006);"
                + " insert into t_perm_log (fid) values (4007)");
        // The truncated after image fails JSON parsing before any diff is compared.
        new AdminGroupPermSaveLogDiffHandler().genLogDiff(4005L, "{}", "{\"appList\": [");
        new BusiRoleLogDiffHandler().genLogDiff(4006L, "{\"roles\": []}", "{}");
        // a value the diff table cannot hold fails the insert: no affected users, the SQL error as status
        new BusiRoleLogDiffHandler().genLogDiff(4007L, "{}",
                "{\"commonRoleDiffList\": [{\"roleNumber\": \"R9\", \"enable\": \"yes\"}], \"affectUserList\": [4100]}");

        // Each failure leaves its log row in place with the exception message as fhas_gen_diff, so
        // the checks look for a fragment of that message rather than an exact text.
        String status = rows("t_perm_log", "fhas_gen_diff", "fid", 4005).get(0);
        assertTrue(status.contains("Unexpected end-of-input"), status);
        status = rows("t_perm_log", "fhas_gen_diff", "fid", 4006).get(0);
        assertTrue(status.contains("Unrecognized field \"roles\""), status);
        status = rows("t_perm_log", "fhas_gen_diff", "fid", 4007).get(0);
        assertTrue(status.contains("t_perm_log_diff_commrole"), status);
        // The failed insert also keeps the affected users of 4007 from being written.
        assertEquals(List.of(), rows("t_perm_log_affect_user", "fuser_id", "fperm_logid", 4007));
    }

    /** Rows of a table for one log id, columns joined by '|', sorted. */
    private static List<String> rows(String table, String columns, String idColumn, long id) {
        // Table and column names are joined into the SQL text, so callers pass only the fixed
        // names used in these tests; the id is bound as a parameter.
        return DB.query(DBRoute.log, "select " + columns + " from " + table + " where " + idColumn + " = ?",
                new Object[]{id}, rs -> {
                    List<String> list = new ArrayList<>();
                    int n = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= n; i++) {
                            String value = rs.getString(i);
                            // Null columns become empty strings and columns are separated by '|',
                            // so a row reads like add|4203|三部.
                            sb.append(i > 1 ? "|" : "").append(value == null ? "" : value);
                        }
                        list.add(sb.toString());
                    }
                    // Natural string order makes the result independent of insert order and puts
                    // add before delete before modify.
                    list.sort(null);
                    return list;
                });
    }

    /**
     * Diff tables key their rows by fperm_logid, so this overload fills that column in.
     */
    private static List<String> rows(String table, String columns, long logId) {
        return rows(table, columns, "fperm_logid", logId);
    }
}
