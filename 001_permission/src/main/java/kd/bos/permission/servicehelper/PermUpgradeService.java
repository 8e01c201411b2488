/*
 * Renders an exception's stack frames as plain text, one "class.method(file:line)" line per frame,
 * for use in upgrade failure messages.
 */
package kd.bos.permission.servicehelper;


/**
 * 权限升级服务的基类：给各升级服务提供异常堆栈的文本形式，拼入升级失败的提示中。
 */
public class PermUpgradeService {

    /**
     * 每个堆栈帧一行，格式为 "类名.方法名(文件名:行号)"。
     */
    public String printMyStatckTrace(Exception e) {
        StackTraceElement[] stackElements = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        // A null frame array gives an empty string instead of an exception.
        if (null != stackElements) {
            for (StackTraceElement element : stackElements) {
                sb.append(element.getClassName());
                sb.append('.').append(element.getMethodName());
                // A frame without file information prints "null" in place of the file name.
                sb.append("(").append(element.getFileName()).append(':');
                sb.append(element.getLineNumber());
                sb.append(")\n");
            }
        }
        return sb.toString();
    }

}
