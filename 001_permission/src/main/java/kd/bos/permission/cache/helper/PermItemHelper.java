/*
 * Loads all permission item names in the current request's language, keyed by item ID.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 权限项帮助类。
 */
public class PermItemHelper {
    /**
     * @return 权限项ID -> 当前语言的名称
     */
    public static Map<String, String> getAllPermItemIdNameMap() {
        String sql = "select p.fid, l.fname from t_perm_permitem p inner join t_perm_permitem_l l on l.fid = p.fid and l.flocaleid = ?";
        // The locale key is the language enum's name(); the inner join leaves out items with no
        // name row in that locale.
        return DB.query(DBRoute.permission, sql, new Object[]{RequestContext.get().getLang().name()}, rs -> {
            Map<String, String> idNameMap = new HashMap<>(64);
            while (rs.next()) {
                idNameMap.put(rs.getString(1), rs.getString(2));
            }
            return idNameMap;
        });
    }
}
