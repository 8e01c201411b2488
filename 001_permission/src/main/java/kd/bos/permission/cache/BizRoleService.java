/*
 * Returns the IDs of enabled common roles reached through a user's directly assigned, enabled
 * business roles, with the same validity-time filter as the function permission checks; roles
 * reached only through user groups are not included.
 */
package kd.bos.permission.cache;

import java.util.HashSet;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 业务身份服务。
 */
public class BizRoleService {
    /**
     * 用户的业务身份（已启用、在生效期内）所包含的已启用通用角色ID。
     */
    public static Set<String> getCommRoleIdsByUserID(Long userId) {
        String sql = "select distinct c.froleid from t_perm_userbizrole ubr "
                + "inner join t_perm_bizrole br on br.fid = ubr.fbizroleid "
                + "inner join t_perm_bizrolecomrole c on c.fid = ubr.fbizroleid "
                + "inner join t_perm_role r on r.fid = c.froleid "
                + "where ubr.fuserid = ? and br.fenable = '1' and r.fenable = '1' " + FunPermQuery.validTime("ubr");
        return DB.query(DBRoute.permission, sql, new Object[]{userId}, rs -> {
            Set<String> roleIds = new HashSet<>(8);
            while (rs.next()) {
                roleIds.add(rs.getString(1));
            }
            return roleIds;
        });
    }
}
