/*
 * Hands transaction handling and row iteration to AppendPermItemAuthUtil.upgradeRows and supplies
 * the per-row step that copies grants for one form from its source application to its target.
 */
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.model.PermResult;

/**
 * 根据应用表单映射关系追加授权（升级用）。<br>
 * 行格式：{应用ID, 表单编码, 原应用ID}，空行跳过：表单已归属到新的应用，
 * 在原应用下持有该表单任一权限项的授权（通用角色、业务角色、用户直接授权、管理员方案明细），
 * 在新应用下追加同样的授权（同一权限项、同一维度），已有的不重复追加。
 * 表单在原应用下没有授权时只记入处理信息。全部在一个事务中执行，出错则回滚并返回失败，原因写入处理信息。
 */
public class AppendPermByAppEntNumMapAuthorizeUtil {

    public static PermResult upgrade(List<Object[]> rows, StringBuilder info) {
        return AppendPermItemAuthUtil.upgradeRows("AppendPermByAppEntNumMapAuthorizeUtil.upgrade", rows, info, (row, sb) -> {
            String appId = (String) row[0];
            String entNum = (String) row[1];
            String srcAppId = (String) row[2];
            // Permission item arguments are null on both sides, and the same form number is source
            // and target; only the application changes. The returned count decides which message
            // is written.
            int count = AppendPermItemAuthUtil.appendGrants(srcAppId, entNum, null, appId, entNum, null);
            if (count == 0) {
                sb.append(ResManager.loadKDString("%s/%s：没有需要追加的授权。", "AppendPermByAppEntNumMapAuthorizeUtil_0",
                        "bos-mservice-permission", srcAppId, entNum));
            } else {
                sb.append(ResManager.loadKDString("%s/%s -> %s：追加授权 %s 条。", "AppendPermByAppEntNumMapAuthorizeUtil_1",
                        "bos-mservice-permission", srcAppId, entNum, appId, count));
            }
            // Each row's message ends with a newline, so the info text has one line per row.
            sb.append('\n');
        });
    }

}
