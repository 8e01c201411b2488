/*
 * Read-only view of an organisation permission result; HasPermOrgResultImpl is its implementation.
 */
package kd.bos.permission.api;

import java.util.List;

/**
 * 有权组织的结果：拥有全部组织的权限，或有权的组织ID。
 */
public interface HasPermOrgResult {
    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
