/*
 * Maps application IDs to their original application by reading fmasterid on the metadata route.
 * When IDs are given, the query is limited by an IN list and each requested ID is first mapped to
 * itself, so unknown IDs survive; null or empty input reads every application. A blank or
 * whitespace-only master ID means the application is its own original.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * 应用帮助类：扩展应用与原始应用的对应关系（t_meta_bizapp.fmasterid 为原始应用，空时应用即原始应用）。
 */
public class AppHelper {

    /**
     * @param appIds 应用ID；为空时取全部应用
     * @return 应用ID -> 原始应用ID，传入的未知应用对应其自身
     */
    public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIds) {
        Map<String, String> rel = new HashMap<>(16);
        StringBuilder sql = new StringBuilder("select fid, fmasterid from t_meta_bizapp");
        List<Object> params = new ArrayList<>(8);
        if (appIds != null && !appIds.isEmpty()) {
            // One placeholder per ID, e.g. three IDs give in (?,?,?).
            sql.append(" where fid in (").append(String.join(",", Collections.nCopies(appIds.size(), "?"))).append(")");
            params.addAll(appIds);
            for (String appId : appIds) {
                rel.put(appId, appId);
            }
        }
        DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                String appId = rs.getString(1);
                String masterId = rs.getString(2);
                // Rows overwrite the self-mappings, e.g. an extension app whose master is base
                // becomes ext -> base.
                rel.put(appId, StringUtils.isEmpty(masterId) || StringUtils.isEmpty(masterId.trim()) ? appId : masterId);
            }
            return null;
        });
        return rel;
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        // The cast selects the Set overload, because a bare null would match both this and the
        // String overload.
        return getExtAppAndOrgnlAppRel((Set<String>) null);
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
        return getExtAppAndOrgnlAppRel(Collections.singleton(appId));
    }
}
