/*
 * Holds every row of a result in a list, read through one shared cursor, pos. next and iteration
 * advance it by one row, and because iterator returns this, a second loop yields nothing. union,
 * distinct, orderBy and close move the cursor to the end, while copy leaves it in place. Field
 * lookup goes through a lower-cased name index, so names match in any case, and a duplicate name
 * resolves to its first column.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Stand-in for the platform's data set: rows held in memory, read once, either by iteration or
 * by hasNext/next. Joins, union, distinct and orderBy build new data sets in memory.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> names;
    private final Map<String, Integer> index = new HashMap<>();
    private final List<Object[]> rows;
    private int pos;

    public DataSet(List<String> names, List<Object[]> rows) {
        this.names = new ArrayList<>(names);
        for (int i = 0; i < names.size(); i++) {
            index.putIfAbsent(names.get(i).toLowerCase(), i);
        }
        this.rows = rows;
    }

    /** The field names, in order. */
    public List<String> getFieldNames() {
        return Collections.unmodifiableList(names);
    }

    int indexOf(String name) {
        Integer i = index.get(name.toLowerCase());
        return i == null ? -1 : i;
    }

    List<Object[]> remaining() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(names, index, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(names, new ArrayList<>(remaining()));
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** Rows of both sets, matched by position; the names are this set's. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(remaining());
        for (Object[] r : other.remaining()) {
            all.add(Arrays.copyOf(r, names.size()));
        }
        pos = rows.size();
        other.pos = other.rows.size();
        return new DataSet(names, all);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] r : remaining()) {
            seen.add(Arrays.asList(r));
        }
        List<Object[]> list = new ArrayList<>();
        for (List<Object> r : seen) {
            list.add(r.toArray());
        }
        pos = rows.size();
        return new DataSet(names, list);
    }

    /** Sorts by fields written as "name", "name asc" or "name desc". */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int i = indexOf(parts[0]);
            if (i < 0) {
                throw new IllegalArgumentException("DataSet has no field '" + parts[0] + "'");
            }
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (a, b) -> compareValues(a[i], b[i]);
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> list = new ArrayList<>(remaining());
        if (cmp != null) {
            list.sort(cmp);
        }
        pos = rows.size();
        return new DataSet(names, list);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Key used to match join fields: numbers by value, the rest by text; null never matches. */
    static Object joinKey(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        return v.toString();
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
