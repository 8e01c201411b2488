/*
 * Holds entity-based assignable permissions as nested maps created empty and never replaced; the
 * getters return the live maps, so callers fill them in place and see each other's changes.
 */
package kd.bos.permission.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 按实体组织的可分配权限：业务云ID → 业务应用ID → 实体编码 → 权限项ID集合；
 * idNameInfoMap 记录业务云、权限项的ID与名称。
 */
public class AssignPermInfo {
    private final Map<String, Map<String, Map<String, Set<String>>>> assignPermInfoMap = new HashMap<>();
    private final Map<String, String> idNameInfoMap = new HashMap<>();

    public Map<String, Map<String, Map<String, Set<String>>>> getAssignPermInfoMap() {
        return assignPermInfoMap;
    }

    public Map<String, String> getIdNameInfoMap() {
        return idNameInfoMap;
    }
}
