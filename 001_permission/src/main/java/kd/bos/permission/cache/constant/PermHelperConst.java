package kd.bos.permission.cache.constant;

/**
 * 权限助手常量。
 */
public class PermHelperConst {
    /** 批量插入SQL时每批的行数 */
    public static final int SQL_INSERT_BATCH_NUM_5000 = 5000;
}
