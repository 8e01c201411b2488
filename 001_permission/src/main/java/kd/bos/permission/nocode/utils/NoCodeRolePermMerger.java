/*
 * Sorts a user's no-code roles on one form into two outcomes: whether any role grants all
 * permissions, and an id-keyed map of the remaining custom roles. Call merge first. isAll,
 * getCustomRoleMap and mergeForms only report the state it leaves, and a second merge call on the
 * same instance adds the same roles again. mergeForms then gives the set of forms whose grants
 * apply to those custom roles.
 */
package kd.bos.permission.nocode.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.Role;

/**
 * 合并用户在一个表单上的无代码角色。
 * 应用管理权为所有或应用使用权为所有的角色拥有全部权限；其他角色是自定义角色，权限来自其授权记录。
 * 应用使用权为查看所有、自己录入的角色只在公共基础资料上授权，合并表单时加入公共基础资料。
 * 字段权限按表单设置，查看所有、自己录入的角色没有表单上的字段权限，可按构造参数视为拥有全部权限。
 */
public class NoCodeRolePermMerger {
    private static final String PUBLIC_ENTITY = "perm_nocode_publicentity";

    private final List<Role> roles;
    private final boolean viewAllAsAll;
    private final boolean ownAsAll;
    /**
     * Keeps insertion order, so a duplicate role id holds its first position but ends up with the
     * later Role object.
     */
    private final Map<String, Role> customRoleMap = new LinkedHashMap<>();
    private boolean all;
    private boolean mergePublicEntity;

    public NoCodeRolePermMerger(List<Role> roles) {
        this(roles, false, false);
    }

    /**
     * @param viewAllAsAll 应用使用权为查看所有的角色视为拥有全部权限
     * @param ownAsAll     应用使用权为自己录入的角色视为拥有全部权限
     */
    public NoCodeRolePermMerger(List<Role> roles, boolean viewAllAsAll, boolean ownAsAll) {
        this.roles = roles;
        this.viewAllAsAll = viewAllAsAll;
        this.ownAsAll = ownAsAll;
    }

    public void merge() {
        for (Role role : roles) {
            AppUseTypeEnum useType = role.getAppUseType();
            // For example, a role with manage type NONE and use type VIEW_ALL sets all only when
            // viewAllAsAll is true. Otherwise it becomes a custom role and switches on
            // mergePublicEntity.
            if (AppManageTypeEnum.ALL == role.getAppManageType() || AppUseTypeEnum.ALL == useType
                    || (viewAllAsAll && AppUseTypeEnum.VIEW_ALL == useType)
                    || (ownAsAll && AppUseTypeEnum.OWN == useType)) {
                // Once set, all stays true, and the loop continues, so the custom map and the
                // public-entity flag are still filled from the later roles.
                all = true;
            } else {
                customRoleMap.put(role.getId(), role);
                if (AppUseTypeEnum.VIEW_ALL == useType || AppUseTypeEnum.OWN == useType) {
                    mergePublicEntity = true;
                }
            }
        }
    }

    /**
     * 是否有角色拥有全部权限。
     */
    public boolean isAll() {
        return all;
    }

    /**
     * key：角色ID，value：自定义角色；可修改。
     */
    public Map<String, Role> getCustomRoleMap() {
        return customRoleMap;
    }

    /**
     * 表单本身，及其授权记录同样生效的表单。
     */
    public Set<String> mergeForms(String entityNumber) {
        // With mergePublicEntity off, the result holds only the given form.
        Set<String> forms = new HashSet<>(2);
        forms.add(entityNumber);
        if (mergePublicEntity) {
            forms.add(PUBLIC_ENTITY);
        }
        return forms;
    }
}
