/*
 * Copies existing permission grants from an old entity and permission item to a new entity and
 * permission item during an upgrade. upgrade passes each input row through upgradeRows, which runs
 * all rows in one transaction. For each row, appendGrants walks the four GrantTable descriptors,
 * reads matching rows with query, rewrites their app, entity and item slots, and hands them to
 * insertAbsent. insertAbsent reloads what the new entity already has, drops rows whose key is
 * already present, assigns fresh primary keys and batch-inserts the rest. Listed admin scheme
 * entries go through appendAdminEntries into the same insertAbsent path, and every value array
 * follows the column order of GrantTable.cols().
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;

/**
 * 追加权限项授权（升级用）。<br>
 * 行格式：{旧实体编码, 旧权限项ID, 新实体编码, 新权限项ID, Long[] 管理员方案分录ID}，空行跳过。<br>
 * 持有旧实体旧权限项的授权，在同一应用、同一维度下追加新实体新权限项：通用角色（t_perm_rolepermdetial）、
 * 业务角色（t_perm_bizroleperm）、用户直接授权（t_perm_userpermdetail）；管理员方案明细
 * （t_perm_adminschemedetail）按实体授权、不分权限项，持有旧实体即追加新实体。
 * 行中列出的管理员方案分录也追加新实体（应用取新实体所属应用）；分录不存在或实体不属于任何应用时记入处理信息并跳过。
 * 已有的授权不重复追加。全部在一个事务中执行，出错则回滚，返回失败，原因写入处理信息。
 */
public class AppendPermItemAuthUtil {

    private static final Log log = LogFactory.getLog(AppendPermItemAuthUtil.class);

    /**
     * Resource project passed to each ResManager.loadKDString call in this class, next to the
     * message key.
     */
    private static final String PROJECT = "bos-mservice-permission";

    /**
     * 授权表：表名、主键列、主键是否字符串、授权主体列（判重用，原样复制）、其余原样复制的列、应用列、实体列、权限项列（null 表示按实体授权）。
     */
    private static final class GrantTable {
        final String table;
        final String pk;
        /**
         * Chooses DB.genStringIds or DB.genLongIds when insertAbsent generates primary keys for
         * this table.
         */
        final boolean stringPk;
        /**
         * Subject columns are first in every value array; their count and the copyCols count give
         * the offset of the app column, which appendGrants and key() both rely on.
         */
        final String[] keyCols;
        final String[] copyCols;
        final String appCol;
        final String entCol;
        /**
         * When null, appendGrants adds no permission item condition and the value arrays end at
         * the entity column, with no item slot.
         */
        final String itemCol;

        GrantTable(String table, String pk, boolean stringPk, String[] keyCols, String[] copyCols, String appCol,
                   String entCol, String itemCol) {
            this.table = table;
            this.pk = pk;
            this.stringPk = stringPk;
            this.keyCols = keyCols;
            this.copyCols = copyCols;
            this.appCol = appCol;
            this.entCol = entCol;
            this.itemCol = itemCol;
        }

        /** 查询与插入的列：主体列、复制列、应用、实体[、权限项] */
        List<String> cols() {
            // Order is keyCols, copyCols, app, entity, then item if any; query reads and
            // insertAbsent inserts in exactly this order. Example for t_perm_bizroleperm: [fid,
            // fbizappid, fentitytypeid, fpermitemid].
            List<String> cols = new ArrayList<>(Arrays.asList(keyCols));
            cols.addAll(Arrays.asList(copyCols));
            cols.add(appCol);
            cols.add(entCol);
            if (itemCol != null) {
                cols.add(itemCol);
            }
            return cols;
        }

        /** 判重键：主体列与应用、实体[、权限项] */
        List<Object> key(Object[] values) {
            // Skips the copied columns so they do not affect duplicate detection. Example for
            // t_perm_rolepermdetial, values [fid, froleid, fcontrolmode, app, entity, item]:
            // keyCols length 2 and copyCols length 1 give key [fid, froleid, app, entity, item],
            // leaving fcontrolmode out.
            List<Object> key = new ArrayList<>(Arrays.asList(values).subList(0, keyCols.length));
            key.addAll(Arrays.asList(values).subList(keyCols.length + copyCols.length, values.length));
            return key;
        }
    }

    /**
     * Held apart as well as being the last entry of GRANT_TABLES, because appendAdminEntries
     * inserts into it directly; its null itemCol means any detail row holding the old entity is
     * copied, whatever the permission item.
     */
    private static final GrantTable ADMIN_SCHEME = new GrantTable("t_perm_adminschemedetail", "fdetailid", false,
            new String[]{"fentryid"}, new String[0], "fbizappid", "fentitynum", null);

