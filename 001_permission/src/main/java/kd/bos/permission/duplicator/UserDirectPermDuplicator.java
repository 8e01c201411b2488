/*
 * Copies every direct permission of a source user onto a target user, at two levels: main rows in
 * t_perm_userperm (one per org and dim type) and detail rows in t_perm_userpermdetail (one per
 * permission item). Two callables analyse the levels by left-joining source rows to target rows.
 * Unmatched source rows become insert parameters, and matched rows become updates only where the
 * source includes sub-orgs and the target does not. copy then assigns ids to the new main rows and
 * records them in a shared key map. Detail rows resolve their parent fid from that map, so main
 * inserts must be prepared before details.
 */
package kd.bos.permission.duplicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 复制人员所有直接权限<br>
 * 如果目标人员存在相同的权限，includesuborg = 1 的情况。<br>
 * 其他情况insert。
 *
 */
public class UserDirectPermDuplicator {

    /**
     * Failures are logged here before being rethrown as KDBizException.
     */
    private static Log logger = LogFactory.getLog(UserDirectPermDuplicator.class);
    /**
     * Key for main rows, built as user-dim-control type; for example user 100, dim 200 and control
     * type C give "100-200-C".
     */
    private static final String USER_DIM_CTRLTYPE = "%s-%s-%s";
    /**
     * With a single thread, the two analysis tasks submitted in copy run one after the other, not
     * in parallel.
     */
    private static ThreadPool pool =
            ThreadPools.newFixedThreadPool("Permission_UserDirectPermDuplicator_Pool", 1);

