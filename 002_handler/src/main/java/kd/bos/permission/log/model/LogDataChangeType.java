/*
 * Names the kind of change each diff row records, giving the code stored in fdatachange_type and a
 * localized description for fdatachange_type_desc.
 */
package kd.bos.permission.log.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * Change type of one diff row (fdatachange_type and its text fdatachange_type_desc).
 */
public enum LogDataChangeType {
    ADD("add"), DELETE("delete"), MODIFY("modify");

    private final String type;

    LogDataChangeType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        switch (this) {
            case ADD:
                return ResManager.loadKDString("新增", "LogDataChangeType_0", "bos-mservice-permission");
            case DELETE:
                return ResManager.loadKDString("删除", "LogDataChangeType_1", "bos-mservice-permission");
            // MODIFY reaches the default branch; each text is loaded by key from the
            // bos-mservice-permission resources.
            default:
                return ResManager.loadKDString("修改", "LogDataChangeType_2", "bos-mservice-permission");
        }
    }
}
