/*
 * Holds one permission item id together with a mutable set of property keys that stay without
 * permission under that item.
 */
package kd.bos.permission.nocode.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 角色拥有的权限项及该权限项下无权的字段。
 */
public class PermItem {
    private final String permItemId;
    private final Set<String> noPermProperties = new HashSet<>();

    public PermItem(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public Set<String> getNoPermProperties() {
        return noPermProperties;
    }

    @Override
    public String toString() {
        // Prints just the id when the set is empty, otherwise the id, a dash and the set, e.g.
        // "X-[a, b]".
        return permItemId + (noPermProperties.isEmpty() ? "" : "-" + noPermProperties);
    }
}
