/*
 * Maps the stored role category codes "1" and "2" to APP and SYSTEM and back.
 */
package kd.bos.permission.nocode.model;

/**
 * 角色类别：应用角色（表单权限），系统角色（授权组织、人员范围）。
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

    /**
     * 未知值返回null，按应用角色处理。
     */
    public static RoleTypeEnum of(String value) {
        for (RoleTypeEnum e : values()) {
            // Because the comparison calls equals on the constant's code, a null argument matches
            // nothing and the method returns null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
