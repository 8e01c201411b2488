/*
 * Copies a source user's business-role assignments onto a target user. It reads both users'
 * perm_userbizrole rows and left-joins source to target on the role id. Roles the target lacks
 * become new records saved through SaveServiceHelper. Roles the target already holds have their
 * start and end times overwritten with the source's values by a batch SQL update.
 */
package kd.bos.permission.duplicator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 存量权限：岗位角色配置<br>
 * 目标人员没有该角色 insert， 时间范围取源人员；存在则 update target时间取源人员。
 */
public class UserBizRoleDuplicator {

    public static void copy(Long sourceUserId, Long targetUserId) {
        String algoKey = "UserBizRoleDuplicator";
        QFilter[] sourceFilters = new QFilter[] { new QFilter("user.id", "=", sourceUserId) };
        ORM orm = ORM.create();
        QFilter[] targetFilters = new QFilter[] { new QFilter("user.id", "=", targetUserId) };

        try (DataSet sourceDS =
            orm.queryDataSet(algoKey, "perm_userbizrole", "user.id,bizrole.id,starttime,endtime", sourceFilters);
            DataSet targetDS = orm.queryDataSet(algoKey, "perm_userbizrole",
                "id, user.id,bizrole.id,starttime,endtime", targetFilters);

            DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT).on("bizrole.id", "bizrole.id")
                .select(new String[] { "bizrole.id", "starttime", "endtime" },
                    new String[] {"id as targetUrId", "user.id as targetuser" })
                .finish()) {
            List<DynamicObject> copyList = new ArrayList<>(8);
            List<Object[]> updateParamList = new ArrayList<>(10);
            for (Row row : preCopyDS) {

                // An empty targetuser means the left join found no target row with the same
                // bizrole id. For example, if the source holds roles A and B and the target holds
                // only B, A is created here and B goes to the update branch.
                if (StringUtils.isEmpty(row.getString("targetuser"))) {
                    // create
                    DynamicObject userbizrole = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
                    userbizrole.set("user", targetUserId);
                    userbizrole.set("bizrole", row.get("bizrole.id"));
                    userbizrole.set("starttime", row.get("starttime"));
                    userbizrole.set("endtime", row.get("endtime"));
                    copyList.add(userbizrole);
                } else {
                    // The element order must match the placeholders below: start time, end time,
                    // then the target row's fid.
                    updateParamList.add(new Object[] { row.get("starttime"), row.get("endtime"), row.getLong("targetUrId") });
                }
            }

            // New assignments are saved before the existing ones are updated.
            SaveServiceHelper.save(copyList.toArray(new DynamicObject[0]));

            // When no source role matched a target row, the update statement is skipped.
            if (!CollectionUtils.isEmpty(updateParamList)) {
                StringBuilder updateSql = new StringBuilder();
                updateSql.append(" update t_perm_userbizrole set fstarttime = ?, fendtime = ? where fid = ? ");
                DB.executeBatch(DBRoute.basedata, updateSql.toString(), updateParamList);
            }
        }

    }

}
