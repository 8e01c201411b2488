/*
 * Runs before the SQL scripts and turns off knowledge_search in the base system parameter when the
 * console help option is on. The before-SQL hook reads the first t_bas_sysparameter row for
 * subsystem 'application/SYS/base'. Only if that row has both an id and data does it ask
 * getHelpParamConfig for the help flag, and then it rewrites the JSON data. Errors are caught and
 * reported in the UpgradeResult rather than thrown. Errors inside getHelpParamConfig only make it
 * return false.
 */
package kd.bos.permission.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

/**
 * 帮助系统修改
 */
public class BaseSysHelpParamUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(BaseSysHelpParamUpgradeService.class);

    /**
     * The result always gets a log message. Success is set to true unless an exception occurs, and
     * then success is false and the message holds the error.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        logger.debug("BaseSysHelpParamUpgradeService.start");
        UpgradeResult result = new UpgradeResult();
        String sql = "SELECT t.fid,t.fsubsystem,fdata from t_bas_sysparameter t where FSUBSYSTEM = 'application/SYS/base' ";
        // The algo key names this query by class, so the dataset can be told apart from the second
        // query, which uses the suffix _1.
        String algoKey = this.getClass().getName() + ".query_t_bas_sysparameter";
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql)) {
            String fid = "";
            String fdata = "";
            // Only the first row is read; other rows for this subsystem are left unchanged.
            // Columns 0 and 2 are the fid and fdata of the select list.
            if (dataSet.hasNext()){
                Row row = dataSet.next();
                fid = row.getString(0);
                fdata = row.getString(2);
            }
            // Both values must be non-empty. With no row, or with an empty fid or fdata, nothing
            // is written and a "no data found" log is set.
            if(StringUtils.isNotEmpty(fid) && StringUtils.isNotEmpty(fdata)){
                //参数配置中修改相关
                boolean isShowHelp = getHelpParamConfig();
                JSONObject json = JSONObject.parseObject(fdata);
                // Example: when the help flag is on, fdata {"knowledge_search":true} is rewritten
                // with knowledge_search set to false. The data is updated even if the key was
                // missing, because put adds it.
                if (isShowHelp) {
                    json.put("knowledge_search", false);
                    fdata = json.toJSONString();
                    // The update filters on the same fid and subsystem that were read, so only
                    // that one row is written.
                    String updateSql = "update t_bas_sysparameter set fdata = ? where fid = ? and FSUBSYSTEM = 'application/SYS/base' ";
                    DB.execute(DBRoute.basedata, updateSql, new Object[]{fdata, fid});
                    result.setLog("BaseSysHelpParamUpgradeService data update success");
                } else {
                    result.setLog("BaseSysHelpParamUpgradeService no param update");
                }
            }else{
                result.setLog("BaseSysHelpParamUpgradeService no data found, condition: FSUBSYSTEM = 'application/SYS/base'");
            }
            result.setSuccess(true);
        } catch (Exception e) {
            // Exceptions, including JSON parse errors on fdata, are logged and put into the
            // result's error info and log; the method still returns normally.
            logger.warn("beforeExecuteSqlWithResult", e);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
        }
        logger.debug("BaseSysHelpParamUpgradeService.end");
        return result;
    }

    /**
     * 获取控制台相关参数是否开启帮助
     */
    private boolean getHelpParamConfig(){
        // Defaults to false, so any missing row, empty data or exception means the parameter is
        // left as it is.
        boolean isShowHelp = false;
        try {
            // The subquery selects the console entry whose form is bos_devp_paramconfig. Its fid
            // must match the parameter's fparamid, and the row must belong to the parameter root
            // org.
            String paramConfigSql = "SELECT t.fid,t.fsubsystem,fdata from t_bas_sysparameter t WHERE forgid = ? "
                    + "and fparamid=(select fid FROM t_bas_sysparaconsole where fformid='bos_devp_paramconfig')";
            String paramConfigAlgoKey = this.getClass().getName() + ".query_t_bas_sysparameter_1";
            try (DataSet dataSet = DB.queryDataSet(paramConfigAlgoKey, DBRoute.basedata, paramConfigSql,
                    new Object[]{ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId()})) {
                if (dataSet.hasNext()){
                    Row row = dataSet.next();
                    String fdata = row.getString(2);
                    if(StringUtils.isNotEmpty(fdata)){
                        JSONObject json = JSONObject.parseObject(fdata);
                        Object isShowHelpObj = json.get("checkboxfield");
                        // The check compares the value's string form to "true" exactly. A boolean
                        // true or the string "true" passes, while "TRUE" or 1 does not.
                        if(isShowHelpObj != null && "true".equals(isShowHelpObj.toString()) ){
                            isShowHelp = true;
                        }
                    }
                }
            }
        } catch (Exception e){
            // Failures are only logged here, so a broken config query never stops the outer
            // upgrade; it just skips the update.
            logger.warn("getHelpParamConfig", e);
        }
        return isShowHelp;
    }
}
