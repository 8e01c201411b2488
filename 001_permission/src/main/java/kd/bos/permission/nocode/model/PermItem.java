package kd.bos.permission.nocode.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 权限项及其无权字段。TODO skeleton.
 */
public class PermItem {
    private final String permItemId;
    private Set<String> noPermProperties = new HashSet<>();

    public PermItem(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() { return permItemId; }
    public Set<String> getNoPermProperties() { return noPermProperties; }
}
