package kd.bos.permission.cache.util;


/**
 * TODO skeleton.
 */
public class StrUtil {
    public static String nullAbleStr(String str) {
        throw new UnsupportedOperationException("TODO");
    }

}
