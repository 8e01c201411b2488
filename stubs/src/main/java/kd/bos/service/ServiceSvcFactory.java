package kd.bos.service;

import kd.bos.param.service.IParameterHelperService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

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
            return (T) (IParameterHelperService) OrgUnitServiceHelper::getRootOrgId;
        }
        throw new IllegalArgumentException("no stand-in for service " + serviceClass.getName());
    }
}
