package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Stand-in for the parameter a list (e.g. an F7 list) is opened with: also multi-select and filters. */
public class ListShowParameter extends FormShowParameter {
    private boolean multiSelect;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