    public static void copy(Long sourceUserId, Long targetUserId) {

        try {
            String algoKey = UserDirectPermDuplicator.class.getName();
            // Maps each dim type to its permission control type. Map keys are built from the
            // control type, not the raw dim type.
            Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();

            Future<Map<String, Object>> mainMapF =
                    pool.submit(analyzMain(algoKey, sourceUserId, targetUserId, permCtrlTypeMap));
            Future<Map<String, Object>> detailMapF =
                    pool.submit(analyzDetail(algoKey, sourceUserId, targetUserId));
            // get blocks until each task ends. A task failure surfaces as an exception and is
            // handled by the outer catch.
            Map<String, Object> mainMap = mainMapF.get();
            Map<String, Object> detailMap = detailMapF.get();

            // 主表新增数据
            List<Object[]> insertMainParamList =
                    (List<Object[]>)mainMap.get("insertParamList");
            Map<String, String> mainFidMap = (Map<String, String>)mainMap.get("mainFidMap");
            if (!CollectionUtils.isEmpty(insertMainParamList)) {
                // Ids are generated in one call, one per new main row, and consumed in list order
                // by index.
                int size = insertMainParamList.size();
                String[] ids = DB.genStringIds("t_perm_userperm", size);
                int index = 0;
                for (Object[] obj : insertMainParamList) {

                    String newFid = ids[index];
                    // obj[1], obj[2] and obj[4] are target user, dim id and dim type, as laid out
                    // in analyzMain. The new fid is registered so detail rows for the same dim can
                    // find their parent.
                    mainFidMap.put(String.format(USER_DIM_CTRLTYPE, obj[1], obj[2], permCtrlTypeMap.get(obj[4])), newFid);

                    // This replaces the empty placeholder that analyzMain put in slot 0.
                    obj[0] = newFid;
                    index++;
                }

                // The column order matches the five-element arrays built in analyzMain.
                String mainTSql =
                        "insert into t_perm_userperm (fid, fuserid, forgid, fisincludesuborg, fdimtype) values(?,?,?,?,?)";
                SqlUtil.asyncInsertThrowE(insertMainParamList, mainTSql,
                        PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata);
            }
            // 主表更新数据 includesub
            List<String> updateMainPkidList =
                    (List<String>)mainMap.get("updatePkidList");
            if (!CollectionUtils.isEmpty(updateMainPkidList)) {
                // Joining with "','" inside the surrounding quotes yields a quoted list; for
                // example ids a and b give in ('a','b').
                String updateFIdsStr = String.join("','", updateMainPkidList);
                StringBuilder updateSql = new StringBuilder();
                // Only rows where the source includes sub-orgs and the target does not reach this
                // list, so the flag is only ever raised, never cleared.
                updateSql.append("update t_perm_userperm set fisincludesuborg = '1'");
                updateSql.append(" where fid in ('").append(updateFIdsStr).append("')");
                DB.execute(DBRoute.basedata, updateSql.toString());
            }

            // 子表新增数据
            List<Object[]> insertDetailParamList =
                    (List<Object[]>)detailMap.get("insertParamList");
            if (!CollectionUtils.isEmpty(insertDetailParamList)) {
                int size = insertDetailParamList.size();
                // Entry ids are generated the same way as main ids, one per new detail row.
                String[] ids = DB.genStringIds("t_perm_userpermdetail", size);
                int index = 0;
                for (Object[] obj : insertDetailParamList) {

                    String newFentryid = ids[index];
                    // 找到对应的主键id，原顺序已打乱
                    String fid = mainFidMap
                            .get(String.format(USER_DIM_CTRLTYPE, obj[8], obj[9], permCtrlTypeMap.get(obj[11])));
                    // A detail whose dim has no main row, neither existing nor newly created,
                    // stops the whole copy. The outer catch rethrows the error.
                    if (StringUtils.isEmpty(fid)) {
                        throw new KDBizException(
                                new ErrorCode("0", "UserDirectPermDuplicator.copy mainFid is empty. "));
                    }

                    // Slot 0 becomes the parent main fid and slot 1 the new entry id, replacing
                    // the two empty placeholders.
                    obj[0] = fid;
                    obj[1] = newFentryid;

                    index++;
                }
                // The array order matches these twelve columns. Sequence, control mode and source
                // are fixed values set in analyzDetail.
                String detailSql =
                        "insert into t_perm_userpermdetail (fid, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid , fsource, fuserid, fdimid, fisincludesub, fdimtype) values(?,?,?,?,?,?,?,?,?,?,?,?)";
                SqlUtil.asyncInsertThrowE(insertDetailParamList, detailSql,
                        PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata);
            }
            // 子表更新数据 includesub
            List<String> updateDetailPkidList =
                    (List<String>)detailMap.get("updatePkidList");
            // The same raise-only include-sub rule applies to detail entries, keyed by fentryid.
            if (!CollectionUtils.isEmpty(updateDetailPkidList)) {
                String updateFentryIdsStr = String.join("','", updateDetailPkidList);
                StringBuilder updateSql = new StringBuilder();
                updateSql.append("update t_perm_userpermdetail set fisincludesub = '1'");
                updateSql.append(" where fentryid in ('").append(updateFentryIdsStr).append("')");
                DB.execute(DBRoute.basedata, updateSql.toString());
            }
        } catch (Exception e) {
            logger.warn("UserDirectPermDuplicator.copy error.", e);
            // Any failure, including ones from the analysis tasks, reaches the caller as
            // KDBizException carrying the original message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Builds the task that compares main rows. It returns insertParamList, updatePkidList and
     * mainFidMap in one map.
     */
    private static Callable<Map<String, Object>> analyzMain(String algoKey, Long sourceUserId,
                                                            Long targetUserId, Map<String, String> permCtrlTypeMap) {
        return new Callable<Map<String, Object>>() {

            @Override
            public Map<String, Object> call() throws Exception {

                // 主表

                Map<String, Object> map = new HashMap<>(2);
                List<Object[]> insertParamList = new ArrayList<>(5);
                List<String> updatePkidList = new LinkedList<>();
                Map<String, String> mainFidMap = new HashMap<>(8);

                map.put("insertParamList", insertParamList);
                map.put("updatePkidList", updatePkidList);
                map.put("mainFidMap", mainFidMap);
                String form = "perm_userperm";
                ORM orm = ORM.create();
                QFilter[] sourceFilters = new QFilter[] { new QFilter("user.id", "=", sourceUserId) };
                QFilter[] targetFilters = new QFilter[] { new QFilter("user.id", "=", targetUserId) };

                // Source and target main rows are matched on both org and dim type.
                try (
                        DataSet sourceDS =
                                orm.queryDataSet(algoKey, form, "org.id, dimtype, includesuborg, id", sourceFilters);
                        DataSet targetDS =
                                orm.queryDataSet(algoKey, form, "user.id, org.id, dimtype, includesuborg, id", targetFilters);
                        DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT).on("org.id", "org.id")
                                .on("dimtype", "dimtype")
                                .select(new String[] {"org.id as sourceDimId", "dimtype as sourceDimType",
                                                "includesuborg as sourceIncludesub"},
                                        new String[] {"user.id as targetuser", "includesuborg as targetIncludesub", "id as targetFid" })
                                .finish();) {
                    for (Row row : preCopyDS) {

                        Boolean sourceIncludeSub = row.getBoolean("sourceIncludesub");
                        Object sourceDimId = row.get("sourceDimId");
                        Object sourceDimType = row.get("sourceDimType");
                        // The control type is used only for the map key, so it matches the key
                        // built in copy.
                        String permCtrlType = permCtrlTypeMap.get(sourceDimType);

                        Boolean targetIncludesub = row.getBoolean("targetIncludesub");
                        String targetuser = row.getString("targetuser");
                        String targetFid = row.getString("targetFid");
                        boolean finalIncludeSub = false;

                        // No target main row exists for this org and dim type. The fid slot is
                        // left empty for copy to fill.
                        if (StringUtils.isEmpty(targetuser)) {
                            // create
                            insertParamList.add(
                                    new Object[] { "", targetUserId, sourceDimId, sourceIncludeSub, sourceDimType });
                        } else {
                            // The target's existing fid is recorded so new detail rows for this
                            // dim attach to it instead of a new main row.
                            mainFidMap.put(String.format(USER_DIM_CTRLTYPE, targetuser, sourceDimId, permCtrlType),
                                    targetFid);
                            // Example: source true and target false gives an update. Source false
                            // and target true gives nothing, because the target already includes
                            // sub-orgs.
                            if (sourceIncludeSub || targetIncludesub) {
                                finalIncludeSub = true;
                            }
                            if (finalIncludeSub && sourceIncludeSub && !targetIncludesub) {
                                updatePkidList.add(targetFid);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged and wrapped here, so the Future in copy fails with this
                    // exception.
                    logger.warn("UserDirectPermDuplicator.analyzMain error.", e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }
                return map;
            }
        };
    }

    /**
     * Builds the task that compares detail entries of perm_userperm. It returns insertParamList
     * and updatePkidList.
     */
    private static Callable<Map<String, Object>> analyzDetail(String algoKey, Long sourceUserId, Long targetUserId) {

        return new Callable<Map<String, Object>>() {

            @Override
            public Map<String, Object> call() throws Exception {
                Map<String, Object> map = new HashMap<>(2);
                List<Object[]> insertParamList = new ArrayList<>(12);
                List<String> updatePkidList = new LinkedList<>();
                map.put("insertParamList", insertParamList);
                map.put("updatePkidList", updatePkidList);
                String form = "perm_userperm";
                ORM orm = ORM.create();
                // Filtering on the entry's user field selects detail entries by their own user,
                // not by the main row's user.
                QFilter[] sourceFilters =
                        new QFilter[] { new QFilter("entryentity.userfield.id", "=", sourceUserId) };
                QFilter[] targetFilters =
                        new QFilter[] { new QFilter("entryentity.userfield.id", "=", targetUserId) };
                try (
                        DataSet sourceDS =
                                orm.queryDataSet(algoKey, form,
                                        "entryentity.bizapp.id, entryentity.entitytype.id, entryentity.permitem.id, entryentity.dim_id.id, entryentity.dim_type, entryentity.includesub",
                                        sourceFilters);
                        DataSet targetDS =
                                orm.queryDataSet(algoKey, form,
                                        "entryentity.id, entryentity.userfield.id, entryentity.bizapp.id, entryentity.entitytype.id, entryentity.permitem.id, entryentity.dim_id.id, entryentity.dim_type, entryentity.includesub",
                                        targetFilters);
                        DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT)
                                .on("entryentity.bizapp.id", "entryentity.bizapp.id")
                                .on("entryentity.entitytype.id", "entryentity.entitytype.id")
                                .on("entryentity.permitem.id", "entryentity.permitem.id")
                                .on("entryentity.dim_id.id", "entryentity.dim_id.id")
                                .on("entryentity.dim_type", "entryentity.dim_type")
                                .select(new String[] {"entryentity.bizapp.id as sourceAppId",
                                                "entryentity.entitytype.id as sourceEntId",
                                                "entryentity.permitem.id as sourcePermitemId",
                                                "entryentity.dim_id.id as sourceDimId",
                                                "entryentity.dim_type as sourceDimType",
                                                "entryentity.includesub as sourceIncludesub"},
                                        new String[] {"entryentity.id as targetFentryId",
                                                "entryentity.userfield.id as targetuser",
                                                "entryentity.includesub as targetIncludesub" })
                                .finish();) {

                    for (Row row : preCopyDS) {
                        Boolean sourceIncludeSub = row.getBoolean("sourceIncludesub");
                        Boolean targetIncludesub = row.getBoolean("targetIncludesub");
                        boolean finalIncludeSub = false;
                        // No target entry matches all five fields. The parent fid and entry id are
                        // left empty and filled in copy after main ids exist.
                        if (StringUtils.isEmpty(row.getString("targetuser"))) {
                            // main表已处理
                            insertParamList.add(new Object[] { "", "", 0, "10", row.get("sourcePermitemId"),
                                    row.get("sourceEntId"), row.get("sourceAppId"), "1", targetUserId,
                                    row.get("sourceDimId"), sourceIncludeSub, row.get("sourceDimType") });
                        } else {
                            // This is the same rule as for main rows: update only when the source
                            // includes sub and the target does not.
                            if (sourceIncludeSub || targetIncludesub) {
                                finalIncludeSub = true;
                            }
                            if (finalIncludeSub && sourceIncludeSub && !targetIncludesub) {
                                updatePkidList.add(row.getString("targetFentryId"));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors here are logged under this method's name and wrapped in
                    // KDBizException, so the detail Future fails with it.
                    logger.warn("UserDirectPermDuplicator.analyzDetail error.", e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }

                return map;
            }
        };
    }
}
