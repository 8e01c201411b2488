package kd.bos.permission.log.model;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;

/**
 * One entry of a permission log image. The entries of the before and after images are matched by
 * their key: an entry only in the after image is added, one only in the before image is deleted,
 * and one in both whose content differs is modified (the after entry is kept). opDesc is carried
 * into the diff row and is not compared.
 */
public abstract class AbstractLogDiff {
    private String opDesc;
    private LogDataChangeType dataChangeType;

    /** Identifies the entry in both images. */
    protected abstract List<?> diffKey();

    /** The compared content besides the key. */
    protected abstract List<?> diffContent();

    /**
     * Returns the added, deleted and modified entries, each with its change type set. Either list
     * may be null (no entries).
     */
    protected static <T extends AbstractLogDiff> List<T> compare(List<T> preList, List<T> afterList) {
        Map<List<?>, T> preMap = toMap(preList);
        Map<List<?>, T> afterMap = toMap(afterList);
        List<T> list = new ArrayList<>();
        for (T after : afterMap.values()) {
            T pre = preMap.get(after.diffKey());
            if (pre == null) {
                after.setDataChangeType(LogDataChangeType.ADD);
                list.add(after);
            } else if (!pre.diffContent().equals(after.diffContent())) {
                after.setDataChangeType(LogDataChangeType.MODIFY);
                list.add(after);
            }
        }
        for (T pre : preMap.values()) {
            if (!afterMap.containsKey(pre.diffKey())) {
                pre.setDataChangeType(LogDataChangeType.DELETE);
                list.add(pre);
            }
        }
        return list;
    }

    /**
     * Writes one row per diff entry into the diff table: fid, fperm_logid, the entry's own columns,
     * fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc; in batches run concurrently. The list is not empty.
     */
    protected static <T extends AbstractLogDiff> void insertDiffRows(Long fid, List<T> list, String table,
                                                                      String columns, Function<T, Object[]> values) {
        int size = list.size();
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);
        LocalDateTime curTime = LocalDateTime.now();
        for (int i = 0; i < size; i++) {
            T one = list.get(i);
            Object[] own = values.apply(one);
            Object[] row = new Object[own.length + 6];
            row[0] = ids[i];
            row[1] = fid;
            System.arraycopy(own, 0, row, 2, own.length);
            row[own.length + 2] = StrUtil.nullAbleStr(one.getOpDesc());
            row[own.length + 3] = curTime;
            row[own.length + 4] = one.getDataChangeType().getType();
            row[own.length + 5] = one.getDataChangeTypeDesc();
            paramList.add(row);
        }
        String placeholders = String.join(",", Collections.nCopies(paramList.get(0).length, "?"));
        String sql = "insert into " + table + "(fid, fperm_logid, " + columns
                + ", fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc) values(" + placeholders + ")";
        //多线程写入
        SqlUtil.asyncInsertThrowE(paramList, sql, 1000, DBRoute.log);
    }

    private static <T extends AbstractLogDiff> Map<List<?>, T> toMap(List<T> entries) {
        Map<List<?>, T> map = new LinkedHashMap<>();
        if (entries != null) {
            for (T one : entries) {
                map.put(one.diffKey(), one);
            }
        }
        return map;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }

    public LogDataChangeType getDataChangeType() {
        return dataChangeType;
    }

    public void setDataChangeType(LogDataChangeType dataChangeType) {
        this.dataChangeType = dataChangeType;
    }

    /** Derived from the change type: not a property of the image. */
    @JsonIgnore
    public String getDataChangeTypeDesc() {
        return dataChangeType == null ? null : dataChangeType.getDesc();
    }
}
