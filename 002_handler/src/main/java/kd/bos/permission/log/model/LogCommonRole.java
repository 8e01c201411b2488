/*
 * Holds one common role entry of a business role image, matched across images by role number
 * rather than an id; logCompare returns the differences without writing them.
 */
package kd.bos.permission.log.model;

import java.util.Arrays;
import java.util.List;

/**
 * Common role attached to a business role, keyed by role number; enable is '1'/'0', enableDesc its text.
 */
public class LogCommonRole extends AbstractLogDiff {
    private String roleNumber;
    private String roleName;
    private String enable;
    private String enableDesc;

    public static List<LogCommonRole> logCompare(List<LogCommonRole> preList, List<LogCommonRole> afterList) {
        return compare(preList, afterList);
    }

    @Override
    protected List<?> diffKey() {
        return Arrays.asList(roleNumber);
    }

    @Override
    protected List<?> diffContent() {
        // Enable and its text are compared as strings; role R1 going from "1" to "0" is one modify
        // row, and an enable value such as "yes" that the diff table cannot hold fails the insert.
        return Arrays.asList(roleName, enable, enableDesc);
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getEnableDesc() {
        return enableDesc;
    }

    public void setEnableDesc(String enableDesc) {
        this.enableDesc = enableDesc;
    }
}
