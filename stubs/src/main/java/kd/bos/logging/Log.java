/*
 * Prints each message as one stderr line; info and varargs warn fill "{}" placeholders in order,
 * and debug prints only when the system property kd.log.debug is true.
 */
package kd.bos.logging;

/** Stand-in for the platform's log: messages go to stderr. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void print(String level, String msg, Throwable t) {
        System.err.println(level + " " + name + " - " + msg);
        if (t != null) {
            t.printStackTrace(System.err);
        }
    }

    private static String format(String msg, Object... args) {
        if (args == null) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int i = msg.indexOf("{}", from);
            if (i < 0) {
                break;
            }
            sb.append(msg, from, i).append(arg);
            from = i + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    public void debug(String msg) {
        if (Boolean.getBoolean("kd.log.debug")) {
            print("DEBUG", msg, null);
        }
    }

    public void info(String msg, Object... args) {
        print("INFO", format(msg, args), null);
    }

    public void warn(String msg) {
        print("WARN", msg, null);
    }

    public void warn(Throwable t) {
        print("WARN", String.valueOf(t), t);
    }

    public void warn(String msg, Throwable t) {
        print("WARN", msg, t);
    }

    public void warn(String msg, Object... args) {
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        print("WARN", format(msg, args), t);
    }

    public void error(String msg, Throwable t) {
        print("ERROR", msg, t);
    }
}
