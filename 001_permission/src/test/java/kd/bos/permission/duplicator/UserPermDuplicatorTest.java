/*
 * Checks how four duplicators copy one user's rows to another: business roles, roles, disabled
 * function permissions, and direct permissions with their header and entry rows. Each test inserts
 * rows for a source user and a target user with ids that no other test uses, runs one copy call,
 * then reads the target's rows back through rows and compares them as pipe-joined strings. The
 * expected lists show the merge rules: keys the target already has are kept with adjusted fields,
 * and keys it lacks are inserted from the source.
 */
package kd.bos.permission.duplicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/** Copy of a user's permissions (J1-J4): each test uses its own pair of users. */
class UserPermDuplicatorTest {

    /**
     * Turns each result row into one string of all its columns joined by "|" in column order, so a
     * whole slice of a table can be compared with a single assertEquals.
     */
    private static List<String> rows(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, rs -> {
            List<String> list = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    // A SQL null comes back from getString as null, which StringBuilder appends as
                    // the text "null".
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                list.add(sb.toString());
            }
            return list;
        });
    }

    @Test
    void bizRolesAreInsertedOrTakeTheSourceTimes() {
        DB.runScript("insert into t_perm_userbizrole (fid, fuserid, fbizroleid, fstarttime, fendtime) values "
                + "(1101, 1011, 1111, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),"
                + "(1102, 1011, 1112, '2026-02-01 00:00:00', '2027-02-01 00:00:00'),"
                + "(1103, 1012, 1112, '2025-01-01 00:00:00', '2025-06-01 00:00:00'),"
                + "(1104, 1012, 1113, '2025-01-01 00:00:00', '2025-06-01 00:00:00')");
        UserBizRoleDuplicator.copy(1011L, 1012L);
        // The source holds 1111 and 1112 and the target holds 1112 and 1113. 1111 is inserted with
        // the source start time, 1112 takes the source start time, and 1113, which the source
        // lacks, stays as it was.
        assertEquals(List.of("1111|2026-01-01 00:00:00", "1112|2026-02-01 00:00:00", "1113|2025-01-01 00:00:00"),
                rows("select fbizroleid, fstarttime from t_perm_userbizrole where fuserid = ? order by fbizroleid", 1012L));
        // The 1112 row keeps its id 1103, which shows that the existing row is updated in place
        // and not replaced.
        assertEquals(List.of("1103"), rows("select fid from t_perm_userbizrole where fuserid = ? and fbizroleid = ?", 1012L, 1112L));
    }

    @Test
    void rolesMergeTheIncludeSubFlag() {
        DB.runScript("insert into t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fsource, fstarttime) values "
                + "('AUR11', 1021, 'AR1', 1100, 'bos_org', '1', '1', '2026-01-01 00:00:00'),"
                + "('AUR12', 1021, 'AR2', 1100, 'bos_org', '0', '1', '2026-02-01 00:00:00'),"
                + "('AUR13', 1021, 'AR3', 1100, 'bos_org', '0', '1', '2026-03-01 00:00:00'),"
                + "('AUR14', 1022, 'AR1', 1100, 'bos_org', '0', '1', '2025-01-01 00:00:00'),"
                + "('AUR15', 1022, 'AR3', 1100, 'bos_org', '1', '1', '2025-01-01 00:00:00')");
        // Every resulting row carries the source's start time, including AR1 and AR3, which the
        // target already had.
        UserRoleDuplicator.copy(1021L, 1022L);
        // AR1: 1 over 0 gives 1; AR2 is new, copied with its flag and source 2; AR3: 0 over 1 keeps 1
        assertEquals(List.of("AR1|1|1|2026-01-01 00:00:00", "AR2|0|2|2026-02-01 00:00:00", "AR3|1|1|2026-03-01 00:00:00"),
                rows("select froleid, fisincludesuborg, fsource, fstarttime from t_perm_userrole where fuserid = ? order by froleid", 1022L));
    }

    @Test
    void disabledPermsAreInsertedAndOnlyRaiseTheFlag() {
        DB.runScript("insert into t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid) values "
                + "('ADF11', 1031, 1100, 'bos_org', '1', 'AAPP1', 'a_form1', 'AITEM1'),"
                + "('ADF12', 1031, 1200, 'bos_org', '0', 'AAPP1', 'a_form1', 'AITEM1'),"
                + "('ADF13', 1031, 1100, 'bos_org', '0', 'AAPP1', 'a_form1', 'AITEM2'),"
                + "('ADF14', 1032, 1100, 'bos_org', '0', 'AAPP1', 'a_form1', 'AITEM1'),"
                + "('ADF15', 1032, 1100, 'bos_org', '1', 'AAPP1', 'a_form1', 'AITEM2')");
        UserDisFunPermDuplicator.copy(1031L, 1032L);
        // Keys are org and item: 1100/AITEM1 is raised from 0 to 1, 1100/AITEM2 keeps its 1
        // although the source has 0, and 1200/AITEM1 is inserted with 0.
        assertEquals(List.of("1100|AITEM1|1", "1100|AITEM2|1", "1200|AITEM1|0"),
                rows("select forgid, fpermitemid, fisincludesuborg from t_perm_disfunperm where fuserid = ? order by forgid, fpermitemid", 1032L));
    }

    @Test
    void directPermsCopyHeadersAndEntries() {
        // headers store the org dimension as DIM_ORG, entries as bos_org: both are controlled by org
        DB.runScript("insert into t_perm_userperm (fid, fuserid, forgid, fdimtype, fisincludesuborg) values "
                + "('AUP41', 1041, 1100, 'DIM_ORG', '1'), ('AUP42', 1041, 1200, 'DIM_ORG', '0'), ('AUP43', 1042, 1100, 'DIM_ORG', '0');"
                + "insert into t_perm_userpermdetail (fentryid, fid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimid, fdimtype, fisincludesub) values "
                + "('AUD41', 'AUP41', 1041, 'AAPP1', 'a_form1', 'AITEM1', 1100, 'bos_org', '1'),"
                + "('AUD42', 'AUP42', 1041, 'AAPP1', 'a_form1', 'AITEM1', 1200, 'bos_org', '0'),"
                + "('AUD43', 'AUP43', 1042, 'AAPP1', 'a_form1', 'AITEM1', 1100, 'bos_org', '0')");
        // Gives the target's existing entry source 0. The expected rows below still show 0 for it,
        // while the inserted entry has source 1.
        DB.runScript("update t_perm_userpermdetail set fsource = '0' where fentryid = 'AUD43'");
        UserDirectPermDuplicator.copy(1041L, 1042L);
        List<String> headers = rows("select forgid, fisincludesuborg, fid from t_perm_userperm where fuserid = ? order by forgid", 1042L);
        // Only one header is added: org 1100 already has header AUP43, whose flag rises to 1, and
        // org 1200 gets a new header.
        assertEquals(2, headers.size());
        assertEquals("1100|1|AUP43", headers.get(0));
        // The new header id is generated, so it is read from the row after the "1200|0|" prefix
        // and then expected as the copied entry's fid.
        String newFid = headers.get(1).substring("1200|0|".length());
        // The existing entry under AUP43 takes flag 1 from the source, and the new entry points at
        // the newly generated header.
        assertEquals(List.of("AUP43|1100|1|0", "" + newFid + "|1200|0|1"),
                rows("select fid, fdimid, fisincludesub, fsource from t_perm_userpermdetail where fuserid = ? order by fdimid", 1042L));
    }

    @Test
    void directPermEntryWithoutMatchingHeaderStopsTheCopy() {
        // the entry's dimension object 1400 has no header (the header is for org 1300)
        DB.runScript("insert into t_perm_userperm (fid, fuserid, forgid, fdimtype, fisincludesuborg) values ('AUP44', 1043, 1300, 'DIM_ORG', '0');"
                + "insert into t_perm_userpermdetail (fentryid, fid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimid, fdimtype, fisincludesub) values "
                + "('AUD44', 'AUP44', 1043, 'AAPP1', 'a_form1', 'AITEM1', 1400, 'bos_org', '0')");
        // assertThrows returns the thrown exception so that its message can be checked, and the
        // message is also passed as the failure text so that it shows if the check fails.
        KDBizException e = assertThrows(KDBizException.class, () -> UserDirectPermDuplicator.copy(1043L, 1044L));
        assertTrue(e.getMessage().contains("mainFid is empty"), e.getMessage());
    }
}
