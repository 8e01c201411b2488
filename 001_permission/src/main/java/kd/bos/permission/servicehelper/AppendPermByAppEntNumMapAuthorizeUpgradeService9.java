/*
 * Holds an after-SQL upgrade step that appends permissions for forms such as
 * bos_smc_onlineuser_new, sec_ipcontrol, bd_ksql_query_function and bos_datalock, using the static
 * app/form/code rows. The rows go to AppendPermByAppEntNumMapAuthorizeUtil.upgrade. Its PermResult
 * sets the success flag, and the StringBuilder it fills is copied into error info only on failure.
 * Exceptions are logged as warnings and rethrown as KDBizException, so the UpgradeResult is
 * returned only when no exception occurs.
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
 * kd.bos.permission.servicehelper.AppendPermByAppEntNumMapAuthorizeUpgradeService9
 *
 */
public class AppendPermByAppEntNumMapAuthorizeUpgradeService9 extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService9.class);
    
    //应用与表单映射列表
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
            new String[]{
                    "18XSXYEL8//U","bos_smc_onlineuser_new","ZCD0/KV4F1A"
            },new String[]{
                    "18XSXYEL8//U","sec_ipcontrol","0XWTKVOQW+ML"
            },new String[]{
                    "18XSXYEL8//U","bd_ksql_query_function","0XWTKVOQW+ML"
            },new String[]{
                    "18XSXYEL8//U","bos_datalock","ZCD0/KV4F1A"
            },new String[]{

    }
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // Resource project key for loadKDString; the ids
        // AppendPermByAppEntNumMapAuthorizeUpgradeService9_0, _1 and _2 select the start, finish
        // and error texts.
        final String SYSTEM_TYPE = "bos-mservice-permission";

        //返回信息
        UpgradeResult result = new UpgradeResult();

        //结果为警告
        result.setEl("warning");

        // The warning level on the result was set before this try and is kept on every outcome.
        try {
            //升级开始
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService9_0", SYSTEM_TYPE ));

            //升级逻辑开始
            //保存处理信息
            StringBuilder pProcessInfo = new StringBuilder();
            // The rows are shared static data, so every call sends the same mappings. The third
            // value differs between rows and is passed through as written.
            PermResult upgradeResult = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);

            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                // A non-ok result is not treated as an exception: the method returns normally with
                // success false and the util's messages.
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            //升级执行完毕
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService9_1", SYSTEM_TYPE ));

            return result;

        } catch (Exception e) {
            // Error details go onto the result even though the method then throws, so the caller
            // only sees the KDBizException.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            final String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService9_2", SYSTEM_TYPE );
            logger.warn(errorInfo, e);
            // The thrown message carries the localized error text plus the text from the inherited
            // printMyStatckTrace.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
