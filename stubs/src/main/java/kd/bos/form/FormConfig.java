package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for a form's configuration: the entity the form shows and its caption. */
public class FormConfig {
    private final String entityTypeId;
    private final LocaleString caption;

    public FormConfig(String entityTypeId, LocaleString caption) {
        this.entityTypeId = entityTypeId;
        this.caption = caption;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
