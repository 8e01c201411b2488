package kd.bos.permission.log.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;

/**
 * Turns the before and after images of one permission change log into diff rows of the log
 * database. fid is the id of the log header (t_perm_log).
 */
public interface PermLogDiffHandler {

    /**
     * Compares the two images and writes the diff rows of log fid; records the outcome in the
     * log header's diff status.
     */
    void genLogDiff(Long fid, String preImage, String afterImage);

    /**
     * Saves diff content that was produced elsewhere for log fid.
     */
    void saveLogDiff(Long fid, String diffContent);

    /**
     * Saves the users affected by log fid: one row per user id in t_perm_log_affect_user.
     */
    default void saveInfluenceUser(Long fid, List<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        long[] ids = ID.genLongIds(userIds.size());
        List<Object[]> paramList = new ArrayList<>(userIds.size());
        for (int i = 0; i < userIds.size(); i++) {
            paramList.add(new Object[]{ids[i], fid, userIds.get(i)});
        }
        SqlUtil.syncInsert(paramList, "insert into t_perm_log_affect_user(fid, fperm_logid, fuser_id) values(?,?,?)",
                PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }
}
