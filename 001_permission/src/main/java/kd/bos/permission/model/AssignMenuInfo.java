package kd.bos.permission.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * TODO skeleton.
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
