/*
 * Maps stored app management codes to constants, and of falls back to NONE for anything unmatched.
 */
package kd.bos.permission.nocode.model;

/**
 * 应用管理权：无，或管理应用（拥有应用的全部权限）。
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

    /**
     * 空值或未知值视为无管理权。
     */
    public static AppManageTypeEnum of(String value) {
        for (AppManageTypeEnum e : values()) {
            // Called on the constant's value, so a null argument matches nothing. Example: "1"
            // gives ALL, while "2" or null gives NONE.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return NONE;
    }
}
