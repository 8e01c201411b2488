package kd.bos.permission.cache;

import java.util.Set;

/**
 * TODO skeleton.
 */
public class BizRoleService {
    public static Set<String> getCommRoleIdsByUserID(Long userId) {
        throw new UnsupportedOperationException("TODO");
    }

}
