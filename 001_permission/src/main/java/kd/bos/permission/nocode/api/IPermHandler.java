/*
 * Single-method callback taking any arguments and returning any result, so a lambda can serve as a
 * handler.
 */
package kd.bos.permission.nocode.api;

/**
 * 无代码权限处理器：在事务或分录遍历中执行的一段处理。
 */
@FunctionalInterface
public interface IPermHandler {

    Object handle(Object... args);
}
