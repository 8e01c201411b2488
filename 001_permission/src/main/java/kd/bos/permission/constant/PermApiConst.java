package kd.bos.permission.constant;


/**
 * TODO skeleton.
 */
public class PermApiConst {
    public static final long THREE_STRATEGY_1_ADMIN_ENTRYID = 0L;
}
