/*
 * Copies one user's perm_disfunperm rows to another user by merging them into the target's
 * existing rows. The source and target rows are both loaded by user id and left-joined on org,
 * dimtype, permitem, bizapp and entitytype. A source row with no matching target row is inserted
 * under the target user with a fresh id. A matched row is updated to include sub-orgs only when
 * the source has that flag and the target does not. Inserts run before the single update
 * statement, and the joined DataSet is closed in a finally block.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.util.StringUtils;

/**
 * 复制用户的 perm_disfunperm 权限数据到另一个用户中
 */
public class UserDisFunPermDuplicator {
    private static Log logger = LogFactory.getLog(UserDisFunPermDuplicator.class);

    /**
     * Nothing is deleted or cleared, so target rows that have no source counterpart stay as they
     * were, and a matched target flag that is already true is never set back to false.
     */
    public static void copy(Long sourceUserId, Long targetUserId) {
        String algoKey = UserDisFunPermDuplicator.class.getName();
        String perm_disfunperm = "perm_disfunperm";
        ORM orm = ORM.create();
        QFilter[] sourceFilters = new QFilter[]{
                new QFilter("user.id", "=", sourceUserId)
        };
        QFilter[] targetFilters = new QFilter[]{
                new QFilter("user.id", "=", targetUserId)
        };

        // The source query needs only the key columns and the flag. The target query also selects
        // id, to address the row to update, and user.id, whose emptiness after the join shows
        // whether a match was found.
        try (DataSet sourceDS = orm.queryDataSet(algoKey, perm_disfunperm,
                "org.id, dimtype, bizapp.id, entitytype.id, permitem.id, includesuborg",
                sourceFilters);
             DataSet targetDS = orm.queryDataSet(algoKey, perm_disfunperm,
                     "id, user.id, org.id, dimtype, bizapp.id, entitytype.id, permitem.id, " +
                             "includesuborg", targetFilters)) {

            // The LEFT join keeps every source row. When no target row shares all five key values,
            // targetFId, targetuser and targetIncludesub come back empty for that row.
            DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT)
                    .on("org.id", "org.id")
                    .on("dimtype", "dimtype")
                    .on("permitem.id", "permitem.id")
                    .on("bizapp.id", "bizapp.id")
                    .on("entitytype.id", "entitytype.id")
                    .select(
                            new String[]{
                                    "org.id", "dimtype", "bizapp.id", "entitytype.id", "permitem.id",
                                    "includesuborg"},
                            new String[]{"id as targetFId", "user.id as targetuser",
                                    "includesuborg as targetIncludesub"})
                    .finish();

            try {
                // 存放需要执行插入操作的数据
                List<Map> insertList = new LinkedList<>();
                // 存放需要执行更新操作的数据
                List<String> updateDisFunPermFidList = new LinkedList<>();

                Boolean sourceIncludeSub, targetIncludesub, finalIncludeSub;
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
                    finalIncludeSub = false;

                    // An empty targetuser means the target lacks this key. For example, source
                    // (org A, dimtype X, permitem P) with no such target row leads to an insert.
                    if (StringUtils.isEmpty(row.getString("targetuser"))) {
                        innerMap = new HashMap<>(8);
                        innerMap.put("forgid", row.get("org.id"));
                        innerMap.put("fuserid", targetUserId);
                        innerMap.put("fpermitemid", row.get("permitem.id"));
                        innerMap.put("fentitytypeid", row.get("entitytype.id"));
                        innerMap.put("fbizappid", row.get("bizapp.id"));
                        innerMap.put("fdimtype", row.get("dimtype"));
                        // The inserted row takes the source's flag unchanged.
                        innerMap.put("fisincludesuborg", sourceIncludeSub);
                        insertList.add(innerMap);
                    } else {
                        if (sourceIncludeSub || targetIncludesub) {
                            finalIncludeSub = true;
                        }

                        // Worked cases: source true and target false gives finalIncludeSub true,
                        // so the target id is queued and later set to '1'. With source false and
                        // target true, or both true, or both false, the condition fails and the
                        // row is left as is.
                        if (finalIncludeSub && sourceIncludeSub && !targetIncludesub) {
                            updateDisFunPermFidList.add(row.getString("targetFId"));
                        }
                    }
                }

                // 执行t_perm_disfunperm插入操作
                if (!CollectionUtils.isEmpty(insertList)) {
                    int size = insertList.size();
                    // One id is generated per queued row and consumed by index in list order, so
                    // the id count always equals the parameter-row count.
                    String[] ids = DB.genStringIds("t_perm_disfunperm", size);
                    List<Object[]> paramList = new ArrayList<>(size);
                    int index = 0;
                    for (Map<String, Object> map : insertList) {
                        // The array order must match the column list of the insert SQL below.
                        paramList.add(new Object[]{ids[index++], map.get("fuserid"), map.get("forgid"),
                                map.get("fpermitemid"), map.get("fentitytypeid"), map.get("fbizappid"),
                                map.get("fdimtype"), map.get("fisincludesuborg")});
                    }
                    String sql =
                            "insert into t_perm_disfunperm (fid, fuserid, forgid, fpermitemid, fentitytypeid, fbizappid, fdimtype, fisincludesuborg) values (?,?,?,?,?,?,?,?)";
                    // The parameter rows are handed to SqlUtil together with the 5000 batch-size
                    // constant and the basedata route.
                    SqlUtil.asyncInsertThrowE(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000,
                            DBRoute.basedata);
                }

                // 执行t_perm_disfunperm更新操作
                if (!CollectionUtils.isEmpty(updateDisFunPermFidList)) {
                    // The ids are joined with "','" and then wrapped in quotes below, so [a, b]
                    // becomes where fid in ('a','b').
                    String updateDisFunPermFidsStr = String.join("','", updateDisFunPermFidList);
                    // 修改机构内含下级状态为true
                    StringBuilder updateSql = new StringBuilder();
                    updateSql.append("update t_perm_disfunperm set fisincludesuborg = '1'");
                    updateSql.append(" where fid in ('").append(updateDisFunPermFidsStr).append("')");
                    DB.execute(DBRoute.basedata, updateSql.toString());
                }
            } finally {
                // preCopyDS is not in the try-with-resources header, so it is closed here even
                // when the insert or update throws.
                preCopyDS.close();
            }
        }
    }

}
