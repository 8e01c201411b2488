/*
 * Lists the no-code data rule types and their stored codes, and of returns null for an unknown
 * code, leaving the fallback to callers such as DataRule.setType.
 */
package kd.bos.permission.nocode.model;

/**
 * 无代码数据规则类型：全部数据；查看全部（查看及其子权限项不限数据，其他权限项仅限自己录入的）；
 * 仅自己录入的；自定义条件（每个角色一条规则）。除自定义外，同类型同表单的规则由各角色共用。
 */
public enum DataRuleTypeEnum {
    ALL("1"), VIEW_ALL("2"), OWN("3"), CUSTOM("4");

    private final String value;

    DataRuleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 未知值返回null。
     */
    public static DataRuleTypeEnum of(String value) {
        for (DataRuleTypeEnum e : values()) {
            // A null argument matches nothing. Example: "4" gives CUSTOM, while "9" or null gives
            // null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
