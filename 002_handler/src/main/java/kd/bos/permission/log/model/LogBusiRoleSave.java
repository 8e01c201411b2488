/*
 * Carries one before or after image of a business role save as read by Jackson, holding the common
 * roles, granted and forbidden permissions and org range. A key with no matching property, such as
 * "roles" in the handler test, fails the read, and that error becomes the log's status.
 */
package kd.bos.permission.log.model;

import java.util.List;

/**
 * Image of a business role's permissions, before or after a save (read from JSON).
 * affectUserList: ids of the users the save affects.
 */
public class LogBusiRoleSave {
    private List<LogCommonRole> commonRoleDiffList;
    private List<LogPermBc> bcDiffList;
    private List<LogPermDis> forbidDiffList;
    private List<LogDimRange> orgRangeDiffList;
    /**
     * Read from the after image only; the test's equal-images case shows these ids alone do not
     * count as a change.
     */
    private List<Long> affectUserList;

    public List<LogCommonRole> getCommonRoleDiffList() {
        return commonRoleDiffList;
    }

    public void setCommonRoleDiffList(List<LogCommonRole> commonRoleDiffList) {
        this.commonRoleDiffList = commonRoleDiffList;
    }

    public List<LogPermBc> getBcDiffList() {
        return bcDiffList;
    }

    public void setBcDiffList(List<LogPermBc> bcDiffList) {
        this.bcDiffList = bcDiffList;
    }

    public List<LogPermDis> getForbidDiffList() {
        return forbidDiffList;
    }

    public void setForbidDiffList(List<LogPermDis> forbidDiffList) {
        this.forbidDiffList = forbidDiffList;
    }

    public List<LogDimRange> getOrgRangeDiffList() {
        return orgRangeDiffList;
    }

    public void setOrgRangeDiffList(List<LogDimRange> orgRangeDiffList) {
        this.orgRangeDiffList = orgRangeDiffList;
    }

    public List<Long> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<Long> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
