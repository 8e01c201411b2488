/*
 * Describes a no-code role and also serves as the result of saving or deleting it, because it
 * implements IPermResult with the same success flag and error list as PermResult. Every field is a
 * plain mutable property set through setters. The manage and use types start at NONE and CUSTOM,
 * enable starts true, and roleType starts null. NoCodeRolePermMerger reads getId, getAppManageType
 * and getAppUseType to decide whether a role grants everything or is a custom role.
 */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.nocode.api.IPermResult;

/**
 * 无代码角色，同时是保存、删除的结果（新建时成功且没有错误）。
 * 应用管理权默认无，应用使用权默认自定义，角色类别为空时按应用角色处理。
 */
public class Role implements IPermResult {
    private String id;
    private String name;
    private boolean system;
    private int sortCode;
    private String description;
    private String appId;
    private AppManageTypeEnum appManageType = AppManageTypeEnum.NONE;
    private AppUseTypeEnum appUseType = AppUseTypeEnum.CUSTOM;
    /**
     * Stays null until it is set, and RoleTypeEnum.of also yields null for unknown codes, so null
     * has to be read as an application role.
     */
    private RoleTypeEnum roleType;
    /**
     * Written only through setEnable and read only by toString, since the class has no getter for
     * it.
     */
    private boolean enable = true;
    /**
     * Starts true, so a newly built role reports success until a caller marks a failure.
     */
    private boolean success = true;
    /**
     * Final and returned directly by getErrors, so callers add their messages to this same list.
     */
    private final List<String> errors = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public int getSortCode() {
        return sortCode;
    }

    public void setSortCode(int sortCode) {
        this.sortCode = sortCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public AppManageTypeEnum getAppManageType() {
        return appManageType;
    }

    public void setAppManageType(AppManageTypeEnum appManageType) {
        this.appManageType = appManageType;
    }

    public AppUseTypeEnum getAppUseType() {
        return appUseType;
    }

    public void setAppUseType(AppUseTypeEnum appUseType) {
        this.appUseType = appUseType;
    }

    public RoleTypeEnum getRoleType() {
        return roleType;
    }

    public void setRoleType(RoleTypeEnum roleType) {
        this.roleType = roleType;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        // Includes the success flag and errors as well as the role data, so one string shows both
        // the role and its operation result.
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + ", appId=" + appId + ", system=" + system
                + ", sortCode=" + sortCode + ", manage=" + appManageType + ", use=" + appUseType + ", type=" + roleType
                + ", enable=" + enable + ", success=" + success + ", errors=" + errors + "}";
    }
}
