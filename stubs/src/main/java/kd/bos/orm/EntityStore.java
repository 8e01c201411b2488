package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Part of the stand-in platform: reads and writes entity objects through the entity metadata
 * (header table, entry tables) on the stand-in database, and evaluates filters over them.
 * The platform's ORM, BusinessDataServiceHelper, QueryServiceHelper and the save, delete and
 * operation helpers of the stand-in all go through here.
 */
public class EntityStore {
    private EntityStore() {
    }

    /** Null, 0, "" or blank: an empty key. */
    public static boolean isEmptyKey(Object key) {
        if (key == null) {
            return true;
        }
        if (key instanceof Number) {
            return ((Number) key).longValue() == 0L;
        }
        return key.toString().trim().isEmpty();
    }

    public static DynamicObject loadByPk(String entityNumber, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<DynamicObject> list = read(type, type.getPrimaryKey().getAlias() + " = ?",
                new Object[]{toKey(type.getPrimaryKey(), pk)});
        return list.isEmpty() ? null : list.get(0);
    }

    /** The objects of the entity that match every filter (null filters match all). */
    public static List<DynamicObject> load(String entityNumber, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : read(type, null, null)) {
            if (matches(obj, filters, Collections.emptyMap())) {
                result.add(obj);
            }
        }
        return result;
    }

    public static List<DynamicObject> loadByPks(String entityNumber, Object[] pks) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadByPk(entityNumber, pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    private static List<DynamicObject> read(MainEntityType type, String where, Object[] params) {
        String sql = "select * from " + type.getAlias() + (where == null ? "" : " where " + where);
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, DynamicObject> byKey = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("EntityStore", DBRoute.base, sql, params)) {
            for (Row row : ds) {
                DynamicObject obj = toObject(type, row);
                list.add(obj);
                byKey.put(keyOf(obj.getPkValue()), obj);
            }
        }
        if (list.isEmpty()) {
            return list;
        }
        for (DynamicProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            EntryProp ep = (EntryProp) p;
            String entrySql = "select * from " + ep.getItemType().getAlias();
            Object[] entryParams = null;
            // With one header row only its entry rows are read; with several the whole entry table
            // is read and each row finds its parent through keyOf, so a Long 1 and a string "1"
            // key meet.
            if (list.size() == 1) {
                entrySql += " where " + ep.getParentKeyColumn() + " = ?";
                entryParams = new Object[]{list.get(0).getPkValue()};
            }
            entrySql += " order by " + ep.getItemType().getPrimaryKey().getAlias();
            try (DataSet ds = DB.queryDataSet("EntityStore", DBRoute.base, entrySql, entryParams)) {
                for (Row row : ds) {
                    DynamicObject parent = byKey.get(keyOf(row.get(ep.getParentKeyColumn())));
                    if (parent != null) {
                        DynamicObject entry = toObject(ep.getItemType(), row);
                        parent.getDynamicObjectCollection(ep.getName()).add(entry);
                    }
                }
            }
        }
        return list;
    }

    private static DynamicObject toObject(DynamicObjectType type, Row row) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                obj.set(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType()));
            } else {
                obj.set(p.getName(), fromDb(p, row.get(p.getAlias())));
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private static Object fromDb(DynamicProperty p, Object v) {
        if (p instanceof BasedataProp) {
            return v == null ? null : toKey(((BasedataProp) p).getComplexType().getPrimaryKey(), v);
        }
        if (v == null) {
            return null;
        }
        switch (p.getValueType()) {
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
            case "boolean":
                String s = v.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "decimal":
                return new BigDecimal(v.toString());
            case "string":
                return v.toString();
            default:
                return v;
        }
    }

    /** A key converted to the type of the key property ("long" or "string"). */
    public static Object toKey(DynamicProperty pk, Object key) {
        if (key == null) {
            return null;
        }
        if (key instanceof DynamicObject) {
            key = ((DynamicObject) key).getPkValue();
        }
        if ("long".equals(pk.getValueType())) {
            if (key instanceof Number) {
                return ((Number) key).longValue();
            }
            String s = key.toString().trim();
            return s.isEmpty() ? 0L : Long.parseLong(s);
        }
        return key.toString();
    }

    /** Inserts or updates each object with its entries; empty keys get new ids. */
    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MainEntityType type = (MainEntityType) obj.getDynamicObjectType();
            DynamicProperty pk = type.getPrimaryKey();
            // An empty key (null, 0 or blank) gets a newly generated id in property "id" before
            // the existence check, so the object is written as a new row.
            if (isEmptyKey(obj.getPkValue())) {
                obj.set("id", newKey(pk));
            }
            Object key = toKey(pk, obj.getPkValue());
            boolean exists = DB.query(DBRoute.base, "select 1 from " + type.getAlias() + " where "
                    + pk.getAlias() + " = ?", new Object[]{key}, rs -> rs.next());
            writeRow(type, obj, null, null, exists);
            for (DynamicProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    continue;
                }
                EntryProp ep = (EntryProp) p;
                // Entry rows are not merged: all stored rows of this parent are deleted and the
                // current collection is inserted again, so rows dropped from the collection vanish
                // from the table.
                DB.execute(DBRoute.base, "delete from " + ep.getItemType().getAlias() + " where "
                        + ep.getParentKeyColumn() + " = ?", new Object[]{key});
                for (DynamicObject entry : obj.getDynamicObjectCollection(ep.getName())) {
                    if (isEmptyKey(entry.getPkValue())) {
                        entry.set("id", newKey(ep.getItemType().getPrimaryKey()));
                    }
                    writeRow(ep.getItemType(), entry, ep.getParentKeyColumn(), key, false);
                    entry.getDataEntityState().setFromDatabase(true);
                }
            }
            obj.getDataEntityState().setFromDatabase(true);
        }
    }

    private static Object newKey(DynamicProperty pk) {
        return "long".equals(pk.getValueType()) ? (Object) ID.genLongId() : ID.genStringId();
    }

    private static void writeRow(DynamicObjectType type, DynamicObject obj, String fkColumn, Object fk, boolean update) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        DynamicProperty pk = type.getPrimaryKey();
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p == pk || p.getAlias().equalsIgnoreCase(pk.getAlias())) {
                continue;
            }
            columns.add(p.getAlias());
            values.add(toDb(p, obj.getRawValue(p.getName())));
        }
        if (fkColumn != null) {
            columns.add(fkColumn);
            values.add(fk);
        }
        StringBuilder sql = new StringBuilder();
        if (update) {
            sql.append("update ").append(type.getAlias()).append(" set ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
            }
            sql.append(" where ").append(pk.getAlias()).append(" = ?");
        } else {
            sql.append("insert into ").append(type.getAlias()).append(" (").append(pk.getAlias());
            for (String c : columns) {
                sql.append(", ").append(c);
            }
            sql.append(") values (?");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(", ?");
            }
            sql.append(')');
            // An insert lists the key first, so a placeholder is put at index 0 and replaced by
            // the converted key below; an update appends the key for its where clause instead.
            values.add(0, null);
        }
        Object key = toKey(pk, obj.getPkValue());
        if (update) {
            values.add(key);
        } else {
            values.set(0, key);
        }
        DB.execute(DBRoute.base, sql.toString(), values.toArray());
    }

    private static Object toDb(DynamicProperty p, Object v) {
        if (p instanceof BasedataProp) {
            DynamicProperty refPk = ((BasedataProp) p).getComplexType().getPrimaryKey();
            if (isEmptyKey(v)) {
                return "long".equals(refPk.getValueType()) ? (Object) 0L : "";
            }
            return toKey(refPk, v);
        }
        if (v == null) {
            switch (p.getValueType()) {
                case "boolean":
                    return "0";
                case "long":
                case "int":
                    return 0;
                default:
                    return null;
            }
        }
        if ("boolean".equals(p.getValueType()) && !(v instanceof Boolean)) {
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s) ? "1" : "0";
        }
        return v instanceof kd.bos.dataentity.entity.LocaleString ? v.toString() : v;
    }

    /** Deletes the objects (or entry rows) with the given keys, with their entries. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            Object key = toKey(type.getPrimaryKey(), pk);
            for (DynamicProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    EntryProp ep = (EntryProp) p;
                    DB.execute(DBRoute.base, "delete from " + ep.getItemType().getAlias() + " where "
                            + ep.getParentKeyColumn() + " = ?", new Object[]{key});
                }
            }
            boolean exists = DB.query(DBRoute.base, "select 1 from " + type.getAlias() + " where "
                    + type.getPrimaryKey().getAlias() + " = ?", new Object[]{key}, rs -> rs.next());
            DB.execute(DBRoute.base, "delete from " + type.getAlias() + " where "
                    + type.getPrimaryKey().getAlias() + " = ?", new Object[]{key});
            count += exists ? 1 : 0;
        }
        return count;
    }

    /**
     * Rows of the entity's fields ("path" or "path as alias", comma separated) that match the
     * filters. A field or filter that runs through an entry gives one row per entry row.
     */
    public static DataSet query(String entityNumber, String fields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String f : fields.split(",")) {
            if (f.trim().isEmpty()) {
                continue;
            }
            String[] parts = f.trim().split("(?i)\\s+as\\s+|\\s+");
            paths.add(parts[0]);
            names.add(parts.length > 1 ? parts[1] : parts[0]);
        }
        List<String> used = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                collectProperties(filter, used);
            }
        }
        EntryProp entry = null;
        for (String path : used) {
            // Only the last entry property met in the fields or filters is bound per row; a path
            // into another entry resolves over all its rows, and a field keeps the first value.
            DynamicProperty p = type.getProperty(path.split("\\.")[0]);
            if (p instanceof EntryProp) {
                entry = (EntryProp) p;
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : read(type, null, null)) {
            List<DynamicObject> entries = new ArrayList<>();
            if (entry != null) {
                entries.addAll(obj.getDynamicObjectCollection(entry.getName()));
            }
            // A header without entry rows still gives one row, its entry fields resolving to null.
            if (entries.isEmpty()) {
                entries.add(null);
            }
            for (DynamicObject e : entries) {
                Map<String, DynamicObject> bound = new HashMap<>();
                if (entry != null) {
                    bound.put(entry.getName().toLowerCase(), e);
                }
                if (!matches(obj, filters, bound)) {
                    continue;
                }
                Object[] values = new Object[paths.size()];
                for (int i = 0; i < values.length; i++) {
                    List<Object> v = resolve(obj, paths.get(i).split("\\."), 0, bound);
                    values[i] = v.isEmpty() ? null : v.get(0);
                }
                rows.add(values);
            }
        }
        DataSet ds = new DataSet(names, rows);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            ds = ds.orderBy(orderBy.split(","));
        }
        return ds;
    }

    private static void collectProperties(QFilter filter, List<String> out) {
        out.add(filter.getProperty());
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            collectProperties(nest.getFilter(), out);
        }
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(path -> resolve(obj, path.split("\\."), 0, bound))) {
                return false;
            }
        }
        return true;
    }

    /** The values of a property path on an object; entry paths give one value per entry row. */
    public static List<Object> resolve(DynamicObject obj, String[] segs, int i, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        if (obj == null) {
            out.add(null);
            return out;
        }
        DynamicObjectType type = obj.getDynamicObjectType();
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        DynamicProperty p = type.getProperty(seg);
        // A last segment like "unit_id" on a basedata property "unit" gives the stored key without
        // loading the referenced object.
        if (p == null && seg.endsWith("_id") && last
                && type.getProperty(seg.substring(0, seg.length() - 3)) instanceof BasedataProp) {
            out.add(obj.getRawValue(seg.substring(0, seg.length() - 3)));
            return out;
        }
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + String.join(".", segs));
        }
        if (p instanceof EntryProp) {
            List<DynamicObject> entries = bound.containsKey(seg.toLowerCase())
                    ? Collections.singletonList(bound.get(seg.toLowerCase()))
                    : obj.getDynamicObjectCollection(seg);
            if (last) {
                out.addAll(entries);
                return out;
            }
            for (DynamicObject e : entries) {
                out.addAll(resolve(e, segs, i + 1, bound));
            }
            if (out.isEmpty()) {
                out.add(null);
            }
            return out;
        }
        if (p instanceof BasedataProp) {
            // For "unit" and "unit.id" the raw stored key is returned; longer paths go on through
            // the object that getDynamicObject gives.
            if (last || (i + 1 == segs.length - 1 && "id".equalsIgnoreCase(segs[i + 1]))) {
                out.add(obj.getRawValue(seg));
                return out;
            }
            return resolve(obj.getDynamicObject(seg), segs, i + 1, bound);
        }
        out.add(obj.get(seg));
        return out;
    }

    /** A key by which Long 1 and "1" find the same parent row. */
    private static Object keyOf(Object v) {
        return v == null ? null : (v instanceof Number ? (Object) ((Number) v).longValue() : v.toString().trim());
    }
}
