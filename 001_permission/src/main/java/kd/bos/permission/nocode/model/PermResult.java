/*
 * Carries the outcome of a no-code permission operation: a success flag that starts true and a
 * final, mutable error list that callers append to.
 */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.nocode.api.IPermResult;

/**
 * 无代码权限操作结果，新建时成功且没有错误。
 */
public class PermResult implements IPermResult {
    private boolean success = true;
    private final List<String> errors = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public List<String> getErrors() {
        return errors;
    }
}
