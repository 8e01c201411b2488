/*
 * Mutable bean carrying one function permission item. All five fields are plain strings with
 * getters and setters and no validation, so any of them is null until set.
 */
package kd.bos.permission.cache.model;


/**
 * 功能权限项：功能权限ID、实体ID、实体编码、权限项ID与名称。
 */
public class FuncPermItem {
    private String id;
    private String entId;
    private String entNum;
    private String permItemId;
    private String permItemName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntId() {
        return entId;
    }

    public void setEntId(String entId) {
        this.entId = entId;
    }

    public String getEntNum() {
        return entNum;
    }

    public void setEntNum(String entNum) {
        this.entNum = entNum;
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
