/*
 * Lists the permission items that no-code forms control, each with a fixed id, and exposes them
 * both as a set of ids and as a parent-to-children map in which EXPORT sits under VIEW.
 */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 无代码表单受控的权限项。其他权限项不由无代码权限控制。
 */
public enum PermItemEnum {
    VIEW("47150e89000000ac"),
    NEW("47156aff000000ac"),
    MODIFY("4715a0df000000ac"),
    DELETE("4715e1f1000000ac"),
    // 查看的子权限项
    EXPORT("nocode_export");

    private final String id;

    PermItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * 每次返回新的可修改集合。
     */
    public static Set<String> getIds() {
        // Builds a new HashSet on each call, so callers may add or remove ids without affecting
        // any other caller.
        Set<String> ids = new HashSet<>();
        for (PermItemEnum e : values()) {
            ids.add(e.id);
        }
        return ids;
    }

    /**
     * key：父权限项，value：子权限项们。
     */
    public static Map<String, List<String>> getSubPermItemMap() {
        // Only VIEW has children, so a lookup for any other id returns null rather than an empty
        // list.
        Map<String, List<String>> map = new HashMap<>(2);
        List<String> viewSubItems = new ArrayList<>(1);
        viewSubItems.add(EXPORT.id);
        map.put(VIEW.id, viewSubItems);
        return map;
    }
}
