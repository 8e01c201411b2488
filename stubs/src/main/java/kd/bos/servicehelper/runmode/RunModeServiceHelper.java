package kd.bos.servicehelper.runmode;

/** Stand-in for the platform's run-mode service. TODO skeleton. */
public class RunModeServiceHelper {
    private RunModeServiceHelper() {
    }

    public static String getCloudIdsFromBlackList() {
        throw new UnsupportedOperationException("TODO");
    }
}
