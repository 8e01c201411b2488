/*
 * Builds a map from dimension type to the type used for permission control: it seeds the
 * organisation aliases, then adds every non-empty dimension type found in four permission tables.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * 隔离维度帮助类。
 */
public class IsoDimHelper {

    /** 组织维度的旧标识，与 bos_org 同为按组织控制 */
    private static final String DIM_ORG = "DIM_ORG";

    private static final String BOS_ORG = "bos_org";

    /**
     * 维度类型 → 权限控制类型：组织维度（DIM_ORG、bos_org）都按 bos_org 控制，
     * 权限数据中出现的其他维度类型（维度实体编码）按自身控制。
     */
    public static Map<String, String> permCtrlTypeMap() {
        Map<String, String> permCtrlTypeMap = new HashMap<>(8);
        permCtrlTypeMap.put(DIM_ORG, BOS_ORG);
        permCtrlTypeMap.put(BOS_ORG, BOS_ORG);
        String sql = "select fdimtype from t_perm_userperm union select fdimtype from t_perm_userpermdetail"
                + " union select fdimtype from t_perm_userrole union select fdimtype from t_perm_disfunperm";
        // The try-with-resources closes the DataSet even if iteration throws.
        try (DataSet ds = DB.queryDataSet("IsoDimHelper.permCtrlTypeMap", DBRoute.permission, sql)) {
            for (Row row : ds) {
                String dimType = row.getString("fdimtype");
                if (StringUtils.isNotEmpty(dimType)) {
                    // putIfAbsent keeps DIM_ORG -> bos_org from being replaced by an identity
                    // entry when DIM_ORG appears in the tables.
                    permCtrlTypeMap.putIfAbsent(dimType, dimType);
                }
            }
        }
        return permCtrlTypeMap;
    }

}
