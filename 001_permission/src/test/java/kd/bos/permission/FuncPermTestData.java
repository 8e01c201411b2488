/*
 * Test fixture that provides shared app, form and item ids, a one-time load of a SQL script into
 * the database, and a helper that inserts a permission parameter for the length of one action.
 * Every change it makes clears the permission caches, so later reads see the new table contents.
 */
package kd.bos.permission;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Loads funcperm-data.sql once per test JVM; switches a permission parameter on for a test. */
public final class FuncPermTestData {
    public static final String APP = "B_APP1";
    public static final String FORM = "bos_position";
    public static final String VIEW = "47150e89000000ac";
    public static final String EDIT = "B_ITEM_EDIT";
    public static final String PRINT = "B_ITEM_PRINT";
    /**
     * Guarded by the synchronized load, so concurrent tests run the script only once per JVM.
     */
    private static boolean loaded;

    private FuncPermTestData() {
    }

    public static synchronized void load() throws IOException {
        if (!loaded) {
            try (InputStream in = FuncPermTestData.class.getResourceAsStream("/funcperm-data.sql")) {
                DB.runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            loaded = true;
        }
        // Runs even when the script was loaded earlier, so every caller starts with empty caches.
        PermissionServiceHelper.clearAllCache();
    }

    /** Runs the action with the parameter on, then turns it off again. */
    public static void withParam(String key, Runnable action) {
        DB.execute(DBRoute.permission, "merge into t_perm_param key (fkey) values (?, '1')", new Object[]{key});
        PermissionServiceHelper.clearAllCache();
        try {
            action.run();
        } finally {
            // Sits in finally, so the row is removed and the caches cleared even when the action
            // throws.
            DB.execute(DBRoute.permission, "delete from t_perm_param where fkey = ?", new Object[]{key});
            PermissionServiceHelper.clearAllCache();
        }
    }
}
