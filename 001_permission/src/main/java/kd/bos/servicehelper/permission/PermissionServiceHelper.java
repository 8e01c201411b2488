package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.AppendPermItemAuthUtil;
import kd.bos.permission.model.PermResult;

/**
 * TODO skeleton.
 */
public class PermissionServiceHelper {
    /**
     * 追加权限项授权（升级用）：持有旧实体旧权限项者在同一应用、同一维度下追加新实体新权限项，
     * 行中列出的管理员方案分录也追加；行格式见 AppendPermItemAuthUtil。
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        return AppendPermItemAuthUtil.upgrade(rows, info);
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
