package kd.bos.form;

/** Stand-in for the platform's form metadata cache. TODO skeleton. */
public class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        throw new UnsupportedOperationException("TODO");
    }
}
