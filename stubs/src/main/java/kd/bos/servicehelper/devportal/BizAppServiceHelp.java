package kd.bos.servicehelper.devportal;

/** Stand-in for the platform's app service. TODO skeleton. */
public class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNum) {
        throw new UnsupportedOperationException("TODO");
    }
}
