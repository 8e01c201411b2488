/*
 * Extends Role with the role's grants: per-form permissions keyed by form identifier, plus the org
 * ids and user ids the role is assigned to. All three are final collections that callers fill in
 * place through the getters.
 */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 无代码角色及其权限：授权范围（组织、用户）及各表单的权限（key：表单标识）。
 */
public class RolePerm extends Role {
    private final Map<String, EntityPerm> entityNumberPermMap = new HashMap<>();
    private final List<Long> assignOrgIds = new ArrayList<>();
    private final List<Long> assignUserIds = new ArrayList<>();

    public Map<String, EntityPerm> getEntityNumberPermMap() {
        return entityNumberPermMap;
    }

    public List<Long> getAssignOrgIds() {
        return assignOrgIds;
    }

    public List<Long> getAssignUserIds() {
        return assignUserIds;
    }
}
