package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's main entity type: a header table with its entries, the
 * operations the entity offers (key -> "save" or "delete") and whether it is a no-code form.
 */
public class MainEntityType extends DynamicObjectType {
    private final Map<String, String> operations = new HashMap<>();
    private boolean noCode;

    public MainEntityType(String name, String tableName) {
        super(name, tableName);
    }

    public Map<String, String> getOperations() {
        return operations;
    }

    public boolean isNoCode() {
        return noCode;
    }

    public void setNoCode(boolean noCode) {
        this.noCode = noCode;
    }
}
