package kd.bos.dataentity.entity;

/** Stand-in for the platform's multi-language text: one text, shown in every language. */
public class LocaleString {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
