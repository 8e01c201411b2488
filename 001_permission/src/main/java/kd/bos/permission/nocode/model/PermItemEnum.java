package kd.bos.permission.nocode.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TODO skeleton: items to be settled by the no-code work.
 */
public enum PermItemEnum {
    VIEW("47150e89000000ac");

    private final String id;

    PermItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static Set<String> getIds() {
        Set<String> ids = new HashSet<>();
        for (PermItemEnum e : values()) {
            ids.add(e.id);
        }
        return ids;
    }

    public static Map<String, List<String>> getSubPermItemMap() {
        Map<String, List<String>> map = new HashMap<>();
        map.put(VIEW.id, List.of());
        return map;
    }
}
