package kd.bos.permission.log.model;

import java.util.List;

/**
 * Basic (granted) permission of a business role.
 */
public class LogPermBc extends AbstractLogPermItem {

    public static List<LogPermBc> logCompare(List<LogPermBc> preList, List<LogPermBc> afterList) {
        return compare(preList, afterList);
    }
}
