package kd.bos.entity.operate.result;

/** Stand-in for one message of an operation result. */
public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
