/*
 * Keeps a form's state in memory and plays a person's actions on it. Every action method except
 * saveForm hands a lambda to request, which first clears the messages, the item-click listeners
 * and the F7 listeners, then runs the lambda on a newly built plugin. So listeners and
 * notifications last for one action only. The form metadata is read lazily, once per class loader,
 * into a static map that all views share. The describe method turns the current state into text.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the platform's form view (IFormView) and the part of the form engine that drives
 * it. The view records what a person would see: the field values and entry rows (its model), the
 * controls' state (custom control data, combo items), hidden controls, the notifications of the
 * last action, the forms it opened with their parameters, and a confirm box waiting for an answer.
 * <p>
 * Each action of a person is one request, as on the platform: a new plugin instance gets the view,
 * is initialized, registers its listeners, then the event is raised on it. Closing an opened form
 * calls the plugin's closedCallBack (an F7 opened from a field sets the field instead), answering
 * a confirm box its confirmCallBack. The form metadata (fields, entries, controls, toolbar items
 * and their operations) is read from the class-path resources named forms.json.
 */
public class FormView {
    private static Map<String, JSONObject> forms;

    private final String formId;
    private final JSONObject meta;
    private final Class<? extends AbstractFormPlugin> pluginClass;
    private final FormShowParameter formShowParameter;
    private final FormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Set<String> itemClickListeners = new HashSet<>();
    private final Set<String> hidden = new TreeSet<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> openedForms = new ArrayList<>();
    private final Map<FormShowParameter, String> f7Fields = new IdentityHashMap<>();
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private AbstractFormPlugin plugin;

    protected FormView(String formId, JSONObject meta, Class<? extends AbstractFormPlugin> pluginClass,
                       FormShowParameter formShowParameter) {
        this.formId = formId;
        this.meta = meta;
        this.pluginClass = pluginClass;
        this.formShowParameter = formShowParameter;
        this.model = new FormDataModel(this, meta.getJSONObject("fields"), meta.getJSONObject("entries"));
    }

    /** Opens the form with its plugin and the custom parameters, as the platform does. */
    public static FormView open(String formId, Class<? extends AbstractFormPlugin> pluginClass, Map<String, ?> customParams) {
        JSONObject meta = forms().get(formId);
        if (meta == null) {
            throw new IllegalArgumentException("form metadata not found: " + formId);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId(meta.getString("app"));
        customParams.forEach(parameter::setCustomParam);
        FormView view = "treelist".equals(meta.getString("kind"))
                ? new TreeListView(formId, meta, pluginClass, parameter) : new FormView(formId, meta, pluginClass, parameter);
        view.request(p -> {
            p.afterCreateNewData(new EventObject(view));
            view.bindData(p);
        });
        return view;
    }

    private static synchronized Map<String, JSONObject> forms() {
        if (forms == null) {
            forms = EntityMetadataCache.readResources("forms.json");
        }
        return forms;
    }

    /** One request: a new plugin instance, initialized and with its listeners, receives the event. */
    protected void request(Consumer<AbstractFormPlugin> event) {
        messages.clear();
        itemClickListeners.clear();
        for (Control control : controls.values()) {
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).getBeforeF7SelectListeners().clear();
            }
        }
        try {
            plugin = pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        plugin.setView(this);
        plugin.initialize();
        plugin.registerListener(new EventObject(this));
        event.accept(plugin);
    }

    protected void bindData(AbstractFormPlugin p) {
        p.beforeBindData(new EventObject(this));
    }

    protected AbstractFormPlugin getPlugin() {
        return plugin;
    }

    protected JSONObject getMeta() {
        return meta;
    }

    void propertyChanged(String key, String type) {
        plugin.propertyChanged(new PropertyChangedArgs(new DynamicProperty(key, key, type, null)));
    }

    // ---- members the plugins call

