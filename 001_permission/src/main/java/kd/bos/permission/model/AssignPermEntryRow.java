/*
 * Mutable bean for one assignment detail row, where every field starts null and is set
 * independently through its setter, with no validation or derived values.
 */
package kd.bos.permission.model;


/**
 * 权限分配的一行明细：业务云（ID、名称）、业务应用、实体编码、权限项（ID、名称）。
 */
public class AssignPermEntryRow {
    /**
     * cloudId and cloudName travel as a pair, as do permItemId and permItemName; nothing here
     * keeps either pair consistent.
     */
    private String cloudId;
    private String cloudName;
    private String appId;
    private String entityNum;
    private String permItemId;
    private String permItemName;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

}
