/*
 * Converts every data rule lacking the detail flag into a detail rule inside one transaction.
 * forceUpgrade selects those rules together with a count of their entry rows and queues a flag
 * update for each. It queues a view-item entry pointing back at the rule only when the rule has no
 * entries, then generates entry IDs, inserts the entries and sets the flags. Any exception rolls
 * back, logs, appends the message to info and returns false.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.nocode.model.PermItemEnum;

/**
 * 数据规则升级工具。<br>
 * 新数据规则按权限项明细控制（t_perm_datarule.fisdetail = '1'，明细 t_perm_dataruleentry 为 权限项 → 数据规则）；
 * 旧数据规则没有明细标记，规则只作用于查看。强制升级把每条旧规则转为新规则：
 * 没有明细的补一条“查看”权限项指向自身的明细，再置明细标记。已是新规则的不变，可重复执行。
 */
public class UpgradeDataRuleUtil {

    private static final Log log = LogFactory.getLog(UpgradeDataRuleUtil.class);

    /**
     * 强制升级为新数据规则。
     *
     * @param info 处理信息
     * @return 是否成功；失败原因写入处理信息
     */
    public static boolean forceUpgrade(StringBuilder info) {
        try (TXHandle tx = TX.required("UpgradeDataRuleUtil.forceUpgrade")) {
            try {
                List<Object[]> ruleIds = new ArrayList<>();
                List<Object[]> entryParams = new ArrayList<>();
                // The explicit null test is needed because in SQL "null <> '1'" is not true, so
                // rules with a null flag would otherwise be left out.
                try (DataSet ds = DB.queryDataSet("UpgradeDataRuleUtil.oldDataRule", DBRoute.permission,
                        "select r.fid, (select count(1) from t_perm_dataruleentry e where e.fid = r.fid) entrycount "
                                + "from t_perm_datarule r where r.fisdetail is null or r.fisdetail <> ?",
                        new Object[]{"1"})) {
                    for (Row row : ds) {
                        Long ruleId = row.getLong("fid");
                        ruleIds.add(new Object[]{ruleId});
                        // Rules that already have entries keep them and only get the flag.
                        if (row.getLong("entrycount") == 0) {
                            // Order matches the insert columns: a slot for the generated fentryid,
                            // fid the rule, fpermitemid the view item, fdataruleid the rule
                            // itself.
                            entryParams.add(new Object[]{null, ruleId, PermItemEnum.VIEW.getId(), ruleId});
                        }
                    }
                }
                // Once every flag is '1' the query returns nothing, so a repeated run ends here
                // and still reports success.
                if (ruleIds.isEmpty()) {
                    info.append(ResManager.loadKDString("没有需要升级的数据规则。", "UpgradeDataRuleUtil_0",
                            "bos-mservice-permission"));
                    return true;
                }
                // One ID per queued entry; if every old rule already had entries, the count is
                // zero and the insert receives an empty list.
                long[] ids = DB.genLongIds("t_perm_dataruleentry", entryParams.size());
                for (int i = 0; i < ids.length; i++) {
                    entryParams.get(i)[0] = ids[i];
                }
                DB.executeBatch(DBRoute.permission,
                        "insert into t_perm_dataruleentry (fentryid, fid, fpermitemid, fdataruleid) values (?,?,?,?)",
                        entryParams);
                // Each ruleIds element is a one-value array, giving one update per selected rule,
                // including rules that received no new entry.
                DB.executeBatch(DBRoute.permission, "update t_perm_datarule set fisdetail = '1' where fid = ?", ruleIds);
                info.append(ResManager.loadKDString("已升级数据规则 %s 条。", "UpgradeDataRuleUtil_1",
                        "bos-mservice-permission", ruleIds.size()));
                return true;
            } catch (Exception e) {
                tx.markRollback();
                log.warn("UpgradeDataRuleUtil.forceUpgrade error.", e);
                info.append(e.getMessage());
                return false;
            }
        }
    }

}
