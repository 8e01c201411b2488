package kd.bos.servicehelper.user;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Stand-in for the platform's user service: a user's departments are the orgs of the user's
 * positions (t_sec_userposition), and their superiors in the administrative view ("01").
 */
public class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static Set<Long> getDepartmentIncludeSuperior(long userId) {
        Set<Long> orgIds = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("UserServiceHelper", DBRoute.basedata,
                "select forgid from t_sec_userposition where fuserid = ?", new Object[]{userId})) {
            for (Row row : ds) {
                orgIds.add(row.getLong("forgid"));
            }
        }
        Set<Long> result = new HashSet<>(orgIds);
        for (Long orgId : orgIds) {
            result.addAll(OrgUnitServiceHelper.getSuperiorOrgs("01", orgId));
        }
        return result;
    }
}
