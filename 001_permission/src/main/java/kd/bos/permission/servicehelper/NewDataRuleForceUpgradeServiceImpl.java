/*
 * Holds an after-SQL upgrade step that force-upgrades data rules by calling
 * UpgradeDataRuleUtil.forceUpgrade with a StringBuilder for messages. A true return marks the
 * UpgradeResult successful. A false return marks it failed and copies the builder text into error
 * info. Exceptions are logged and rethrown as a KDBizException carrying the cause and a
 * PermUgradeError error code.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.UpgradeDataRuleUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 新数据规则强制升级-服务
 */
public class NewDataRuleForceUpgradeServiceImpl extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(NewDataRuleForceUpgradeServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        //返回信息
        UpgradeResult result = new UpgradeResult();

        //结果为警告
        result.setEl("warning");
        // The warning level above is set before the try, so it holds on every path.
        try {
            //升级开始
            result.setLog(ResManager.loadKDString("【强制升级新数据规则】升级开始",
                    "NewDataRuleForceUpgradeServiceImpl_0", "bos-mservice-permission" ));
            //升级逻辑开始
            //保存处理信息
            StringBuilder pProcessInfo = new StringBuilder();
            // Unlike the PermResult-based services, the util reports plain true or false, and its
            // details are in pProcessInfo.
            boolean upgradeResult = UpgradeDataRuleUtil.forceUpgrade(pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                // A false return still returns the result normally; only exceptions end in a
                // throw.
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            //升级执行完毕
            result.setLog(ResManager.loadKDString("【强制升级新数据规则】升级执行完毕",
                    "NewDataRuleForceUpgradeServiceImpl_1", "bos-mservice-permission" ));

            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            final String errorInfo = ResManager.loadKDString("【强制升级新数据规则】升级执行异常",
                    "NewDataRuleForceUpgradeServiceImpl_2", "bos-mservice-permission" );
            logger.warn(errorInfo, e);
            // The original exception is kept as the cause. The error code's message is the
            // localized text followed by the inherited trace text.
            throw new KDBizException(e, ErrorCode.of("PermUgradeError", "bos-mservice-permission", "afterExecuteSqlWithResult",
                    errorInfo + printMyStatckTrace(e)));
        }
    }
}
