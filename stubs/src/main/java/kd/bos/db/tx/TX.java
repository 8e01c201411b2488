package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.db.DB;

/** Stand-in for the platform's transaction entry: {@link #required(String)} joins or opens one. */
public class TX {
    static int depth;
    static boolean rollbackOnly;

    private TX() {
    }

    public static TXHandle required(String name) {
        synchronized (DB.class) {
            boolean outer = depth == 0;
            if (outer) {
                try {
                    DB.getConnection().setAutoCommit(false);
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
            depth++;
            return new TXHandle(outer);
        }
    }
}
