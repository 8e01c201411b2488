/*
 * Holds one administered org of an admin group image and turns two such lists into rows of
 * t_perm_log_diff_admorg under one log id. The inherited compare pairs entries by diffKey, the org
 * id, and treats a change of number, name or sub-org flag as a modification. The insert runs only
 * when the comparison found something.
 */
package kd.bos.permission.log.model;

import java.util.Arrays;
import java.util.List;

import kd.bos.permission.cache.util.StrUtil;

/**
 * Org administered by an admin group, keyed by org; includeSubOrg: its sub-orgs too.
 */
public class LogAdmOrg extends AbstractLogDiff {
    private Long orgId;
    private String orgNumber;
    private String orgName;
    /**
     * Primitive, so an image entry without this key reads as false; the test's org 4302 is logged
     * with fisincludesuborg 0.
     */
    private boolean includeSubOrg;

    /**
     * Compares the two lists and writes one row per difference into t_perm_log_diff_admorg.
     * Returns true if rows were written.
     */
    public static boolean logCompareMutiThreadReturn(Long fid, List<LogAdmOrg> preList, List<LogAdmOrg> afterList) {
        List<LogAdmOrg> list = compare(preList, afterList);
        if (list.isEmpty()) {
            return false;
        }
        // Number and name pass through nullAbleStr while id and flag go in as they are; the array
        // order must follow the column list.
        insertDiffRows(fid, list, "t_perm_log_diff_admorg", "forg_id, forg_number, forg_name, fisincludesuborg",
                one -> new Object[]{one.getOrgId(), StrUtil.nullAbleStr(one.getOrgNumber()),
                        StrUtil.nullAbleStr(one.getOrgName()), one.isIncludeSubOrg()});
        return true;
    }

    @Override
    protected List<?> diffKey() {
        return Arrays.asList(orgId);
    }

    @Override
    protected List<?> diffContent() {
        return Arrays.asList(orgNumber, orgName, includeSubOrg);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public boolean isIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }
}
