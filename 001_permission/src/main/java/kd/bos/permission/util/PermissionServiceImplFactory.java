/*
 * Chooses a PermissionService implementation for each form. Forms that the no-code runtime reports
 * as no-code bills get the no-code implementation, and all other forms get the default one. Each
 * call builds a new instance.
 */
package kd.bos.permission.util;

import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.nocode.service.NoCodePermissionServiceImpl;
import kd.bos.permission.service.PermissionServiceDefaultImpl;
import kd.bos.service.ServiceFactory;
import kd.sdk.annotation.SdkInternal;

/*
 * PermissionServiceImpl实现类工厂类
 */
@SdkInternal
public class PermissionServiceImplFactory {
	
	/**
	 * 根据单据标识动态获取单据对应的PermissionService实现类
	 * @param formId 单据标识
	 */
	public static PermissionService getImpl(String formId) {
		// A null formId skips the no-code lookup and gets the default implementation.
		if (formId != null
				&& ServiceFactory.getService(NoCodeRuntimeService.class).isNoCodeBill(formId)) {
			return new NoCodePermissionServiceImpl();
		}
		//如果不是低代码单据都走默认的实现类
		return new PermissionServiceDefaultImpl();
	}
}
