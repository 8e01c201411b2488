/*
 * Result contract with a writable success flag and a list of error messages.
 */
package kd.bos.permission.nocode.api;

import java.util.List;

/**
 * 无代码权限操作结果：是否成功及错误信息。
 */
public interface IPermResult {

    boolean isSuccess();

    void setSuccess(boolean success);

    List<String> getErrors();
}
