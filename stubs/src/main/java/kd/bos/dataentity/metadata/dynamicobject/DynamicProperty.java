package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for a property of a {@link DynamicObjectType}: its name, its column (alias), its value
 * type ("string", "long", "int", "boolean", "date", "decimal") and its default value.
 */
public class DynamicProperty {
    private final String name;
    private final String alias;
    private final String valueType;
    private final Object defaultValue;

    public DynamicProperty(String name, String alias, String valueType, Object defaultValue) {
        this.name = name;
        this.alias = alias;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /** The column that stores the property. */
    public String getAlias() {
        return alias;
    }

    public String getValueType() {
        return valueType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
