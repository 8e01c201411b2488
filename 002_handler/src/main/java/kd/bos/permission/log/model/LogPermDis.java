package kd.bos.permission.log.model;

import java.util.List;

/**
 * Forbidden permission of a business role.
 */
public class LogPermDis extends AbstractLogPermItem {

    public static List<LogPermDis> logCompare(List<LogPermDis> preList, List<LogPermDis> afterList) {
        return compare(preList, afterList);
    }
}
