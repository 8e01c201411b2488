/*
 * Turns a before and after JSON snapshot of a business role save into difference rows in the log
 * database, one table per category. genLogDiff parses both images into LogBusiRoleSave and calls
 * saveDiffDetail, which compares four categories: common roles, basic permissions, forbidden
 * permissions and organization range. The first three build a parameterized insert and hand it to
 * SqlUtil.syncInsert, while the organization range is compared and written by LogDimRange. With no
 * difference in any category, the change record fid is deleted; otherwise affected users are saved
 * and GenDiffService.updateHasGenDiff records "success", or the exception message when any step
 * fails.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.LogBusiRoleSave;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogDimRange;
import kd.bos.permission.log.model.LogPermBc;
import kd.bos.permission.log.model.LogPermDis;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

/**
 * Keeps no per-instance state beyond the static logger, and each genLogDiff call builds its own
 * ObjectMapper, so calls for different fid values do not share data.
 */
public class BusiRoleLogDiffHandler implements PermLogDiffHandler {
    private static Log log = LogFactory.getLog(BusiRoleLogDiffHandler.class);

    public BusiRoleLogDiffHandler() {
    }

    /**
     * Catches every Exception from the parse, compare-and-write, cleanup and status steps, so the
     * caller learns the outcome from the stored status rather than from a thrown exception.
     */
    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            // Both images must deserialize to LogBusiRoleSave; a malformed image throws before
            // anything is inserted and its message becomes the record's status.
            LogBusiRoleSave pre = new ObjectMapper().readValue(preImage, LogBusiRoleSave.class);
            LogBusiRoleSave after = new ObjectMapper().readValue(afterImage, LogBusiRoleSave.class);

            boolean existsDiff = saveDiffDetail(fid, pre, after);

            //没有产生差异数据，则删除本次变更记录
            if (!existsDiff) {
                // Deleting the record and returning here means neither affected users nor a status
                // are written for it.
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }

