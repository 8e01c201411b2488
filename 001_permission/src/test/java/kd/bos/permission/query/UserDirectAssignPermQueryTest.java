/*
 * Tests the two static queries of UserDirectAssignPermQuery against rows inserted once before all
 * tests: two clouds, four apps, forms with their app bindings, a shared form, items, menus, and
 * direct grant rows of user 1051 on orgs 1100 and 1200. Assignable menus come back nested cloud →
 * app → menu → item ids, with names in a separate id map. Assigned menus come back split by
 * dimension object, each object with a nested map of the same shape.
 */
package kd.bos.permission.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;

/** Menus assignable as direct permissions (J5) and a user's directly assigned menus (J6). */
class UserDirectAssignPermQueryTest {

    private static final String VIEW = "AVIEW5";

    @BeforeAll
    static void load() {
        // The statements are joined with ";\n" into one script.
        DB.runScript(String.join(";\n",
                "insert into t_meta_bizcloud (fid, fnumber, fseq) values ('ACLD5', 'a_cloud5', 1), ('ACLD6', 'a_cloud6', 2)",
                "insert into t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) values ('ACL5', 'ACLD5', 'zh_CN', '云五'), ('ACL6', 'ACLD6', 'zh_CN', '云六')",
                // AAPP52 is an app for all users, AAPP53 is not deployed
                "insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus) values ('AAPP51', 'a_app51', 'ACLD5', '2'),"
                        + " ('AAPP52', 'a_app52', 'ACLD5', '2'), ('AAPP53', 'a_app53', 'ACLD5', '1'), ('AAPP61', 'a_app61', 'ACLD6', '2')",
                "insert into t_meta_appruntime (fid, fappid, falluserapp) values ('AAPP52', 'AAPP52', '1')",
                // a_f54 is a template
                "insert into t_meta_entitydesign (fid, fnumber, fistemplate) values ('AED51', 'a_f51', '0'), ('AED52', 'a_f52', '0'),"
                        + " ('AED53', 'a_f53', '0'), ('AED54', 'a_f54', '1'), ('AED61', 'a_f61', '0')",
                "insert into t_meta_bizunitrelform (fid, fbizappid, fformid) values ('ABU51', 'AAPP51', 'AED51'), ('ABU52', 'AAPP52', 'AED53'),"
                        + " ('ABU53', 'AAPP53', 'AED53'), ('ABU54', 'AAPP51', 'AED54'), ('ABU61', 'AAPP61', 'AED61')",
                // a_f52 is shared into AAPP51
                "insert into t_perm_bizobjapp (fid, fbizappid, fbizobjid) values ('ABO51', 'AAPP51', 'a_f52')",
                "insert into t_perm_permitem (fid, fnumber) values ('AITEM5', 'a_new'), ('AVIEW5', 'a_view')",
                "insert into t_perm_permitem_l (fpkid, fid, flocaleid, fname) values ('AIL5', 'AITEM5', 'zh_CN', '新增'),"
                        + " ('AIL0', 'AVIEW5', 'zh_CN', '查看')",
                "insert into t_perm_functionperm (fid, fentitytypeid, fdentitytypeid, fpermitemid) values ('AFP51', 'a_f51', 'AED51', 'AVIEW5'),"
                        + " ('AFP52', 'a_f51', 'AED51', 'AITEM5'), ('AFP53', 'a_f52', 'AED52', 'AVIEW5'), ('AFP54', 'a_f53', 'AED53', 'AVIEW5'),"
                        + " ('AFP55', 'a_f54', 'AED54', 'AVIEW5'), ('AFP61', 'a_f61', 'AED61', 'AVIEW5')",
                "insert into t_meta_appmenu (fid, fappid, fformid, fname, fseq) values ('AMENU51', 'AAPP51', 'a_f51', '表单一', 1),"
                        + " ('AMENU52', 'AAPP51', 'a_f52', '表单二', 2), ('AMENU54', 'AAPP51', 'a_f54', '模板', 3), ('AMENU61', 'AAPP61', 'a_f61', '表单六', 1)",
                // user 1051: direct grants on two orgs; the second entry of org 1100 has no dimension object
                "insert into t_perm_userpermdetail (fentryid, fid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimid, fdimtype, fisincludesub) values"
                        + " ('AUD51', 'AUP51', 1051, 'AAPP51', 'a_f51', 'AVIEW5', 1100, 'bos_org', '1'),"
                        + " ('AUD52', 'AUP51', 1051, 'AAPP51', 'a_f51', 'AITEM5', 1100, 'bos_org', '1'),"
                        + " ('AUD53', 'AUP52', 1051, 'AAPP51', 'a_f52', 'AVIEW5', 1200, 'bos_org', '0'),"
                        + " ('AUD54', 'AUP52', 1051, 'AAPP51', 'a_f52', 'AITEM5', 0, 'bos_org', '0')"));
    }

