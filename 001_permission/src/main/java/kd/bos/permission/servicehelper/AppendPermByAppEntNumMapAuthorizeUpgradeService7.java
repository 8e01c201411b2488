/*
 * Holds the after-SQL upgrade step that grants permissions from a fixed list of app-to-form
 * mapping rows. The list goes to AppendPermByAppEntNumMapAuthorizeUtil.upgrade, and the PermResult
 * it returns is turned into an UpgradeResult. The util also writes messages into a StringBuilder,
 * and that text becomes the error info only when the result is not ok. If anything throws, the
 * error is logged and rethrown as a KDBizException.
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
 * kd.bos.permission.servicehelper.AppendPermByAppEntNumMapAuthorizeUpgradeService7
 *
 */
public class AppendPermByAppEntNumMapAuthorizeUpgradeService7 extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService7.class);
    
    //应用与表单映射列表
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
            new String[]{
                    "2deb950100005dac","portal_group_user_rel","3CB4=UTSOT52"},
            new String[]{
                    "2deb950100005dac","sys_login_config","3CB4=UTSOT52"}
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // Resource project key shared by the three loadKDString calls in this method; each call
        // pairs it with its own resource id ending in _0, _1 or _2.
        final String SYSTEM_TYPE = "bos-mservice-permission";

        //返回信息
        UpgradeResult result = new UpgradeResult();

        //结果为警告
        result.setEl("warning");

        // The warning level is set before this try, so the normal path and the exception path both
        // carry it.
        try {
            //升级开始
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService7_0", SYSTEM_TYPE ));

            //升级逻辑开始
            //保存处理信息
            StringBuilder pProcessInfo = new StringBuilder();
            // The static mapping list is passed unchanged on every call, so each run sends the
            // same rows.
            PermResult upgradeResult = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);

            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                // Failure that is reported without throwing still returns the result normally,
                // with the util's messages as error info.
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            //升级执行完毕
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService7_1", SYSTEM_TYPE ));

            return result;

        } catch (Exception e) {
            // These setters fill the result, but the method leaves by the throw below, so callers
            // get the exception and never this object.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            final String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService7_2", SYSTEM_TYPE );
            logger.warn(errorInfo, e);
            // The message joins the localized text with the trace text from the inherited
            // printMyStatckTrace.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
