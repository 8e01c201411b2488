package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 无代码角色及其权限。TODO skeleton.
 */
public class RolePerm extends Role {
    private Map<String, EntityPerm> entityNumberPermMap = new HashMap<>();
    private List<Long> assignOrgIds = new ArrayList<>();
    private List<Long> assignUserIds = new ArrayList<>();

    public Map<String, EntityPerm> getEntityNumberPermMap() { return entityNumberPermMap; }
    public List<Long> getAssignOrgIds() { return assignOrgIds; }
    public List<Long> getAssignUserIds() { return assignUserIds; }
}
