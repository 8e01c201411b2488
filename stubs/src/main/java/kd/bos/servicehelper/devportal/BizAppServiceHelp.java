package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the platform's app service: the app of a form, from the entity registry (t_meta_mainentityinfo). */
public class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    /** The id of the app the form belongs to, or null for an unknown form. */
    public static String getAppIdByFormNum(String formNum) {
        return DB.query(DBRoute.meta, "select fbizappid from t_meta_mainentityinfo where fid = ?", new Object[]{formNum},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
