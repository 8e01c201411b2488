package kd.bos.service.upgrade;

/**
 * Stand-in for the platform's upgrade step: the upgrade runner calls the hook before and after
 * running a SQL file; a step overrides the one it needs. A hook a step does not override has
 * nothing to do and succeeds.
 */
public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
