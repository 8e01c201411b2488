/*
 * Implements HasPermOrgResult by storing both values in final fields at construction; the ID list
 * is returned as the same reference the constructor received, so the caller and this object share
 * it.
 */
package kd.bos.permission.api;

import java.util.List;

/**
 * 有权组织结果的实现。
 */
public class HasPermOrgResultImpl implements HasPermOrgResult {
    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResultImpl(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    @Override
    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    @Override
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
