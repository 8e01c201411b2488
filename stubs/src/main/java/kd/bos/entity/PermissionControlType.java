package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for an entity's permission control settings, read from the entity's row in
 * t_meta_entitypermctrl: whether its function permissions are checked, its permission dimension
 * (DIM_NULL none, bos_org org, or the entity number of another dimension), the fields holding the
 * checked dimension object and the org view of its org permissions. An entity without a row is
 * function-controlled, without dimension, in org view 15.
 */
public class PermissionControlType {
    private boolean controlFunction = true;
    private String dimension = "DIM_NULL";
    private String dimFieldKey1;
    private String dimFieldKey2;
    private String orgViewId = "15";

    /** The settings of the entity. */
    public static PermissionControlType get(String entityNumber) {
        PermissionControlType type = new PermissionControlType();
        DB.query(DBRoute.meta, "select fcontrolfunction, fdimension, fdimfield1, fdimfield2, forgview"
                + " from t_meta_entitypermctrl where fid = ?", new Object[]{entityNumber}, rs -> {
            if (rs.next()) {
                type.controlFunction = "1".equals(rs.getString(1));
                type.dimension = rs.getString(2);
                type.dimFieldKey1 = rs.getString(3);
                type.dimFieldKey2 = rs.getString(4);
                type.orgViewId = rs.getString(5);
            }
            return null;
        });
        return type;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }

    public String getDimension() {
        return dimension;
    }

    /** The field holding the first ("1") or second ("2") checked dimension object; null if none. */
    public String getDimFieldKey(String index) {
        return "2".equals(index) ? dimFieldKey2 : dimFieldKey1;
    }

    public String getOrgViewId() {
        return orgViewId;
    }
}
