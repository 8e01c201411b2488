package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's org service. Orgs are t_org_org rows; each org view (t_org_viewschema:
 * id and number, e.g. 1/"01" administrative, 15/"15" business unit) has its tree in t_org_structure.
 * A view given as text is looked up by number, else read as the view id.
 */
public class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The root org: the org without a parent. */
    public static long getRootOrgId() {
        return DB.query(DBRoute.basedata, "select fid from t_org_org where fparentid = 0 order by fid", null,
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        return subordinates(viewId, orgIds, includeSelf, onlyEnable);
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        return subordinates(viewId, orgIds, includeSelf, onlyEnable);
    }

    public static List<Long> getAllSubordinateOrgs(String view, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        return subordinates(viewId(view), orgIds, includeSelf, onlyEnable);
    }

    /** The superiors of the org in the view, nearest first (the org itself is not included). */
    public static List<Long> getSuperiorOrgs(String view, long orgId) {
        long viewId = viewId(view);
        List<Long> result = new ArrayList<>();
        long current = orgId;
        while (true) {
            long cur = current;
            Long parent = DB.query(DBRoute.basedata, "select fparentid from t_org_structure where fviewid = ? and forgid = ?",
                    new Object[]{viewId, cur}, rs -> rs.next() ? rs.getLong(1) : null);
            if (parent == null || parent == 0L || result.contains(parent)) {
                return result;
            }
            result.add(parent);
            current = parent;
        }
    }

    static long viewId(String view) {
        Long id = DB.query(DBRoute.basedata, "select fid from t_org_viewschema where fnumber = ?", new Object[]{view},
                rs -> rs.next() ? rs.getLong(1) : null);
        return id != null ? id : Long.parseLong(view.trim());
    }

    private static List<Long> subordinates(long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        Set<Long> result = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        Set<Long> seen = new LinkedHashSet<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            try (DataSet ds = DB.queryDataSet("OrgUnitServiceHelper", DBRoute.basedata,
                    "select s.forgid, s.fparentid, o.fenable from t_org_structure s inner join t_org_org o on o.fid = s.forgid"
                            + " where s.fviewid = ?", new Object[]{viewId})) {
                for (Row row : ds) {
                    Long org = row.getLong("forgid");
                    if (level.contains(row.getLong("fparentid")) && seen.add(org)) {
                        next.add(org);
                        if (!onlyEnable || Boolean.TRUE.equals(row.getBoolean("fenable"))) {
                            result.add(org);
                        }
                    }
                }
            }
            level = next;
        }
        List<Long> list = new ArrayList<>();
        if (includeSelf) {
            list.addAll(orgIds);
        }
        for (Long org : result) {
            if (!list.contains(org)) {
                list.add(org);
            }
        }
        return list;
    }
}