    @Test
    void assignableMenusByCloudAndApp() {
        AssignMenuInfo info = UserDirectAssignPermQuery.getUserDirectAssignableMenuInfo(1051L);
        Map<String, Map<String, Set<String>>> apps = info.getAssignMenuInfoMap().get("ACLD5");
        // all-user, undeployed apps and templates are left out; the shared form comes in under its menu
        assertEquals(Set.of("AAPP51"), apps.keySet());
        // a_f51 has two items under its menu, and the shared a_f52 shows up under AMENU52. The
        // template's menu AMENU54 is absent although a_f54 has a function row.
        assertEquals(Map.of("AMENU51", Set.of(VIEW, "AITEM5"), "AMENU52", Set.of(VIEW)), apps.get("AAPP51"));
        // Names are read from the zh_CN rows of the _l tables for clouds, items and menus alike.
        assertEquals("云五", info.getIdNameInfoMap().get("ACLD5"));
        assertEquals("新增", info.getIdNameInfoMap().get("AITEM5"));
        assertEquals("表单二", info.getIdNameInfoMap().get("AMENU52"));
        assertEquals(Set.of("AAPP61"), info.getAssignMenuInfoMap().get("ACLD6").keySet());
    }

    @Test
    void blacklistedCloudsAreLeftOut() {
        // A comma-separated list of cloud ids; the second entry contains a single quote, and the
        // query still returns results for the cloud that is not listed.
        System.setProperty("runmode.cloud.blacklist", "ACLD6,AX'Y");
        try {
            AssignMenuInfo info = UserDirectAssignPermQuery.getUserDirectAssignableMenuInfo(1051L);
            assertFalse(info.getAssignMenuInfoMap().containsKey("ACLD6"));
            assertEquals(Set.of("AAPP51"), info.getAssignMenuInfoMap().get("ACLD5").keySet());
        } finally {
            // Cleared in finally so the other tests run without a blacklist.
            System.clearProperty("runmode.cloud.blacklist");
        }
    }

    @Test
    void assignedMenusPerDimensionObject() {
        UserDirectAssginMenuInfo info = UserDirectAssignPermQuery.getUserDirectAssignedMenuInfo(1051L);
        // The rows name dimension ids 1100, 1200 and 0; only 1100 and 1200 come back as objects.
        assertEquals(Set.of(1100L, 1200L), Set.copyOf(info.getDimObjIds()));
        // The rows carry main ids AUP51 and AUP52; AUP51 is the one expected.
        assertEquals("AUP51", info.getMainId());
        assertEquals("bos_org", info.getDimObjTypeEntNum());
        // Include-subordinates flags come from fisincludesub, '1' for 1100 and '0' for 1200.
        assertEquals(Map.of(1100L, true, 1200L, false), info.getIncludeSubMap());
        assertEquals(Map.of("AMENU51", Set.of(VIEW, "AITEM5")),
                info.getOrgAssignMenuInfo().get(1100L).getAssignMenuInfoMap().get("ACLD5").get("AAPP51"));
        // The AITEM5 row of AUP52 has dimension 0, so org 1200 keeps only the view item on
        // AMENU52.
        assertEquals(Map.of("AMENU52", Set.of(VIEW)),
                info.getOrgAssignMenuInfo().get(1200L).getAssignMenuInfoMap().get("ACLD5").get("AAPP51"));
    }

    @Test
    void userWithoutDirectGrantsHasNoObjects() {
        UserDirectAssginMenuInfo info = UserDirectAssignPermQuery.getUserDirectAssignedMenuInfo(1059L);
        assertEquals(1059L, info.getUserId());
        // With no grant rows the fields stay null rather than empty, while the user id is still
        // set.
        assertNull(info.getDimObjIds());
        assertNull(info.getOrgAssignMenuInfo());
        assertNull(info.getMainId());
    }
}
