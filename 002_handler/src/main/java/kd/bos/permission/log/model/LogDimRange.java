package kd.bos.permission.log.model;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;

/**
 * Org (dimension object) range of a business role, keyed by dimension object; includeSub: its
 * subordinates too.
 */
public class LogDimRange extends AbstractLogDiff {
    private Long dimId;
    private String dimNumber;
    private String dimName;
    private boolean includeSub;

    /**
     * Compares the two lists and writes one row per difference into t_perm_log_diff_dimrange, in
     * batches run concurrently. Returns true if rows were written.
     */
    public static boolean logCompareMutiThreadReturn(Long fid, List<LogDimRange> preList, List<LogDimRange> afterList) {
        List<LogDimRange> list = compare(preList, afterList);
        if (list.isEmpty()) {
            return false;
        }
        String sql = "insert into t_perm_log_diff_dimrange(fid, fperm_logid, fdim_id, fdim_number, fdim_name, fisincludesub,"
                + " fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc) values(?,?,?,?,?,?,?,?,?,?)";
        int size = list.size();
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);
        LocalDateTime curTime = LocalDateTime.now();
        for (int i = 0; i < size; i++) {
            LogDimRange one = list.get(i);
            paramList.add(new Object[]{ids[i], fid, one.getDimId(), StrUtil.nullAbleStr(one.getDimNumber()),
                    StrUtil.nullAbleStr(one.getDimName()), one.isIncludeSub(), StrUtil.nullAbleStr(one.getOpDesc()),
                    curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()});
        }
        //多线程写入
        SqlUtil.asyncInsertThrowE(paramList, sql, 1000, DBRoute.log);
        return true;
    }

    @Override
    protected List<?> diffKey() {
        return Arrays.asList(dimId);
    }

    @Override
    protected List<?> diffContent() {
        return Arrays.asList(dimNumber, dimName, includeSub);
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }
}
