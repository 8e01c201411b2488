package kd.bos.permission.nocode.model;

/**
 * TODO skeleton: values to be settled by the no-code work.
 */
public enum AppUseTypeEnum {
    NONE("0"), ALL("1"), VIEW_ALL("2"), OWN("3"), CUSTOM("4");

    private final String value;

    AppUseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static AppUseTypeEnum of(String value) {
        for (AppUseTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
