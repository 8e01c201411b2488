package kd.bos.dataentity.resource;


/** Stand-in for the platform's resource manager: returns the default text, formatted with the arguments. */
public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
