package kd.bos.permission.cache.util;

import java.util.List;
import kd.bos.db.DBRoute;

/**
 * TODO skeleton.
 */
public class SqlUtil {
    public static Object asyncInsertThrowE(List<Object[]> params, String sql, int batchSize, DBRoute route) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Object syncInsert(List<Object[]> params, String sql, int batchSize, DBRoute route, boolean throwE) {
        throw new UnsupportedOperationException("TODO");
    }

}
