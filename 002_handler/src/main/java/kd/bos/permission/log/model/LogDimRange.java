package kd.bos.permission.log.model;

import java.util.Arrays;
import java.util.List;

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
        insertDiffRows(fid, list, "t_perm_log_diff_dimrange", "fdim_id, fdim_number, fdim_name, fisincludesub",
                one -> new Object[]{one.getDimId(), StrUtil.nullAbleStr(one.getDimNumber()),
                        StrUtil.nullAbleStr(one.getDimName()), one.isIncludeSub()});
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
