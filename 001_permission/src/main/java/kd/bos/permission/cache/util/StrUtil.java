/*
 * Provides a helper that turns a null string into an empty one.
 */
package kd.bos.permission.cache.util;

/**
 * 字符串工具类。
 */
public class StrUtil {

    /**
     * null 转为空串，其余原样返回。
     */
    public static String nullAbleStr(String str) {
        return str == null ? "" : str;
    }
}
