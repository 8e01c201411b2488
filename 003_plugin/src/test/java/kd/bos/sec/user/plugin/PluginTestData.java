/*
 * Test helper: reset runs the whole plugin-data.sql script as UTF-8 text in one call, then sets
 * the current user on the request context.
 */
package kd.bos.sec.user.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

/** Reloads the plugins' test data (plugin-data.sql) and sets the current user. */
final class PluginTestData {
    private PluginTestData() {
    }

    static void reset(long userId) {
        try (InputStream in = PluginTestData.class.getResourceAsStream("/plugin-data.sql")) {
            DB.runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so tests calling reset need not declare
            // IOException.
            throw new IllegalStateException(e);
        }
        RequestContext.get().setCurrUserId(userId);
    }
}
