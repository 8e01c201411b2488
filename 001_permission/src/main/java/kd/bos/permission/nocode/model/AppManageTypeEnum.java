package kd.bos.permission.nocode.model;

/**
 * TODO skeleton: values to be settled by the no-code work.
 */
public enum AppManageTypeEnum {
    NONE("0"), ALL("1");

    private final String value;

    AppManageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static AppManageTypeEnum of(String value) {
        for (AppManageTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
