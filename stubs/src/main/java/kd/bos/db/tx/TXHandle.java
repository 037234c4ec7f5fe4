/*
 * Host stand-in: an open transaction. Closing it commits, or rolls back when marked.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    private final Connection conn;
    private final Connection outer;
    private boolean rollback;

    TXHandle(Connection conn, Connection outer) {
        this.conn = conn;
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
            conn.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            TX.end(outer);
        }
    }
}