            //写入被影响到的用户
            saveInfluenceUser(fid, after.getAffectUserList());
            // Placed after saveInfluenceUser, so "success" is stored only when the users were
            // written without an exception.
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            log.warn("BusiRoleLogDiffHandler.genLogDiff error", e);
            // On failure the status holds the exception message, which may come from the parse,
            // from a category write or from saveInfluenceUser.
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
    }


    /**
     * All four comparisons run even after one finds a difference, because each result is stored in
     * its own local before the final OR; a short-circuit || over the calls would skip the later
     * writes. Rows already inserted are left in place if a later category throws.
     */
    private boolean saveDiffDetail(Long fid, LogBusiRoleSave pre, LogBusiRoleSave after) {
        try {
            //通用角色差异比较
            List<LogCommonRole> preCommonRoleList = pre.getCommonRoleDiffList();
            List<LogCommonRole> afterCommonRoleList = after.getCommonRoleDiffList();
            boolean commonRoleDiff = saveDiffDetail_commonRole(fid, preCommonRoleList, afterCommonRoleList);

            //基础权限差异比较
            List<LogPermBc> prePermBcList = pre.getBcDiffList();
            List<LogPermBc> afterPermBcList = after.getBcDiffList();
            boolean permBcDiff = saveDiffDetail_permBc(fid, prePermBcList, afterPermBcList);

            //禁止权限差异比较
            List<LogPermDis> preForbidList = pre.getForbidDiffList();
            List<LogPermDis> afterForbidList = after.getForbidDiffList();
            boolean permForbidDiff = saveDiffDetail_forbid(fid, preForbidList, afterForbidList);

            //组织范围授权比较
            List<LogDimRange> preOrgRangeList = pre.getOrgRangeDiffList();
            List<LogDimRange> afterOrgRangeList = after.getOrgRangeDiffList();
            //多线程写入
            boolean orgRangeDiff = LogDimRange.logCompareMutiThreadReturn(fid, preOrgRangeList, afterOrgRangeList);

            // Example: no common role, basic or forbidden permission changes but one organization
            // range change gives true, so the record is kept.
            return  commonRoleDiff || permBcDiff || permForbidDiff || orgRangeDiff;
        } catch (Exception ex) {
            log.warn("BusiRoleLogDiffHandler.saveDiffDetail error,", ex);
            // Rewraps any failure, including a category method's KDBizException, with error code
            // "0" and the caught message before it reaches genLogDiff's catch.
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }


    /**
     * 生成禁止权限差异数据
     */
    private boolean saveDiffDetail_forbid(Long fid, List<LogPermDis> preList, List<LogPermDis> afterList) {
        try {
            // An empty result from LogPermDis.logCompare means no forbidden permission change:
            // nothing is inserted and false is returned.
            List<LogPermDis> list = LogPermDis.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_disperm");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            // Ids are paired by index with list entries; for 2 forbidden permission differences, 2
            // ids and 2 arrays of 14 values, matching the 14 columns.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList(size);
            // Captured once, so every row written in this call carries the same fcreate_time.
            LocalDateTime curTime = LocalDateTime.now();
            for (int i = 0; i < size; i++) {
                LogPermDis one = list.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityId = StrUtil.nullAbleStr(one.getEntityId());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String permItemId = StrUtil.nullAbleStr(one.getPermItemId());
                String permItemName = StrUtil.nullAbleStr(one.getPermItemName());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // Values follow the column list: row id, change record fid, nine text fields,
                // timestamp, then change type and its description. A null getDataChangeType()
                // throws NullPointerException, which the catch converts into a KDBizException.
                paramList.add(new Object[]{ids[i], fid, cloudId,
                        cloudName, appId, appName, entityId, entityName, permItemId,
                        permItemName, opDesc, curTime,
                        one.getDataChangeType().getType(),
                        one.getDataChangeTypeDesc()});
            }
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.warn("BusiRoleLogDiffHandler.saveDiffDetail_forbid error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 生成基础权限差异数据
     */
    private boolean saveDiffDetail_permBc(Long fid, List<LogPermBc> preList, List<LogPermBc> afterList) {
        try {
            // Basic permission rows use the same 14 columns as forbidden permission rows but go to
            // t_perm_log_diff_bcperm.
            List<LogPermBc> list = LogPermBc.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_bcperm");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList(size);
            LocalDateTime curTime = LocalDateTime.now();
            for (int i = 0; i < size; i++) {
                LogPermBc one = list.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityId = StrUtil.nullAbleStr(one.getEntityId());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String permItemId = StrUtil.nullAbleStr(one.getPermItemId());
                String permItemName = StrUtil.nullAbleStr(one.getPermItemName());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                paramList.add(new Object[]{ids[i], fid, cloudId, cloudName, appId,
                        appName, entityId, entityName, permItemId, permItemName, opDesc,
                        curTime,
                        one.getDataChangeType().getType(),
                        one.getDataChangeTypeDesc()});
            }
            // One syncInsert call writes all rows to DBRoute.log with the batch size constant from
            // PermHelperConst.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.warn("BusiRoleLogDiffHandler.saveDiffDetail_permBc error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }


    /**
     * 生成通用角色差异数据
     */
    private boolean saveDiffDetail_commonRole(Long fid, List<LogCommonRole> preList, List<LogCommonRole> afterList) {
        try {
            // An empty LogCommonRole.logCompare result skips the insert and reports no common role
            // change.
            List<LogCommonRole> list = LogCommonRole.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return false;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_commrole");
            sb.append("(fid, fperm_logid, frole_number, frole_name, fenable, fop_enable_desc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList(size);
            LocalDateTime curTime = LocalDateTime.now();
            for (int i = 0; i < size; i++) {
                LogCommonRole one = list.get(i);
                String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
                String roleName = StrUtil.nullAbleStr(one.getRoleName());
                // The enabled flag is read as a string and stored next to its description in
                // fenable and fop_enable_desc.
                String enable = StrUtil.nullAbleStr(one.getEnable());
                String enableDesc = StrUtil.nullAbleStr(one.getEnableDesc());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // The 10 values must line up with the 10 columns; every text field has gone
                // through StrUtil.nullAbleStr, and only the ids, timestamp and change type values
                // are bound directly.
                paramList.add(new Object[]{ids[i], fid, roleNumber, roleName, enable, enableDesc, opDesc,
                        curTime,
                        one.getDataChangeType().getType(),
                        one.getDataChangeTypeDesc()});
            }
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.warn("BusiRoleLogDiffHandler.saveDiffDetail_commonRole error,", e);
            // As in the other category methods, the warning is logged here before the exception is
            // wrapped, so one failure is logged again by saveDiffDetail and genLogDiff.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

}
