package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a row of a {@link DataSet}. Field names are looked up ignoring case; getString of
 * a number is its decimal text; getBoolean takes '1'/'0' and true/false; getLong gives a Long.
 */
public class Row {
    private final Map<String, Integer> index;
    private final List<String> names;
    private final Object[] values;

    Row(List<String> names, Map<String, Integer> index, Object[] values) {
        this.names = names;
        this.index = index;
        this.values = values;
    }

    private int indexOf(String name) {
        Integer i = index.get(name.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("DataSet has no field '" + name + "', fields: " + names);
        }
        return i;
    }

    public Object get(String name) {
        return values[indexOf(name)];
    }

    public Object get(int i) {
        return values[i];
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(int i) {
        return toStr(values[i]);
    }

    public Boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        return v.toString();
    }

    static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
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

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < names.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(names.get(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
