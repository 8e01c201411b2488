package kd.bos.permission.model.perm.req.user;

import java.util.Set;

/**
 * TODO skeleton.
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
