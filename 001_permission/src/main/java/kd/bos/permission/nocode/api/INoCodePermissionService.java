package kd.bos.permission.nocode.api;

import kd.bos.permission.api.PermissionService;

/**
 * 无代码权限服务。
 */
public interface INoCodePermissionService extends PermissionService {
}
