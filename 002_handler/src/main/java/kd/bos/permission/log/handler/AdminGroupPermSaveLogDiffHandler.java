/*
 * Turns a before and after JSON snapshot of an administrator group's permission save into
 * difference rows in the log database, one table per permission category. genLogDiff parses both
 * images and calls saveDiffDetail, which compares five categories in turn: function permissions,
 * business units, administered organizations, group administrators and app login authorizations.
 * Four of these build a parameterized insert and write it through SqlUtil.syncInsert, while the
 * administered-organization category is compared and written by LogAdmOrg. If no category yields
 * rows, the change record fid is deleted; otherwise affected users are saved and
 * GenDiffService.updateHasGenDiff gets "success", or the exception message when a step fails.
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
import kd.bos.permission.log.model.LogAdmOrg;
import kd.bos.permission.log.model.LogAdmOrgUser;
import kd.bos.permission.log.model.LogAdminGroupPermSave;
import kd.bos.permission.log.model.LogApp;
import kd.bos.permission.log.model.LogBusiUnit;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

/**
 * Holds no per-instance state: the only field is the static logger, and each genLogDiff call
 * creates its own ObjectMapper, so one instance can serve calls for different fid values.
 */
public class AdminGroupPermSaveLogDiffHandler implements PermLogDiffHandler {
    private static Log log = LogFactory.getLog(AdminGroupPermSaveLogDiffHandler.class);

    public AdminGroupPermSaveLogDiffHandler() {
    }

    /**
     * Drives one change record through parse, compare-and-write, cleanup and status update,
     * catching every Exception from these steps so that the outcome is reported through the status
     * rather than thrown to the caller.
     */
    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            // Both images must be JSON for LogAdminGroupPermSave; a malformed image makes
            // readValue throw before any row is written, so the record's status becomes the parse
            // error message.
            LogAdminGroupPermSave pre = new ObjectMapper().readValue(preImage, LogAdminGroupPermSave.class);
            LogAdminGroupPermSave after = new ObjectMapper().readValue(afterImage, LogAdminGroupPermSave.class);

            // True when at least one category produced rows; by this point the difference rows of
            // every category have already been inserted.
            boolean existsDiff = saveDiffDetail(fid, pre, after);

            //没有产生差异数据，则删除本次变更记录
            if (!existsDiff) {
                // The early return also skips saveInfluenceUser and the status update, so a record
                // deleted here gets neither.
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }

