package kd.bos.permission.nocode.api;

import kd.bos.permission.api.PermissionService;

/**
 * 无代码权限服务：无代码表单的权限项、操作规则校验，由 PermissionServiceImplFactory 按表单选用。
 */
public interface INoCodePermissionService extends PermissionService {
}
