package kd.bos.permission.nocode.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 角色在一个表单上的权限。TODO skeleton.
 */
public class EntityPerm {
    private final String entityId;
    private final String entityNumber;
    private DataRule dataRule = new DataRule();
    private Map<String, PermItem> permItemMap = new HashMap<>();

    public EntityPerm(String entityId, String entityNumber) {
        this.entityId = entityId;
        this.entityNumber = entityNumber;
    }

    public String getEntityId() { return entityId; }
    public String getEntityNumber() { return entityNumber; }
    public DataRule getDataRule() { return dataRule; }
    public Map<String, PermItem> getPermItemMap() { return permItemMap; }
}
