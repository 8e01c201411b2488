/*
 * Removes permission change log records by id from the log database route in one batch statement.
 */
package kd.bos.permission.log.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.util.CollectionUtils;

/**
 * Permission change log records (t_perm_log).
 */
public class PermLogService {

    /**
     * Deletes the log records with the given ids.
     */
    public static void del(Set<Long> fids) {
        // With no ids there is nothing to batch, so no statement is sent; otherwise each id
        // becomes one parameter row.
        if (CollectionUtils.isEmpty(fids)) {
            return;
        }
        List<Object[]> paramList = new ArrayList<>(fids.size());
        for (Long fid : fids) {
            paramList.add(new Object[]{fid});
        }
        DB.executeBatch(DBRoute.log, "delete from t_perm_log where fid = ?", paramList);
    }
}
