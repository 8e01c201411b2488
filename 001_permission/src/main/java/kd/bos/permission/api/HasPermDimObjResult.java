/*
 * Immutable pair of an all-objects flag and a list of object IDs; the list is kept as the same
 * reference passed in, and UserHasPermDimObjCache passes an empty list whenever the flag is true.
 */
package kd.bos.permission.api;

import java.util.List;

/**
 * 有权维度对象的结果：拥有全部维度对象的权限，或有权的维度对象ID。
 */
public class HasPermDimObjResult {
    private final boolean hasAllDimObjPerm;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResult(boolean hasAllDimObjPerm, List<Long> hasPermDimObjs) {
        this.hasAllDimObjPerm = hasAllDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    public boolean hasAllDimObjPerm() {
        return hasAllDimObjPerm;
    }

    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