    /** 通用角色、业务角色、用户直接授权、管理员方案明细 */
    private static final GrantTable[] GRANT_TABLES = {
            new GrantTable("t_perm_rolepermdetial", "fentryid", true, new String[]{"fid", "froleid"},
                    new String[]{"fcontrolmode"}, "fbizappid", "fentitytypeid", "fpermitemid"),
            new GrantTable("t_perm_bizroleperm", "fentryid", false, new String[]{"fid"}, new String[0],
                    "fbizappid", "fentitytypeid", "fpermitemid"),
            new GrantTable("t_perm_userpermdetail", "fentryid", true, new String[]{"fid", "fuserid", "fdimid", "fdimtype"},
                    new String[]{"fseq", "fisincludesub", "fcontrolmode", "fsource"}, "fbizappid", "fentitytypeid", "fpermitemid"),
            ADMIN_SCHEME};

    public static PermResult upgrade(List<Object[]> rows, StringBuilder info) {
        // Element order follows the class comment; a non-empty row with fewer than four elements
        // throws inside the handler, and upgradeRows then rolls back every row.
        return upgradeRows("AppendPermItemAuthUtil.upgrade", rows, info, (row, sb) -> {
            String oldEntNum = (String) row[0];
            String oldPermItemId = (String) row[1];
            String newEntNum = (String) row[2];
            String newPermItemId = (String) row[3];
            // Both app arguments are null, so grants in any app are matched and each copy keeps
            // its original app.
            int count = appendGrants(null, oldEntNum, oldPermItemId, null, newEntNum, newPermItemId);
            // The fifth element is optional; a missing, null or empty array adds no admin entries.
            Long[] adminEntryIds = row.length > 4 ? (Long[]) row[4] : null;
            if (adminEntryIds != null && adminEntryIds.length > 0) {
                count += appendAdminEntries(adminEntryIds, newEntNum, sb);
            }
            // One summary line per row, counting grant copies and admin entries together.
            sb.append(ResManager.loadKDString("%s/%s -> %s/%s：追加授权 %s 条。", "AppendPermItemAuthUtil_0", PROJECT,
                    oldEntNum, oldPermItemId, newEntNum, newPermItemId, count)).append('\n');
        });
    }

    /**
     * 在一个事务中逐行处理，空行跳过；出错回滚，返回失败并把原因写入处理信息。
     */
    static PermResult upgradeRows(String name, List<Object[]> rows, StringBuilder info,
                                  BiConsumer<Object[], StringBuilder> rowHandler) {
        // The inner try sits inside the try-with-resources so that markRollback runs while the
        // handle is still open; the handle closes only after the return value is built.
        try (TXHandle tx = TX.required(name)) {
            try {
                for (Object[] row : rows) {
                    // Null or empty rows are skipped silently and never reach the handler.
                    if (row == null || row.length == 0) {
                        continue;
                    }
                    rowHandler.accept(row, info);
                }
                return new PermResult(true);
            } catch (Exception e) {
                // Any exception from any row discards the whole batch, including rows that
                // finished earlier, and only the message reaches info.
                tx.markRollback();
                log.warn(name + " error.", e);
                info.append(e.getMessage()).append('\n');
                return new PermResult(false);
            }
        }
    }

    /**
     * 持有 (oldAppId, oldEntNum, oldPermItemId) 的授权追加一份 (newAppId, newEntNum, newPermItemId)，授权主体与维度不变。
     * oldAppId、oldPermItemId 为 null 表示不限；newAppId、newPermItemId 为 null 表示沿用原值。
     *
     * @return 追加的行数
     */
    static int appendGrants(String oldAppId, String oldEntNum, String oldPermItemId, String newAppId, String newEntNum,
                            String newPermItemId) {
        int count = 0;
        for (GrantTable t : GRANT_TABLES) {
            // The entity condition is always present; app and permission item conditions are added
            // only when given, and the params list grows in the same order as the placeholders.
            StringBuilder where = new StringBuilder(t.entCol).append(" = ?");
            List<Object> params = new ArrayList<>(3);
            params.add(oldEntNum);
            if (oldAppId != null) {
                where.append(" and ").append(t.appCol).append(" = ?");
                params.add(oldAppId);
            }
            // Tables without a permission item column ignore oldPermItemId, so for ADMIN_SCHEME
            // every detail row of the old entity matches.
            if (oldPermItemId != null && t.itemCol != null) {
                where.append(" and ").append(t.itemCol).append(" = ?");
                params.add(oldPermItemId);
            }
            List<Object[]> newRows = new ArrayList<>();
            // Position of the app column in each value array. Example for t_perm_userpermdetail: 4
            // key columns plus 4 copied ones give appIndex 8, entity 9 and permission item 10.
            int appIndex = t.keyCols.length + t.copyCols.length;
            for (Object[] values : query(t, where.toString(), params.toArray())) {
                if (newAppId != null) {
                    values[appIndex] = newAppId;
                }
                // The entity is always replaced, while the app and item are replaced only when new
                // values are given; subject, dimension and copied columns stay as read.
                values[appIndex + 1] = newEntNum;
                if (t.itemCol != null && newPermItemId != null) {
                    values[appIndex + 2] = newPermItemId;
                }
                newRows.add(values);
            }
            // Dedup runs per table against what the new entity already holds, so running the same
            // row again inserts nothing and adds 0 to the count.
            count += insertAbsent(t, newRows, newEntNum);
        }
        return count;
    }

