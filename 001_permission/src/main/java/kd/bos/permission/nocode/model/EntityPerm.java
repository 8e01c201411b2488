/*
 * Holds one role's permissions on one form, with an entity ID and number fixed at construction.
 * The data rule is never null, since it starts as an all-data DataRule and setDataRule replaces
 * null with a fresh one. The permission item map is created empty and filled by callers through
 * its live getter.
 */
package kd.bos.permission.nocode.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 角色在一个表单上的权限：数据规则，及权限项（key：权限项ID）与其无权字段。
 */
public class EntityPerm {
    private final String entityId;
    private final String entityNumber;
    private DataRule dataRule = new DataRule();
    private final Map<String, PermItem> permItemMap = new HashMap<>();

    public EntityPerm(String entityId, String entityNumber) {
        this.entityId = entityId;
        this.entityNumber = entityNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DataRule getDataRule() {
        return dataRule;
    }

    /**
     * 为空时保持默认的全部数据规则。
     */
    public void setDataRule(DataRule dataRule) {
        // Null resets to a new all-data rule instead of keeping the previous one.
        this.dataRule = dataRule == null ? new DataRule() : dataRule;
    }

    public Map<String, PermItem> getPermItemMap() {
        return permItemMap;
    }

    @Override
    public String toString() {
        // Lists only the map's values, so item IDs appear only if PermItem.toString prints them.
        return "EntityPerm{entity=" + entityNumber + ", dataRule=" + dataRule + ", permItems=" + permItemMap.values() + "}";
    }
}
