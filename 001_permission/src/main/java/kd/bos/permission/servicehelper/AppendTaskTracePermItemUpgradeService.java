/*
 * Holds an upgrade step that appends the task-trace permission item for sch_task. It passes a
 * fixed row to PermissionServiceHelper.appendPermItemAuthUpgrade: an entity, an item id, a target
 * entity, a code, and a Long array holding PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID. The
 * PermResult sets the UpgradeResult's success flag, and a StringBuilder collects the messages used
 * as error info. Unlike the mapping services this class implements IUpgradeService directly, so it
 * keeps its own stack-trace formatter for the exception path.
 */
package kd.bos.permission.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * description: 追加“运行日志”的“任务追踪”权限项
 * kd.bos.permission.servicehelper.AppendTaskTracePermItemUpgradeService
 *
 */
public class AppendTaskTracePermItemUpgradeService implements IUpgradeService {

    /**
     * Resource project key used with the three loadKDString calls, so these texts resolve in the
     * schedule form-plugin resources.
     */
    private static final String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";

    private static final Log logger = LogFactory.getLog(AppendTaskTracePermItemUpgradeService.class);
    
    /**
     * Each row is passed as an Object array, so element types and positions must match what
     * appendPermItemAuthUpgrade reads: strings first, then a Long array.
     */
    private static List<Object[]> oldEntPermItemNewMapList = Arrays.asList(
            new Object[]{"sch_task", "47150e89000000ac", "sch_task", "3C42L+/7K+KJ",
                    new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID} },
            new Object[]{}
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        //返回信息
        UpgradeResult result = new UpgradeResult();

        //结果为警告
        result.setEl("warning");

        // The result's warning level is set before the try, so it applies to success, to failure
        // and to the exception path.
        try {
            //升级开始
            result.setLog(ResManager.loadKDString("【追加“运行日志”的“任务追踪”权限项-升级程序】升级开始",
                    "AppendTaskTracePermItemUpgradeService_0", BOS_SCHEDULE_FORMPLUGIN));

            //升级逻辑开始
            //保存处理信息
            StringBuilder pProcessInfo = new StringBuilder();
            // The helper returns its status as a PermResult and reports details by appending to
            // pProcessInfo, which is read only when the status is not ok.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPermItemNewMapList, pProcessInfo);

            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            //升级执行完毕
            result.setLog(ResManager.loadKDString("【追加“运行日志”的“任务追踪”权限项-升级程序】升级执行完毕",
                    "AppendTaskTracePermItemUpgradeService_1", BOS_SCHEDULE_FORMPLUGIN));

            return result;

        } catch (Exception e) {
            // The result is filled with error data but not returned; the throw below ends the
            // method.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            final String errorInfo = ResManager.loadKDString("【追加“运行日志”的“任务追踪”权限项-升级程序】升级执行异常",
                    "AppendTaskTracePermItemUpgradeService_2", BOS_SCHEDULE_FORMPLUGIN);
            logger.warn(errorInfo, e);
            // The private formatter below is used here because this class does not extend
            // PermUpgradeService.
            throw new KDBizException(errorInfo + this.printMyStatckTrace(e));
        }
    }

    private String printMyStatckTrace(Exception e) {
        StackTraceElement[] stackElements = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        // If stackElements is null the loop is skipped and an empty string is returned.
        if (null != stackElements) {
            for (int i = 0; i < stackElements.length; i++) {
                sb.append(stackElements[i].getClassName());
                sb.append('.').append(stackElements[i].getMethodName());
                // If a frame has no file name, StringBuilder appends the text "null" in its place.
                sb.append("(").append(stackElements[i].getFileName()).append(':');
                sb.append(stackElements[i].getLineNumber());
                sb.append(")\n");
            }
        }
        return sb.toString();
    }

}
