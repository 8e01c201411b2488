package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the list control of a list form: the entity it lists, the filters of its last
 * load, the rows it shows and the row in focus (the last one clicked).
 */
public class BillList extends Control {
    private final String entityNumber;
    private List<QFilter> filters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private Object focusRowPkId;

    public BillList(String key, FormView view, String entityNumber) {
        super(key, view);
        this.entityNumber = entityNumber;
    }

    /** Loads the rows that match the filters. */
    public void load(List<QFilter> filters) {
        this.filters = filters;
        this.rows = EntityStore.load(entityNumber, filters.toArray(new QFilter[0]));
    }

    /** The number of rows that match the list's current filters now. */
    public int queryBillDataCount() {
        return EntityStore.load(entityNumber, filters.toArray(new QFilter[0])).size();
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }
}
