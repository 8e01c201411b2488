package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's operation result: the keys that succeeded and the errors. */
public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("success=" + isSuccess() + " pks=" + successPkIds);
        for (IOperateInfo info : errors) {
            sb.append(" error[").append(info.getPkValue()).append("]=").append(info.getMessage());
        }
        return sb.toString();
    }
}
