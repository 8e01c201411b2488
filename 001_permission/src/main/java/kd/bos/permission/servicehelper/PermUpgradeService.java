package kd.bos.permission.servicehelper;


/**
 * TODO skeleton.
 */
public class PermUpgradeService {
    public String printMyStatckTrace(Exception e) {
        throw new UnsupportedOperationException("TODO");
    }

}
