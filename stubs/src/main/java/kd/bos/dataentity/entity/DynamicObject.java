package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's data object: values by property name. A basedata property holds
 * the referenced key (a raw id or an object may be set) and is read as the referenced object,
 * loaded on first use; "x_id" gives the key. Dotted paths walk references.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObject> refs = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        String key = p.getName().toLowerCase();
        refs.remove(key);
        if (p instanceof BasedataProp && value instanceof DynamicObject) {
            refs.put(key, (DynamicObject) value);
            value = ((DynamicObject) value).getPkValue();
        }
        values.put(key, value);
    }

    /** The stored key of a basedata property (null, 0 or "" when empty). */
    public Object getRawValue(String name) {
        return values.get(name.toLowerCase());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                String rest = name.substring(dot + 1);
                if ("id".equalsIgnoreCase(rest) && type.getProperty(name.substring(0, dot)) instanceof BasedataProp) {
                    return values.get(name.substring(0, dot).toLowerCase());
                }
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(rest);
                }
                return null;
            }
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                return values.get(name.substring(0, name.length() - 3).toLowerCase());
            }
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        String key = p.getName().toLowerCase();
        if (p instanceof BasedataProp) {
            if (refs.containsKey(key)) {
                return refs.get(key);
            }
            Object raw = values.get(key);
            DynamicObject ref = EntityStore.isEmptyKey(raw) ? null
                    : EntityStore.loadByPk(((BasedataProp) p).getBaseEntityId(), raw);
            refs.put(key, ref);
            return ref;
        }
        if (p instanceof EntryProp && !values.containsKey(key)) {
            values.put(key, new DynamicObjectCollection(((EntryProp) p).getItemType()));
        }
        return values.get(key);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