            //写入被影响到的用户
            saveInfluenceUser(fid, after.getAffectUserList());
            // Runs only after the affected users are saved, so a failure in saveInfluenceUser
            // lands in the catch and the status becomes the error message instead of "success".
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            log.warn("AdminGroupPermSaveLogDiffHandler.genLogDiff error", e);
            // The status text is the raw exception message, so the same column holds either
            // "success" or an error description.
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
    }

    /**
     * Each comparison's result is kept in its own local before the final OR, so all five
     * categories are compared and written even when an earlier one already found a difference;
     * folding the calls into one short-circuit || would skip later inserts. Rows inserted for
     * earlier categories are not removed here if a later category fails.
     */
    private boolean saveDiffDetail(Long fid, LogAdminGroupPermSave pre, LogAdminGroupPermSave after) {
        try {
            //功能权限差异比较
            List<LogFuncPerm> preFuncPermList = pre.getFuncPermList();
            List<LogFuncPerm> afterFuncPermList = after.getFuncPermList();
            boolean funcPermdiff = saveDiffDetail_funcPerm(fid, preFuncPermList, afterFuncPermList);

            //业务单元差异比较
            List<LogBusiUnit> preBusiUnitList = pre.getBusiUnitList();
            List<LogBusiUnit> afterBusiUnitList = after.getBusiUnitList();
            boolean busiUnitdiff = saveDiffDetail_busiUnit(fid, preBusiUnitList, afterBusiUnitList);

            //管理组织差异比较
            List<LogAdmOrg> preAdmOrgList = pre.getAdmOrgList();
            List<LogAdmOrg> afterAdmOrgList = after.getAdmOrgList();
            //多线程写入
            boolean admOrgdiff = saveDiffDetail_admOrg(fid, preAdmOrgList, afterAdmOrgList);

            //群管理员差异比较
            List<LogAdmOrgUser> preAdmOrgUserList = pre.getAdmOrgUserList();
            List<LogAdmOrgUser> afterAdmOrgUserList = after.getAdmOrgUserList();
            boolean admOrgUserdiff = saveDiffDetail_admOrgUser(fid, preAdmOrgUserList, afterAdmOrgUserList);

            //应用登录授权差异比较
            List<LogApp> preAppList = pre.getAppList();
            List<LogApp> afterAppList = after.getAppList();
            boolean appdiff = saveDiffDetail_app(fid, preAppList, afterAppList);

            return funcPermdiff || busiUnitdiff || admOrgdiff || admOrgUserdiff || appdiff;
        } catch (Exception ex) {
            log.warn("AdminGroupPermSaveLogDiffHandler.saveDiffDetail error,", ex);
            // Any failure, including a KDBizException already raised by a category method, is
            // wrapped again with error code "0" and the caught message and propagates to
            // genLogDiff's catch.
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }


    /**
     * 生成应用登录授权差异数据
     */
    private boolean saveDiffDetail_app(Long fid, List<LogApp> preList, List<LogApp> afterList) {
        try {
            // The list returned by LogApp.logCompare is exactly what gets written; an empty result
            // means no app login authorization change, so nothing is inserted and false is
            // returned.
            List<LogApp> list = LogApp.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return false;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_app");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            // One generated id per difference row, paired by index with list.get(i); for 3
            // differences, ids has 3 entries and paramList gets 3 arrays of 10 values, matching
            // the 10 columns and 10 placeholders.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList(size);
            // Captured once before the loop so every row of this category carries the same
            // fcreate_time.
            LocalDateTime curTime = LocalDateTime.now();
            for (int i = 0; i < size; i++) {
                LogApp one = list.get(i);
                // Values must follow the column order of the insert: fid takes the new row id and
                // fperm_logid the change record fid. A null getDataChangeType() throws
                // NullPointerException here, which the catch turns into a KDBizException.
                paramList.add(new Object[]{ids[i], fid, StrUtil.nullAbleStr(one.getCloudId()),
                        StrUtil.nullAbleStr(one.getCloudName()),
                        StrUtil.nullAbleStr(one.getAppId()),
                        StrUtil.nullAbleStr(one.getAppName()),
                        StrUtil.nullAbleStr(one.getOpDesc()),
                        curTime,
                        one.getDataChangeType().getType(),
                        one.getDataChangeTypeDesc()
                });
            }
            // Writes all rows to DBRoute.log in one syncInsert call with the batch size constant
            // from PermHelperConst; reaching the return means the write did not throw.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.warn("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_app error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }


    /**
     * 生成群管理员差异数据
     */
    private boolean saveDiffDetail_admOrgUser(Long fid, List<LogAdmOrgUser> preList, List<LogAdmOrgUser> afterList) {
        try {
            List<LogAdmOrgUser> list = LogAdmOrgUser.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return false;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_admorgusr");
            sb.append("(fid, fperm_logid, fuser_id, fname, fnumber, fuser_name, fphone, femail, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList(size);
            LocalDateTime curTime = LocalDateTime.now();
            for (int i = 0; i < size; i++) {
                LogAdmOrgUser one = list.get(i);
                String trueName = StrUtil.nullAbleStr(one.getTrueName());
                String userNumber = StrUtil.nullAbleStr(one.getUserNumber());
                String userName = StrUtil.nullAbleStr(one.getUserName());
                String phone = StrUtil.nullAbleStr(one.getPhone());
                String email = StrUtil.nullAbleStr(one.getEmail());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // The 12 values fill the 12 columns in order; userId is bound as returned, unlike
                // the six text fields that pass through StrUtil.nullAbleStr.
                paramList.add(new Object[]{ids[i], fid, one.getUserId(),
                        trueName, userNumber, userName, phone, email, opDesc,
                        curTime,
                        one.getDataChangeType().getType(),
                        one.getDataChangeTypeDesc()});
            }
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.warn("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_admOrgUser error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Unlike the other four categories, comparison and writing both happen inside LogAdmOrg, which
     * is why fid is passed in. There is no local try/catch, so its exceptions go straight to
     * saveDiffDetail's handler.
     */
    private boolean saveDiffDetail_admOrg(Long fid, List<LogAdmOrg> preList, List<LogAdmOrg> afterList) {
        //多线程写入
        return LogAdmOrg.logCompareMutiThreadReturn(fid, preList, afterList);
    }


    /**
     * 生成业务单元差异数据
     */
    private boolean saveDiffDetail_busiUnit(Long fid, List<LogBusiUnit> preList, List<LogBusiUnit> afterList) {
        try {
            // A business unit row has 9 columns; the new row id, the change record fid and the
            // change type fill the first, second and eighth placeholders.
            List<LogBusiUnit> list = LogBusiUnit.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return false;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_busiunit");
            sb.append("(fid, fperm_logid, fbusiunit_id, fbusiunit_number, fbusiunit_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList(size);
            LocalDateTime curTime = LocalDateTime.now();
            for (int i = 0; i < size; i++) {
                LogBusiUnit one = list.get(i);
                String busiUnitNumber = StrUtil.nullAbleStr(one.getBusiUnitNumber());
                String busiUnitName = StrUtil.nullAbleStr(one.getBusiUnitName());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // busiUnitId is bound as returned, while number, name and description go through
                // StrUtil.nullAbleStr first.
                paramList.add(new Object[]{ids[i], fid,
                        one.getBusiUnitId(),
                        busiUnitNumber,
                        busiUnitName,
                        opDesc,
                        curTime,
                        one.getDataChangeType().getType(),
                        one.getDataChangeTypeDesc()});
            }
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.warn("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_busiUnit error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 生成功能权限差异数据
     */
    private boolean saveDiffDetail_funcPerm(Long fid, List<LogFuncPerm> preList, List<LogFuncPerm> afterList) {
        try {
            // Function permission rows carry the full cloud, app, entity and permission item path,
            // the widest row in this handler at 14 columns and 14 placeholders.
            List<LogFuncPerm> list = LogFuncPerm.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return false;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_funcperm");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList(size);
            LocalDateTime curTime = LocalDateTime.now();
            for (int i = 0; i < size; i++) {
                LogFuncPerm one = list.get(i);
                // Each id and name pair goes through StrUtil.nullAbleStr; only the row id, fid,
                // timestamp and the two change type values are bound directly.
                paramList.add(new Object[]{ids[i], fid, StrUtil.nullAbleStr(one.getCloudId()),
                        StrUtil.nullAbleStr(one.getCloudName()),
                        StrUtil.nullAbleStr(one.getAppId()),
                        StrUtil.nullAbleStr(one.getAppName()),
                        StrUtil.nullAbleStr(one.getEntityId()),
                        StrUtil.nullAbleStr(one.getEntityName()),
                        StrUtil.nullAbleStr(one.getPermItemId()),
                        StrUtil.nullAbleStr(one.getPermItemName()),
                        StrUtil.nullAbleStr(one.getOpDesc()),
                        curTime,
                        one.getDataChangeType().getType(),
                        one.getDataChangeTypeDesc()
                });
            }
            // A failure here reaches saveDiffDetail after the three earlier categories have
            // already been written.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.warn("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_funcPerm error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

}
