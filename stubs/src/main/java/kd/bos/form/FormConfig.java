package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for a form's configuration. TODO skeleton. */
public class FormConfig {
    public String getEntityTypeId() {
        throw new UnsupportedOperationException("TODO");
    }

    public LocaleString getCaption() {
        throw new UnsupportedOperationException("TODO");
    }
}
