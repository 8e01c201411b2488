package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's app metadata cache: reads the apps (t_meta_bizapp with its names
 * in the request language) and their menus (t_meta_appmenu) from the stand-in database.
 */
public class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The app with the given id, or null. */
    public static AppInfo getAppInfo(String appId) {
        return findApp("a.fid = ?", appId);
    }

    static AppInfo findApp(String where, String value) {
        String sql = "select a.fid, l.fname from t_meta_bizapp a left join t_meta_bizapp_l l"
                + " on l.fid = a.fid and l.flocaleid = ? where " + where;
        try (DataSet ds = DB.queryDataSet("AppMetadataCache", DBRoute.meta, sql,
                new Object[]{RequestContext.get().getLang().name(), value})) {
            if (!ds.hasNext()) {
                return null;
            }
            Row row = ds.next();
            return new AppInfo(row.getString("fid"), new LocaleString(row.getString("fname")));
        }
    }

    /** The menus of the app, in their order. */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> menus = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("AppMetadataCache", DBRoute.meta,
                "select fid, fname, fformid from t_meta_appmenu where fappid = ? order by fseq, fid", new Object[]{appId})) {
            for (Row row : ds) {
                menus.add(new AppMenuInfo(row.getString("fid"), new LocaleString(row.getString("fname")),
                        row.getString("fformid")));
            }
        }
        return menus;
    }
}
