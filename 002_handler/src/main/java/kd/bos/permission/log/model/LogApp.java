/*
 * Holds one app entry of an admin group image, matched across images by the string app id;
 * logCompare returns the differences without writing them.
 */
package kd.bos.permission.log.model;

import java.util.Arrays;
import java.util.List;

/**
 * App login grant of an admin group, keyed by app.
 */
public class LogApp extends AbstractLogDiff {
    private String cloudId;
    private String cloudName;
    private String appId;
    private String appName;

    public static List<LogApp> logCompare(List<LogApp> preList, List<LogApp> afterList) {
        return compare(preList, afterList);
    }

    @Override
    protected List<?> diffKey() {
        return Arrays.asList(appId);
    }

    @Override
    protected List<?> diffContent() {
        // The cloud fields and app name decide a modification; in the test app a1 renamed while
        // keeping cloud c1 is logged as one modify row.
        return Arrays.asList(cloudId, cloudName, appName);
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
