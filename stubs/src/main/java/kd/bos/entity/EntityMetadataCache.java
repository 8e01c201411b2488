package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the platform's entity metadata cache. Every class-path resource named
 * metadata.json is read once; each maps an entity number to
 * {"table", "pk", "pkType" (long|string), "fields", "entries", "operations", "nocode"}.
 * A field is a column name, or {"column", "type", "ref", "default"}; an entry is
 * {"table", "pk", "pkType", "fk", "fields"}.
 */
public class EntityMetadataCache {
    private static Map<String, JSONObject> definitions;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    private static synchronized Map<String, JSONObject> definitions() {
        if (definitions == null) {
            definitions = readResources("metadata.json");
        }
        return definitions;
    }

    /** The entries of every class-path resource of that name (a JSON object each), merged. */
    public static Map<String, JSONObject> readResources(String resourceName) {
        Map<String, JSONObject> map = new HashMap<>();
        try {
            for (URL url : Collections.list(EntityMetadataCache.class.getClassLoader().getResources(resourceName))) {
                try (InputStream in = url.openStream()) {
                    JSONObject json = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    for (String key : json.keySet()) {
                        map.put(key, json.getJSONObject(key));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /** The app with the given number, or null. */
    public static AppInfo getAppInfo(String appNumber) {
        return appNumber == null ? null : AppMetadataCache.findApp("a.fnumber = ?", appNumber);
    }

    /** The number of the app that the entity belongs to (t_meta_mainentityinfo), or null. */
    public static String getBizAppNumber(String entityNumber) {
        return DB.query(DBRoute.meta, "select a.fnumber from t_meta_mainentityinfo e inner join t_meta_bizapp a"
                + " on a.fid = e.fbizappid where e.fid = ?", new Object[]{entityNumber},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Whether the metadata knows the entity. */
    public static boolean exists(String entityNumber) {
        return entityNumber != null && definitions().containsKey(entityNumber);
    }

    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type != null) {
            return type;
        }
        JSONObject def = definitions().get(entityNumber);
        if (def == null) {
            throw new IllegalArgumentException("entity metadata not found: " + entityNumber);
        }
        type = new MainEntityType(entityNumber, def.getString("table"));
        TYPES.put(entityNumber, type);
        fill(type, def);
        JSONObject ops = def.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                type.getOperations().put(key, ops.getString(key));
            }
        }
        type.setNoCode(def.getBooleanValue("nocode"));
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                DynamicObjectType itemType = new DynamicObjectType(key, e.getString("table"));
                fill(itemType, e);
                type.addProperty(new EntryProp(key, itemType, e.getString("fk")), false);
            }
        }
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject def) {
        String pkType = def.containsKey("pkType") ? def.getString("pkType") : "long";
        type.addProperty(new DynamicProperty("id", def.getString("pk"), pkType, null), true);
        JSONObject fields = def.getJSONObject("fields");
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object f = fields.get(name);
            if (f instanceof String) {
                type.addProperty(new DynamicProperty(name, (String) f, "string", null), false);
                continue;
            }
            JSONObject field = (JSONObject) f;
            String column = field.getString("column");
            if (field.containsKey("ref")) {
                type.addProperty(new BasedataProp(name, column, field.getString("ref")), false);
            } else {
                String valueType = field.containsKey("type") ? field.getString("type") : "string";
                type.addProperty(new DynamicProperty(name, column, valueType, field.get("default")), false);
            }
        }
    }
}
