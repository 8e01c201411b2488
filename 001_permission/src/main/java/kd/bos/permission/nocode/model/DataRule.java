/*
 * Holds one no-code data rule and converts it to and from the JSON stored in the nocoderule field.
 * parseNoCodeRule and toDataRule read that JSON, and toNoCodeRuleField writes it back.
 * getNoCodeRule derives the condition from the type, so the stored rule text matters only for
 * CUSTOM. type is never null, since the setter and the defaults fall back to ALL.
 */
package kd.bos.permission.nocode.model;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 无代码数据规则：类型及条件。perm_datarule.nocoderule 存储 {"type": 类型值, "rule": 条件}。
 * 条件是无代码运行时解析的条件数组 [{"field", "compare", "value"}]，只有自定义规则保存自己的条件；
 * 查看全部、自己录入的条件固定为创建人是当前用户，全部数据没有条件。
 */
public class DataRule {
    /**
     * 自己录入的记录：创建人为当前用户
     */
    private static final String OWN_RULE = "[{\"field\":\"creator\",\"compare\":\"=\",\"value\":\"@currentuser\"}]";

    /**
     * Not part of the JSON field, so parsing leaves it 0 and serialising omits it.
     */
    private long id;
    private DataRuleTypeEnum type = DataRuleTypeEnum.ALL;
    private String noCodeRule;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DataRuleTypeEnum getType() {
        return type;
    }

    public void setType(DataRuleTypeEnum type) {
        this.type = type == null ? DataRuleTypeEnum.ALL : type;
    }

    /**
     * 交给无代码运行时的条件，全部数据时为null。
     */
    public String getNoCodeRule() {
        // VIEW_ALL and OWN both reach the default branch and share the fixed own-records
        // condition, whatever text is stored.
        switch (type) {
            case CUSTOM:
                return noCodeRule;
            case ALL:
                return null;
            default:
                return OWN_RULE;
        }
    }

    public void setNoCodeRule(String noCodeRule) {
        this.noCodeRule = noCodeRule;
    }

    /**
     * 由 nocoderule 字段取类型及条件；空文本保持默认的全部数据。
     */
    public void parseNoCodeRule(String text) {
        // Blank text returns before anything changes, so a rule keeps its current type, normally
        // ALL.
        if (StringUtils.isBlank(text)) {
            return;
        }
        JSONObject json = JSONObject.parseObject(text);
        // An unknown or missing type gives null from DataRuleTypeEnum.of, which setType turns into
        // ALL.
        setType(DataRuleTypeEnum.of(json.getString("type")));
        // Stored for any type, and null when the key is absent; only CUSTOM ever returns it.
        noCodeRule = json.getString("rule");
    }

    public String toNoCodeRuleField() {
        JSONObject json = new JSONObject();
        json.put("type", type.getValue());
        // The rule is written only for CUSTOM with non-blank text. Example: OWN serialises to
        // {"type":"3"}, and parsing that back gives OWN with the fixed condition.
        if (type == DataRuleTypeEnum.CUSTOM && StringUtils.isNotBlank(noCodeRule)) {
            json.put("rule", noCodeRule);
        }
        return json.toJSONString();
    }

    public static DataRule toDataRule(String text) {
        DataRule dataRule = new DataRule();
        dataRule.parseNoCodeRule(text);
        return dataRule;
    }

    @Override
    public String toString() {
        // Shows the effective condition from getNoCodeRule, not the stored text.
        return "DataRule{id=" + id + ", type=" + type + ", rule=" + getNoCodeRule() + "}";
    }
}
