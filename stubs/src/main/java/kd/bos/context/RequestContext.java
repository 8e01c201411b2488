package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * Stand-in for the platform's request context: the current user and language (zh_CN) of a
 * thread. The example or a test sets the user; the stand-in thread pools carry the context.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private long currUserId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public Lang getLang() {
        return lang;
    }
}
