/*
 * Immutable success flag, fixed at construction, with no setter and no message of its own.
 */
package kd.bos.permission.model;


/**
 * 权限升级（追加授权）的处理结果：是否成功；失败原因写在调用方传入的处理信息里。
 */
public class PermResult {
    private final boolean ok;

    public PermResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }

}
