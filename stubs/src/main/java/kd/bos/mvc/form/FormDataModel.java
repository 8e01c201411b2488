package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's form data model (IDataModel): the values of the form's fields and
 * the rows of its entries, as the form metadata declares them. A basedata field holds the
 * referenced object (set as the object or as its id; "" or null clears it), a checkbox a Boolean,
 * other fields their value. A changed field value raises propertyChanged on the form's plugin,
 * except between beginInit and endInit.
 */
public class FormDataModel {
    private final FormView view;
    private final JSONObject fields;
    private final JSONObject entries;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> entryRows = new LinkedHashMap<>();
    private boolean init;

    FormDataModel(FormView view, JSONObject fields, JSONObject entries) {
        this.view = view;
        this.fields = fields == null ? new JSONObject() : fields;
        this.entries = entries == null ? new JSONObject() : entries;
        for (String key : this.fields.keySet()) {
            values.put(key, "checkbox".equals(type(key)) ? Boolean.FALSE : null);
        }
        for (String key : this.entries.keySet()) {
            entryRows.put(key, new ArrayList<>());
        }
    }

    String type(String key) {
        JSONObject field = fields.getJSONObject(key);
        return field == null ? null : field.getString("type");
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        if (!fields.containsKey(key)) {
            throw new IllegalArgumentException("no field " + key);
        }
        Object newValue = convert(fields.getJSONObject(key), value);
        Object old = values.put(key, newValue);
        if (!init && !Objects.equals(keyOf(old), keyOf(newValue))) {
            view.propertyChanged(key, type(key));
        }
    }

    private static Object convert(JSONObject field, Object value) {
        String type = field.getString("type");
        if ("basedata".equals(type)) {
            if (value instanceof DynamicObject || value == null) {
                return value;
            }
            return EntityStore.isEmptyKey(value) ? null : EntityStore.loadByPk(field.getString("ref"), value);
        }
        if ("checkbox".equals(type) && !(value instanceof Boolean)) {
            return Boolean.parseBoolean(String.valueOf(value));
        }
        return value;
    }

    private static Object keyOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Sets a field of an entry row. */
    public void setValue(String key, Object value, int row) {
        for (String entry : entries.keySet()) {
            if (entries.getJSONArray(entry).contains(key)) {
                entryRows.get(entry).get(row).put(key, value);
                return;
            }
        }
        throw new IllegalArgumentException("no entry field " + key);
    }

    public void deleteEntryData(String entry) {
        entryRows.get(entry).clear();
    }

    /** Appends a row to the entry; its index. */
    public int createNewEntryRow(String entry) {
        List<Map<String, Object>> rows = entryRows.get(entry);
        rows.add(new LinkedHashMap<>());
        return rows.size() - 1;
    }

    public List<Map<String, Object>> getEntryRows(String entry) {
        return entryRows.get(entry);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }
}
