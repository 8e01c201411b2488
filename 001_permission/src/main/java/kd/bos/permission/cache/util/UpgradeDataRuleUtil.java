package kd.bos.permission.cache.util;


/**
 * TODO skeleton.
 */
public class UpgradeDataRuleUtil {
    public static boolean forceUpgrade(StringBuilder info) {
        throw new UnsupportedOperationException("TODO");
    }

}
