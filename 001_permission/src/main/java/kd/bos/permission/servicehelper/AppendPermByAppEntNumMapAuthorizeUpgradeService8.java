/*
 * Holds an after-SQL upgrade step that grants permissions from the mapping rows in its static
 * list, here for the bos_log_admin_operation form. The rows go to
 * AppendPermByAppEntNumMapAuthorizeUtil.upgrade together with a StringBuilder for messages, and
 * the PermResult is turned into the success flag of an UpgradeResult. The builder text is used
 * only as error info when the result is not ok. If anything throws, the error is logged and the
 * method throws KDBizException instead of returning.
 */
package kd.bos.permission.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * description: 根据应用表单映射关系追加授权-升级服务
 * kd.bos.permission.servicehelper.AppendPermByAppEntNumMapAuthorizeUpgradeService8
 *
 */
public class AppendPermByAppEntNumMapAuthorizeUpgradeService8 extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService8.class);
    
    //应用与表单映射列表
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
            new String[]{
                    "18XSXYEL8//U","bos_log_admin_operation","ZCD0/KV4F1A"
            },new String[]{

    }
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // Project key passed with each resource id, ending in _0, _1 or _2, so the three log texts
        // resolve in the permission service's resources.
        final String SYSTEM_TYPE = "bos-mservice-permission";

        //返回信息
        UpgradeResult result = new UpgradeResult();

        //结果为警告
        result.setEl("warning");

        // The warning level was already set, so it stays on the result whichever path is taken.
        try {
            //升级开始
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService8_0", SYSTEM_TYPE ));

            //升级逻辑开始
            //保存处理信息
            StringBuilder pProcessInfo = new StringBuilder();
            // The util gets the same static rows on every run.
            PermResult upgradeResult = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);

            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                // On a non-ok PermResult the method still returns normally; only the error info
                // and the success flag differ.
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            //升级执行完毕
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService8_1", SYSTEM_TYPE ));

            return result;

        } catch (Exception e) {
            // The result gets error details here, but the throw below means it is never returned.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            final String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService8_2", SYSTEM_TYPE );
            logger.warn(errorInfo, e);
            // The exception message is the localized error text followed by the stack trace string
            // from the inherited helper.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
