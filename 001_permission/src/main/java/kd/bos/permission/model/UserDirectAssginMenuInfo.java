/*
 * Carries one user's directly assigned menu permissions, split by dimension object. userId,
 * mainId, dimObjTypeEntNum, dimObjIds and orgAssignMenuInfo start null and are set by callers,
 * while includeSubMap is created once and filled through its getter.
 */
package kd.bos.permission.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户直接分配的菜单权限：每个维度对象（如组织）一份 AssignMenuInfo。
 * mainId、dimObjTypeEntNum 取自排序后的第一条明细；includeSubMap 记录各维度对象是否包含下级；
 * 没有直接分配的权限时 dimObjIds、orgAssignMenuInfo 为 null。
 */
public class UserDirectAssginMenuInfo {
    private Long userId;
    private String mainId;
    private String dimObjTypeEntNum;
    private List<Long> dimObjIds;
    /**
     * Final and created empty, so it is never null, even when dimObjIds and orgAssignMenuInfo are.
     */
    private final Map<Long, Boolean> includeSubMap = new HashMap<>();
    private Map<Long, AssignMenuInfo> orgAssignMenuInfo;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getMainId() {
        return mainId;
    }

    public void setMainId(String mainId) {
        this.mainId = mainId;
    }

    public String getDimObjTypeEntNum() {
        return dimObjTypeEntNum;
    }

    public void setDimObjTypeEntNum(String dimObjTypeEntNum) {
        this.dimObjTypeEntNum = dimObjTypeEntNum;
    }

    public List<Long> getDimObjIds() {
        return dimObjIds;
    }

    public void setDimObjIds(List<Long> dimObjIds) {
        this.dimObjIds = dimObjIds;
    }

    public Map<Long, Boolean> getIncludeSubMap() {
        return includeSubMap;
    }

    public Map<Long, AssignMenuInfo> getOrgAssignMenuInfo() {
        return orgAssignMenuInfo;
    }

    public void setOrgAssignMenuInfo(Map<Long, AssignMenuInfo> orgAssignMenuInfo) {
        this.orgAssignMenuInfo = orgAssignMenuInfo;
    }
}
