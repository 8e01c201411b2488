/*
 * Request holder whose three values are set only through the constructor and returned as given, so
 * the sets are the very objects the caller passed in.
 */
package kd.bos.permission.model.perm.req.user;

import java.util.Set;

/**
 * 获取用户可用实体的请求：用户、实体模型类型、云（为空时不限）。
 */
public class GetUsableEntitiesInfoReq {
    private Long userId;
    private Set<String> modelTypeSet;
    private Set<String> cloudIdSet;

    public GetUsableEntitiesInfoReq(Long userId, Set<String> modelTypeSet, Set<String> cloudIdSet) {
        this.userId = userId;
        this.modelTypeSet = modelTypeSet;
        this.cloudIdSet = cloudIdSet;
    }

    public Long getUserId() {
        return userId;
    }

    public Set<String> getModelTypeSet() {
        return modelTypeSet;
    }

    public Set<String> getCloudIdSet() {
        return cloudIdSet;
    }
}
