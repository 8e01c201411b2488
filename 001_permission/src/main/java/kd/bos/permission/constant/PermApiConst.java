package kd.bos.permission.constant;


/**
 * 权限接口常量。
 */
public class PermApiConst {
    /**
     * 三员管理策略中1号管理员（系统管理员，管理员类型 1）的管理员方案分录ID，
     * 即预置的 t_perm_adminschemeentry.fentryid（见 schema.sql 中的三员管理方案）。
     */
    public static final long THREE_STRATEGY_1_ADMIN_ENTRYID = 1901L;
}
