package kd.bos.permission.service;


/**
 * 权限服务的默认实现：非无代码单据由 PermissionServiceImplFactory 取得此实现。
 */
public class PermissionServiceDefaultImpl extends PermissionServiceImpl {
}
