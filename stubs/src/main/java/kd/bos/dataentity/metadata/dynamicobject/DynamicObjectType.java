package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the platform's dynamic entity type: a named set of properties stored in one
 * table, with a primary key. Entries are {@link EntryProp} properties.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String tableName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicProperty primaryKey;

    public DynamicObjectType(String name, String tableName) {
        this.name = name;
        this.tableName = tableName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return tableName;
    }

    public void addProperty(DynamicProperty property, boolean isPrimaryKey) {
        properties.put(property.getName().toLowerCase(), property);
        if (isPrimaryKey) {
            primaryKey = property;
        }
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase());
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    /** A new object with the properties' defaults and empty entries. */
    public Object createInstance() {
        DynamicObject obj = new DynamicObject(this);
        for (DynamicProperty p : properties.values()) {
            if (p instanceof EntryProp) {
                obj.set(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType()));
            } else if (p.getDefaultValue() != null) {
                obj.set(p.getName(), p.getDefaultValue());
            }
        }
        return obj;
    }

    @Override
    public String toString() {
        return name;
    }
}
