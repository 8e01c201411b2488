package kd.bos.permission.nocode.model;

/**
 * 无代码数据规则。TODO skeleton.
 */
public class DataRule {
    private long id;
    private DataRuleTypeEnum type = DataRuleTypeEnum.ALL;
    private String noCodeRule;

    public void setId(long id) { this.id = id; }
    public DataRuleTypeEnum getType() { return type; }
    public String getNoCodeRule() { return noCodeRule; }

    public void parseNoCodeRule(String text) {
        throw new UnsupportedOperationException("TODO");
    }

    public String toNoCodeRuleField() {
        throw new UnsupportedOperationException("TODO");
    }

    public static DataRule toDataRule(String text) {
        throw new UnsupportedOperationException("TODO");
    }
}
