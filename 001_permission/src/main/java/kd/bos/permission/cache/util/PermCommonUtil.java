package kd.bos.permission.cache.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;

/**
 * TODO skeleton.
 */
public class PermCommonUtil {
    public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean needDimControl(String entityNum) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getCheckPermDimObjFieldKey(MainEntityType mainEntityType, String index) {
        throw new UnsupportedOperationException("TODO");
    }

    public static List<Long> getAllOrgIds() {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getCheckPermDimObjFieldKey(String entityNum) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isEnableSingleBizRole() {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getDimTypeByEntityNum(String entityNum) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getPermOrgFuncId(String entityNum) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] getSuitableDimType(String dimType) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean hasEnableOldAdmin() {
        throw new UnsupportedOperationException("TODO");
    }

    public static Map<String, PermissionControlType> getPermControlType(Set<String> entityNums) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isSuperAdminStrategy() {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isEnableValidateTime() {
        throw new UnsupportedOperationException("TODO");
    }

}
