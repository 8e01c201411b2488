package kd.bos.permission.cache.constant;


/**
 * TODO skeleton.
 */
public class PermHelperConst {
    public static final int SQL_INSERT_BATCH_NUM_5000 = 5000;
}
