package kd.bos.permission.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * TODO skeleton.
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
