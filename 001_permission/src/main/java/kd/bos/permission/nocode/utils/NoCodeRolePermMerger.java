package kd.bos.permission.nocode.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.nocode.model.Role;

/**
 * TODO skeleton.
 */
public class NoCodeRolePermMerger {
    public NoCodeRolePermMerger(List<Role> roles) {
    }

    public NoCodeRolePermMerger(List<Role> roles, boolean a, boolean b) {
    }

    public void merge() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isAll() {
        throw new UnsupportedOperationException("TODO");
    }

    public Map<String, Role> getCustomRoleMap() {
        throw new UnsupportedOperationException("TODO");
    }

    public Set<String> mergeForms(String entityNumber) {
        throw new UnsupportedOperationException("TODO");
    }
}
