/*
 * Holds one business unit entry of an admin group image, matched across images by its id;
 * logCompare returns the differences without writing them.
 */
package kd.bos.permission.log.model;

import java.util.Arrays;
import java.util.List;

/**
 * Business unit of an admin group, keyed by business unit.
 */
public class LogBusiUnit extends AbstractLogDiff {
    private Long busiUnitId;
    private String busiUnitNumber;
    private String busiUnitName;

    public static List<LogBusiUnit> logCompare(List<LogBusiUnit> preList, List<LogBusiUnit> afterList) {
        return compare(preList, afterList);
    }

    @Override
    protected List<?> diffKey() {
        return Arrays.asList(busiUnitId);
    }

    @Override
    protected List<?> diffContent() {
        // Number and name are the compared content: in the test unit 4201 with a new name yields
        // one modify row, while 4202 and 4203 give a delete and an add.
        return Arrays.asList(busiUnitNumber, busiUnitName);
    }

    public Long getBusiUnitId() {
        return busiUnitId;
    }

    public void setBusiUnitId(Long busiUnitId) {
        this.busiUnitId = busiUnitId;
    }

    public String getBusiUnitNumber() {
        return busiUnitNumber;
    }

    public void setBusiUnitNumber(String busiUnitNumber) {
        this.busiUnitNumber = busiUnitNumber;
    }

    public String getBusiUnitName() {
        return busiUnitName;
    }

    public void setBusiUnitName(String busiUnitName) {
        this.busiUnitName = busiUnitName;
    }
}
