/*
 * Holds menu-based assignable permissions as nested maps created empty and never replaced; the
 * getters return the live maps, so callers fill them in place and see each other's changes.
 */
package kd.bos.permission.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 按菜单组织的可分配权限：业务云ID → 业务应用ID → 菜单ID → 权限项ID集合；
 * idNameInfoMap 记录业务云、权限项、菜单的ID与名称。
 */
public class AssignMenuInfo {
    private final Map<String, Map<String, Map<String, Set<String>>>> assignMenuInfoMap = new HashMap<>();
    private final Map<String, String> idNameInfoMap = new HashMap<>();

    public Map<String, Map<String, Map<String, Set<String>>>> getAssignMenuInfoMap() {
        return assignMenuInfoMap;
    }

    public Map<String, String> getIdNameInfoMap() {
        return idNameInfoMap;
    }
}
