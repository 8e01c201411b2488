/*
 * Maps stored app use codes to constants, and of falls back to CUSTOM for anything unmatched.
 */
package kd.bos.permission.nocode.model;

/**
 * 应用使用权：所有表单的全部权限；查看所有表单记录；仅使用自己录入的表单记录；
 * 自定义（按表单授权）。查看所有、自己录入的角色只在公共基础资料上设置权限项，对应用内每个表单生效。
 */
public enum AppUseTypeEnum {
    ALL("1"), VIEW_ALL("2"), OWN("3"), CUSTOM("4");

    private final String value;

    AppUseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 空值或未知值视为自定义。
     */
    public static AppUseTypeEnum of(String value) {
        for (AppUseTypeEnum e : values()) {
            // A null argument matches nothing, so both "5" and null give CUSTOM.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return CUSTOM;
    }
}
