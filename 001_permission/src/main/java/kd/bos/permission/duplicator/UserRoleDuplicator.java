/*
 * Copies a user's role assignments (perm_userrole) to another user. The source and target
 * assignments are loaded by user id and left-joined on role, org and dimtype. Unmatched source
 * rows are inserted for the target user with source code "2" and the source's start and end times.
 * Every matched row gets a parameterised update that writes the merged include-sub-org flag and
 * overwrites the target's times with the source's. All inserts run before the batched updates.
 */
package kd.bos.permission.duplicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.util.StringUtils;

public class UserRoleDuplicator {
    public static void copy(Long sourceUserId, Long targetUserId) {
        String startTime = "starttime";
        String endTime = "endtime";
        String algoKey = "UserRoleDuplicator";
        ORM orm = ORM.create();
        QFilter[] sourceFilters = new QFilter[]{
                new QFilter("user.id", "=", sourceUserId)
        };
        QFilter[] targetFilters = new QFilter[]{
                new QFilter("user.id", "=", targetUserId)
        };

        // Only the target query selects id, which becomes targetUrId and addresses the row in the
        // update.
        try (DataSet sourceDS = orm.queryDataSet(algoKey, "perm_userrole",
                "user.id,role.id,org.id,includesuborg,dimtype,starttime,endtime", sourceFilters);
             DataSet targetDS = orm.queryDataSet(algoKey, "perm_userrole",
                     "id, user.id,role.id,org.id,includesuborg,dimtype,starttime,endtime",
                     targetFilters)) {

            // Start and end times are not join keys. An assignment that matches on role, org and
            // dimtype therefore takes the source's validity period instead of producing a second
            // row.
            DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT)
                    .on("role.id", "role.id")
                    .on("org.id", "org.id")
                    .on("dimtype", "dimtype")
                    .select(
                            new String[]{"role.id", startTime, endTime, "org.id", "includesuborg",
                                    "dimtype"},
                            new String[]{"id as targetUrId", "user.id as targetuser",
                                    "includesuborg as targetIncludesub"})
                    .finish();

            try {
                // 存放需要执行插入操作的数据
                List<Map> insertList = new LinkedList<>();
                // 存放需要执行更新操作的数据
                List<Object[]> updateParamList = new ArrayList<>(10);

                // finalIncludeSub is declared once outside the loop. In the matched branch it is
                // reassigned before use on every row, so a value left over from an earlier row
                // never leaks into a later one.
                Boolean sourceIncludeSub, targetIncludesub, finalIncludeSub = false;
                Map<String, Object> innerMap = null;
                for (Row row : preCopyDS) {
                    sourceIncludeSub = row.getBoolean("includesuborg");

                    /*
                    如果原角色机构内含下级和正在与源角色合并的角色机构内含下级都为false，合并结果为false，且不修改
                    原先角色机构内含下级值
                    如果原角色机构内含下级和正在与源角色合并的角色机构内含下级只要有一个为true，合并结果为true，且
                    角色机构内含下级值由false改为true
                    如果原角色机构内含下级和正在与源角色合并的角色机构内含下级都为true，合并结果为true，且不修改
                    原先角色机构内含下级值
                     */
                    targetIncludesub = row.getBoolean("targetIncludesub");

                    // An empty targetuser means the join found no target assignment with this
                    // role, org and dimtype.
                    if (StringUtils.isEmpty(row.getString("targetuser"))) {
                        innerMap = new HashMap<>(8);
                        innerMap.put("forgid", row.get("org.id"));
                        innerMap.put("fuserid", targetUserId);
                        innerMap.put("froleid", row.get("role.id"));
                        innerMap.put("fisincludesuborg", sourceIncludeSub);
                        // Inserted rows are stamped with source code "2". Matched rows keep their
                        // existing fsource because the update does not set it.
                        innerMap.put("fsource", "2");
                        innerMap.put("fdimtype", row.get("dimtype"));
                        innerMap.put("fstarttime", row.get(startTime));
                        innerMap.put("fendtime", row.get(endTime));
                        insertList.add(innerMap);
                    } else {
                        if (sourceIncludeSub || targetIncludesub) {
                            finalIncludeSub = true;
                        }

                        // The net result is source OR target. Source true with target false takes
                        // this branch and gives true. Every other case falls to the else branch
                        // and copies the target flag: true/true gives true, false/true gives true,
                        // false/false gives false.
                        if (finalIncludeSub && sourceIncludeSub && !targetIncludesub) {
                            finalIncludeSub = true;
                        } else {
                            finalIncludeSub = targetIncludesub;
                        }

                        // The update is queued even when the flag is unchanged, because the times
                        // are always rewritten. The values follow the placeholder order: flag as
                        // "1"/"0", starttime, endtime, fid.
                        updateParamList.add(new Object[]{finalIncludeSub ? "1" : "0",
                                row.get(startTime), row.get(endTime), row.getString("targetUrId")});
                    }
                }

                // 执行t_perm_userrole插入操作
                if (!CollectionUtils.isEmpty(insertList)) {
                    int size = insertList.size();
                    // One generated id per queued row, consumed by index in list order.
                    String[] ids = DB.genStringIds("t_perm_userrole", size);
                    List<Object[]> paramList = new ArrayList<>(size);
                    int index = 0;
                    for (Map<String, Object> map : insertList) {
                        // Here forgid precedes fuserid, matching this insert's column list. The
                        // order differs from the perm_disfunperm insert, so both lists must change
                        // together.
                        paramList.add(new Object[]{
                                ids[index++], map.get("forgid"), map.get("fuserid"),
                                map.get("froleid"), map.get("fisincludesuborg"), map.get("fsource"),
                                map.get("fdimtype"), map.get("fstarttime"), map.get("fendtime")});
                    }
                    String sql =
                            "insert into t_perm_userrole(fid, forgid, fuserid, froleid, fisincludesuborg," +
                                    " fsource, fdimtype, fstarttime, fendtime) values (?,?,?,?,?,?,?,?,?)";
                    SqlUtil.asyncInsertThrowE(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000,
                            DBRoute.basedata);
                }

                // 执行t_perm_userrole更新操作
                if (!CollectionUtils.isEmpty(updateParamList)) {
                    StringBuilder updateSql = new StringBuilder();
                    updateSql.append(
                            " update t_perm_userrole set fisincludesuborg = ?, ");
                    updateSql.append(" fstarttime = ?, fendtime = ? ");
                    updateSql.append(" where fid = ? ");
                    // executeBatch runs the update once per parameter array in updateParamList.
                    DB.executeBatch(DBRoute.basedata, updateSql.toString(), updateParamList);
                }
            } finally {
                // The joined DataSet sits outside the try-with-resources, so it is closed here on
                // every exit path.
                preCopyDS.close();
            }
        }
    }

}