    public FormDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key, kindOf(key));
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    private String kindOf(String key) {
        String type = model.type(key);
        if (type != null) {
            return type;
        }
        JSONObject kinds = meta.getJSONObject("controls");
        if (kinds != null && kinds.containsKey(key)) {
            return kinds.getString(key);
        }
        return items().containsKey(key) ? "item" : null;
    }

    protected Control createControl(String key, String kind) {
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "basedata":
                return new BasedataEdit(key, this);
            case "combo":
                return new ComboEdit(key, this);
            case "customcontrol":
                return new CustomControl(key, this);
            default:
                return new Control(key, this);
        }
    }

    private JSONObject items() {
        JSONObject items = meta.getJSONObject("items");
        return items == null ? new JSONObject() : items;
    }

    public void addItemClickListeners(String... keys) {
        itemClickListeners.addAll(Arrays.asList(keys));
    }

    /**
     * In this stub, a notification is only added to the messages list, which the next request
     * clears. The platform's view shows the notification on the client instead.
     */
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    /**
     * In this stub, only the result's toString is recorded. The platform's view shows the
     * operation result on the client.
     */
    public void showOperationResult(OperationResult result) {
        messages.add("operation result: " + result);
    }

    /**
     * In this stub, only the set of hidden keys changes, and isVisible and describe read it. A
     * null or false visible hides the keys. No control on a client is updated.
     */
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    /** Pushes a field to the client; the view here always shows the model and controls as they are. */
    public void updateView(String key) {
    }

    /**
     * In this stub, only the parameter is recorded, and nothing is opened. The platform's view
     * shows the form on the client. Here the form stays listed until closeForm removes it.
     */
    public void showForm(FormShowParameter parameter) {
        openedForms.add(parameter);
    }

    /**
     * In this stub, no message box is shown. The message and listener are only stored until
     * answerConfirm uses them. A second call replaces the box still waiting, so its callback is
     * never raised.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener listener) {
        this.confirmMessage = message + " (" + options + ", " + confirmTypes + ")";
        this.confirmListener = listener;
    }

    // ---- what the view shows

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getOpenedForms() {
        return openedForms;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    // ---- a person's actions

    /** The person sets a field (a basedata field by id; "" clears it). */
    public void setValue(String key, Object value) {
        request(p -> model.setValue(key, value));
    }

    /** The person clicks a toolbar item: beforeItemClick, itemClick (if its toolbar is listened to), then its operation. */
    public void clickItem(String key) {
        request(p -> {
            JSONObject item = items().getJSONObject(key);
            if (item == null) {
                throw new IllegalArgumentException(formId + " has no item " + key);
            }
            Control control = getControl(key);
            if (clickTreeToolbar(p, item.getString("toolbar"), control)) {
                return;
            }
            BeforeItemClickEvent before = new BeforeItemClickEvent(control, key);
            p.beforeItemClick(before);
            if (before.isCancel()) {
                return;
            }
            if (itemClickListeners.contains(item.getString("toolbar"))) {
                p.itemClick(new ItemClickEvent(control, key));
            }
            if (item.containsKey("operation")) {
                operate(p, item.getString("operation"), new Object[0]);
            }
        });
    }

    /** A click on a tree toolbar's item; false when the item is on another toolbar. */
    protected boolean clickTreeToolbar(AbstractFormPlugin p, String toolbar, Control item) {
        return false;
    }

    /** The custom control raises an event (e.g. a click in the client's chart). */
    public void customEvent(String key, String eventName, String eventArgs) {
        request(p -> p.customEvent(new CustomEventArgs(getControl(key), eventName, eventArgs)));
    }

    /** The person opens the selection list (F7) of a basedata field. */
    public void openF7(String fieldKey) {
        request(p -> {
            BasedataEdit edit = getControl(fieldKey);
            String ref = meta.getJSONObject("fields").getJSONObject(fieldKey).getString("ref");
            ListShowParameter list = ShowFormHelper.createShowListForm(ref, false);
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, new DynamicProperty(fieldKey, fieldKey, "basedata", null), list);
            for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
                listener.beforeF7Select(evt);
            }
            if (!evt.isCancel()) {
                showForm(list);
                f7Fields.put(list, fieldKey);
            }
        });
    }

    /** The person runs an operation on the rows with these keys. */
    public void doOperation(String operateKey, Object... pks) {
        request(p -> operate(p, operateKey, pks));
    }

    /**
     * beforeDoOperation, then the operation: one of the listed entity's operations (save, delete)
     * runs on the rows; any other is the form's own and does nothing itself. Then afterDoOperation.
     */
    protected void operate(AbstractFormPlugin p, String operateKey, Object[] pks) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        p.beforeDoOperation(before);
        if (before.isCancel()) {
            return;
        }
        String entity = operationEntity();
        boolean entityOperation = entity != null
                && EntityMetadataCache.getDataEntityType(entity).getOperations().containsKey(operateKey);
        OperationResult result = entityOperation
                ? OperationServiceHelper.executeOperate(operateKey, entity, pks, OperateOption.create())
                : new OperationResult();
        p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        if (entityOperation) {
            if (!result.isSuccess()) {
                showOperationResult(result);
            }
            afterOperation();
        }
    }

    /** The entity whose operations the form runs on rows (a list's entity); none here. */
    protected String operationEntity() {
        return null;
    }

    protected void afterOperation() {
    }

    /**
     * The person fills in and saves an opened bill form of an entity (new, or the object the form
     * was opened with); the form stays open.
     */
    public void saveForm(String openedFormId, Map<String, Object> values) {
        messages.clear();
        FormShowParameter form = openedForm(openedFormId);
        Object pk = form instanceof BaseShowParameter ? ((BaseShowParameter) form).getPkId() : null;
        DynamicObject obj = EntityStore.isEmptyKey(pk) ? BusinessDataServiceHelper.newDynamicObject(openedFormId)
                : BusinessDataServiceHelper.loadSingle(pk, openedFormId);
        values.forEach(obj::set);
        OperationResult result = OperationServiceHelper.executeOperate("save", openedFormId,
                new DynamicObject[]{obj}, OperateOption.create());
        if (form instanceof BaseShowParameter && result.isSuccess()) {
            ((BaseShowParameter) form).setPkId(obj.getPkValue());
        }
        messages.add(openedFormId + " saved: " + result);
    }

    /**
     * The person closes an opened form, returning data (for a list: the keys of the selected rows).
     */
    public void closeForm(String openedFormId, Object returnData) {
        request(p -> {
            FormShowParameter form = openedForm(openedFormId);
            openedForms.remove(form);
            Object data = returnData;
            if (form instanceof ListShowParameter && returnData instanceof Collection) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                for (Object pk : (Collection<?>) returnData) {
                    rows.add(new ListSelectedRow(Long.valueOf(pk.toString())));
                }
                data = rows;
            }
            String field = f7Fields.remove(form);
            if (field != null) {
                if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
                    model.setValue(field, ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue());
                }
                return;
            }
            if (form.getCloseCallBack() != null) {
                p.closedCallBack(new ClosedCallBackEvent(this, form.getCloseCallBack().getActionId(), data));
            }
        });
    }

    private FormShowParameter openedForm(String openedFormId) {
        for (int i = openedForms.size() - 1; i >= 0; i--) {
            if (openedForms.get(i).getFormId().equals(openedFormId)) {
                return openedForms.get(i);
            }
        }
        throw new IllegalArgumentException("no opened form " + openedFormId);
    }

    /** The person answers the confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        request(p -> {
            if (confirmListener == null) {
                throw new IllegalStateException("no confirm box");
            }
            String callBackId = confirmListener.getCallBackId();
            confirmListener = null;
            confirmMessage = null;
            p.confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result));
        });
    }

    // ---- rendering

    /** What the view shows, as text. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (String message : messages) {
            out.append("  ").append(message).append('\n');
        }
        for (Map.Entry<String, Object> e : model.getValues().entrySet()) {
            out.append("  field ").append(e.getKey()).append(" = ").append(show(e.getValue())).append('\n');
            Control control = controls.get(e.getKey());
            if (control instanceof ComboEdit) {
                out.append("    items:");
                for (ComboItem item : ((ComboEdit) control).getComboItems()) {
                    out.append(' ').append(item.getValue()).append(' ').append(item.getCaption()).append(';');
                }
                out.append('\n');
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        for (String entry : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
            List<Map<String, Object>> rows = model.getEntryRows(entry);
            out.append("  entry ").append(entry).append(": ").append(rows.size()).append(" rows\n");
            for (Map<String, Object> row : rows) {
                out.append("    ").append(row).append('\n');
            }
        }
        for (Control control : controls.values()) {
            if (control instanceof CustomControl && ((CustomControl) control).getData() != null) {
                out.append("  control ").append(control.getKey()).append(":\n");
                renderData(out, ((CustomControl) control).getData());
            }
        }
        if (!hidden.isEmpty()) {
            out.append("  hidden: ").append(String.join(", ", hidden)).append('\n');
        }
        describeMore(out);
        for (FormShowParameter form : openedForms) {
            out.append("  opened ").append(describe(form)).append('\n');
        }
        if (confirmMessage != null) {
            out.append("  confirm: ").append(confirmMessage).append(" callback=")
                    .append(confirmListener.getCallBackId()).append('\n');
        }
        return out.toString();
    }

    protected void describeMore(StringBuilder out) {
    }

    private static String describe(FormShowParameter form) {
        StringBuilder sb = new StringBuilder(form.getFormId()).append(" (").append(form.getOpenStyle().getShowType());
        if (form instanceof BaseShowParameter) {
            BaseShowParameter bill = (BaseShowParameter) form;
            sb.append(", ").append(bill.getStatus()).append(bill.getPkId() == null ? "" : " pk " + bill.getPkId());
        }
        sb.append(")");
        if (!form.getCustomParams().isEmpty()) {
            sb.append(" params ").append(form.getCustomParams());
        }
        if (form.getCloseCallBack() != null) {
            sb.append(" callback=").append(form.getCloseCallBack().getActionId());
        }
        if (form instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) form;
            List<QFilter> filters = list.getListFilterParameter().getAllFilters();
            sb.append(list.isMultiSelect() ? " multi-select" : " single-select").append(" filters ").append(filters);
            if (EntityMetadataCache.exists(form.getFormId())) {
                sb.append("\n    offers:");
                for (DynamicObject row : EntityStore.load(form.getFormId(), filters.toArray(new QFilter[0]))) {
                    sb.append(' ').append(show(row)).append(';');
                }
            }
        }
        return sb.toString();
    }

    /** A value as shown: an object as its key and name. */
    public static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            boolean named = obj.getDynamicObjectType().getProperty("name") != null;
            return obj.getPkValue() + (named ? " " + obj.getString("name") : "");
        }
        return String.valueOf(value);
    }

    private static void renderData(StringBuilder out, Object data) {
        for (Object part : data instanceof Object[] ? (Object[]) data : new Object[]{data}) {
            if (!(part instanceof Map)) {
                out.append("    ").append(part).append('\n');
                continue;
            }
            Map<?, ?> map = (Map<?, ?>) part;
            out.append("    ").append(map.isEmpty() ? "{}" : map.get("methodName") + ":");
            Object value = map.get("value");
            if (value instanceof List) {
                out.append('\n');
                for (Object node : (List<?>) value) {
                    renderNode(out, "      ", (TreeNode) node);
                }
            } else {
                out.append(map.isEmpty() ? "" : " " + value).append('\n');
            }
        }
    }

    private static void renderNode(StringBuilder out, String indent, TreeNode node) {
        if (node == null) {
            out.append(indent).append("null\n");
            return;
        }
        out.append(indent).append(node.getId()).append(' ').append(node.getText()).append(' ').append(node.getData()).append('\n');
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                renderNode(out, indent + "    ", child);
            }
        }
    }
}
