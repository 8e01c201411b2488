package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Stand-in for the platform's helper that builds show parameters. */
public class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A modal list of the entity, single or multi select. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
