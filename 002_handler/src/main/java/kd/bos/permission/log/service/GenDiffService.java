package kd.bos.permission.log.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Diff generation status of a permission change log.
 */
public class GenDiffService {

    /**
     * Stores the diff status of log fid: "success" once its diff rows are written, otherwise the
     * error message of the failed generation.
     */
    public static void updateHasGenDiff(Long fid, String status) {
        DB.execute(DBRoute.log, "update t_perm_log set fhas_gen_diff = ? where fid = ?", new Object[]{status, fid});
    }
}
