package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for a menu of a business app: its id, name and the form it opens. */
public class AppMenuInfo {
    private final String id;
    private final LocaleString name;
    private final String formId;

    public AppMenuInfo(String id, LocaleString name, String formId) {
        this.id = id;
        this.name = name;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }
}
