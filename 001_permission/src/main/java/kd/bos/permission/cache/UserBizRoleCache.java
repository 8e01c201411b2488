/*
 * Looks up the business role a user selected in single-business-role mode, accepting it only while
 * it is still directly assigned, enabled and, when validity time is checked, inside the assignment
 * period.
 */
package kd.bos.permission.cache;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 单业务身份模式下用户选中的业务身份（t_perm_userselbizrole），须仍分配给该用户、已启用且在生效期内。
 */
public class UserBizRoleCache {
    /**
     * @return 选中的业务身份ID；没有时为""
     */
    public static String getSelBizRole(long userId) {
        String sql = "select s.fbizroleid from t_perm_userselbizrole s "
                + "inner join t_perm_userbizrole ubr on ubr.fuserid = s.fuserid and ubr.fbizroleid = s.fbizroleid "
                + "inner join t_perm_bizrole br on br.fid = s.fbizroleid "
                + "where s.fuserid = ? and br.fenable = '1' " + FunPermQuery.validTime("ubr");
        // Reads the first row only; an empty string means there is no usable selection.
        return DB.query(DBRoute.permission, sql, new Object[]{userId}, rs -> rs.next() ? rs.getString(1) : "");
    }
}
