package kd.bos.permission.log.model;

import java.util.List;

/**
 * Function permission of an admin group.
 */
public class LogFuncPerm extends AbstractLogPermItem {

    public static List<LogFuncPerm> logCompare(List<LogFuncPerm> preList, List<LogFuncPerm> afterList) {
        return compare(preList, afterList);
    }
}
