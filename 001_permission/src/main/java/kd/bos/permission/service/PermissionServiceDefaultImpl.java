package kd.bos.permission.service;


/**
 * TODO skeleton.
 */
public class PermissionServiceDefaultImpl extends PermissionServiceImpl {
}
