package kd.bos.permission.cache.util;

import java.util.List;
import kd.bos.permission.model.PermResult;

/**
 * TODO skeleton.
 */
public class AppendPermByAppEntNumMapAuthorizeUtil {
    public static PermResult upgrade(List<Object[]> rows, StringBuilder info) {
        throw new UnsupportedOperationException("TODO");
    }

}
