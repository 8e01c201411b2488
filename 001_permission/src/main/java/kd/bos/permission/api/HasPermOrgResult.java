package kd.bos.permission.api;

import java.util.List;

/**
 * TODO skeleton.
 */
public interface HasPermOrgResult {
    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
