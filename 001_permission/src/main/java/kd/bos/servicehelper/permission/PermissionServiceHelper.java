package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.PermResult;

/**
 * TODO skeleton.
 */
public class PermissionServiceHelper {
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isAdminUser(long userId, String adminType) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isAdminUser(long userId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isSuperUser(long userId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void clearAllCache() {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static HasPermOrgResult getAdminChargeOrgWithParaMap(long userId, String orgViewType, boolean includeSub, Map<String, Object> paramMap) {
        throw new UnsupportedOperationException("TODO");
    }

}
