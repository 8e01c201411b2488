package kd.bos.permission.nocode.model;

/**
 * TODO skeleton: values to be settled by the no-code work.
 */
public enum RoleTypeEnum {
    APP("1"), SYSTEM("2");

    private final String value;

    RoleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static RoleTypeEnum of(String value) {
        for (RoleTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
