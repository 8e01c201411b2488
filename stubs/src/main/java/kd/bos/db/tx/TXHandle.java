package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/**
 * Stand-in for the platform's transaction handle: a transaction on the shared connection.
 * The outermost handle commits on close, or rolls back when any handle was marked.
 */
public class TXHandle implements AutoCloseable {
    private final boolean outer;

    TXHandle(boolean outer) {
        this.outer = outer;
    }

    public void markRollback() {
        TX.rollbackOnly = true;
    }

    @Override
    public void close() {
        synchronized (DB.class) {
            TX.depth--;
            if (!outer) {
                return;
            }
            Connection conn = DB.getConnection();
            try {
                if (TX.rollbackOnly) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            } finally {
                TX.rollbackOnly = false;
            }
        }
    }
}
