/*
 * Carries one before or after image of an admin group save as read by Jackson from JSON, with one
 * list per logged category plus the affected users. Each property name is a JSON key, so renaming
 * a field or accessor changes which images can be read.
 */
package kd.bos.permission.log.model;

import java.util.List;

/**
 * Image of an admin group's permissions, before or after a save (read from JSON).
 * affectUserList: ids of the users the save affects.
 */
public class LogAdminGroupPermSave {
    private List<LogFuncPerm> funcPermList;
    private List<LogBusiUnit> busiUnitList;
    private List<LogAdmOrg> admOrgList;
    private List<LogAdmOrgUser> admOrgUserList;
    private List<LogApp> appList;
    /**
     * Per the handler test, only the after image's list is written to t_perm_log_affect_user, and
     * a difference here alone does not keep the log.
     */
    private List<Long> affectUserList;

    public List<LogFuncPerm> getFuncPermList() {
        return funcPermList;
    }

    public void setFuncPermList(List<LogFuncPerm> funcPermList) {
        this.funcPermList = funcPermList;
    }

    public List<LogBusiUnit> getBusiUnitList() {
        return busiUnitList;
    }

    public void setBusiUnitList(List<LogBusiUnit> busiUnitList) {
        this.busiUnitList = busiUnitList;
    }

    public List<LogAdmOrg> getAdmOrgList() {
        return admOrgList;
    }

    public void setAdmOrgList(List<LogAdmOrg> admOrgList) {
        this.admOrgList = admOrgList;
    }

    public List<LogAdmOrgUser> getAdmOrgUserList() {
        return admOrgUserList;
    }

    public void setAdmOrgUserList(List<LogAdmOrgUser> admOrgUserList) {
        this.admOrgUserList = admOrgUserList;
    }

    public List<LogApp> getAppList() {
        return appList;
    }

    public void setAppList(List<LogApp> appList) {
        this.appList = appList;
    }

    public List<Long> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<Long> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