    /**
     * 列出的管理员方案分录追加新实体（应用取实体所属应用）。
     */
    private static int appendAdminEntries(Long[] adminEntryIds, String entNum, StringBuilder info) {
        // The app is looked up once from the new entity and shared by every listed entry.
        AppInfo appInfo = EntityMetadataCache.getAppInfo(EntityMetadataCache.getBizAppNumber(entNum));
        if (appInfo == null) {
            info.append(ResManager.loadKDString("实体 %s 不属于任何应用，未追加管理员方案授权。", "AppendPermItemAuthUtil_1",
                    PROJECT, entNum)).append('\n');
            return 0;
        }
        List<Object[]> newRows = new ArrayList<>(adminEntryIds.length);
        for (Long entryId : adminEntryIds) {
            // Only entries that exist in t_perm_adminschemeentry are used; each missing ID is
            // reported in info and skipped, and does not fail the batch.
            boolean exists = DB.query(DBRoute.permission, "select 1 from t_perm_adminschemeentry where fentryid = ?",
                    new Object[]{entryId}, rs -> rs.next());
            if (exists) {
                // Array order matches ADMIN_SCHEME.cols(): fentryid, fbizappid, fentitynum.
                newRows.add(new Object[]{entryId, appInfo.getId(), entNum});
            } else {
                info.append(ResManager.loadKDString("管理员方案分录 %s 不存在，已跳过。", "AppendPermItemAuthUtil_2",
                        PROJECT, entryId)).append('\n');
            }
        }
        return insertAbsent(ADMIN_SCHEME, newRows, entNum);
    }

    /** 按条件读出授权行，列序同 GrantTable.cols() */
    private static List<Object[]> query(GrantTable t, String where, Object[] params) {
        List<Object[]> rows = new ArrayList<>();
        List<String> cols = t.cols();
        // Column names and the where fragment are joined into the SQL text, and only the values go
        // through params; callers pass fixed column names and placeholders only.
        String sql = "select " + String.join(", ", cols) + " from " + t.table + " where " + where;
        try (DataSet ds = DB.queryDataSet(AppendPermItemAuthUtil.class.getName() + "." + t.table, DBRoute.permission,
                sql, params)) {
            for (Row row : ds) {
                Object[] values = new Object[cols.size()];
                for (int i = 0; i < values.length; i++) {
                    // Values are read by column name into cols() order, so index positions hold
                    // regardless of the result set's own column order.
                    values[i] = row.get(cols.get(i));
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /**
     * 插入表中尚无的授权行（按主体、应用、实体、权限项判重），返回插入的行数。
     */
    private static int insertAbsent(GrantTable t, List<Object[]> newRows, String entNum) {
        // Returns early so that no query or ID generation runs for an empty list.
        if (newRows.isEmpty()) {
            return 0;
        }
        List<String> cols = t.cols();
        Set<List<Object>> existing = new HashSet<>();
        // Loads every existing row of the new entity across all apps, and the keys are compared
        // with the key() layout.
        for (Object[] values : query(t, t.entCol + " = ?", new Object[]{entNum})) {
            existing.add(t.key(values));
        }
        List<Object[]> params = new ArrayList<>(newRows.size());
        for (Object[] values : newRows) {
            // Set.add returns false for keys already loaded and for keys added earlier in this
            // loop, so duplicates inside newRows are inserted once.
            if (existing.add(t.key(values))) {
                Object[] param = new Object[values.length + 1];
                // Shifts the values right by one, leaving slot 0 for the primary key that is
                // filled in below.
                System.arraycopy(values, 0, param, 1, values.length);
                params.add(param);
            }
        }
        if (params.isEmpty()) {
            return 0;
        }
        // IDs are generated only for rows that survived dedup; long IDs are boxed so both branches
        // fill the same Object[].
        Object[] ids = t.stringPk ? DB.genStringIds(t.table, params.size())
                : Arrays.stream(DB.genLongIds(t.table, params.size())).boxed().toArray();
        for (int i = 0; i < params.size(); i++) {
            params.get(i)[0] = ids[i];
        }
        // One placeholder for the primary key plus one per column. Example for t_perm_bizroleperm:
        // 4 columns give 5 placeholders.
        String marks = String.join(",", Collections.nCopies(cols.size() + 1, "?"));
        DB.executeBatch(DBRoute.permission, "insert into " + t.table + " (" + t.pk + ", " + String.join(", ", cols)
                + ") values (" + marks + ")", params);
        return params.size();
    }
}
