package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's run-mode service. The cloud blacklist of the run mode is the
 * configuration property "runmode.cloud.blacklist" (cloud ids separated by commas).
 */
public class RunModeServiceHelper {
    private RunModeServiceHelper() {
    }

    /** The blacklisted cloud ids as a SQL value list ('a','b'), or "" when none is configured. */
    public static String getCloudIdsFromBlackList() {
        String config = System.getProperty("runmode.cloud.blacklist", "");
        List<String> ids = new ArrayList<>();
        for (String id : config.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add("'" + id.trim().replace("'", "''") + "'");
            }
        }
        return String.join(",", ids);
    }
}
