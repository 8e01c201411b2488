package kd.bos.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.param.service.IParameterHelperService;

/**
 * Stand-in for the platform's service locator of the parameter service. The parameter root org
 * is the root of the administrative org tree: the bos_org row without a parent.
 */
public class ServiceSvcFactory {
    private ServiceSvcFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IParameterHelperService.class) {
            return (T) (IParameterHelperService) () -> DB.query(DBRoute.basedata,
                    "select fid from t_org_org where fparentid = 0 order by fid", null,
                    rs -> rs.next() ? rs.getLong(1) : 0L);
        }
        throw new IllegalArgumentException("no stand-in for service " + serviceClass.getName());
    }
}
