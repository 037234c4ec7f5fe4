/*
 * Host stand-in: opens a transaction on its own connection, bound to this thread until closed
 * (kd.bos.standin.Jdbc then hands that connection to every statement of the thread).
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.standin.Jdbc;
import kd.bos.standin.Settings;

public final class TX {
    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    static void end(Connection outer) {
        if (outer == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(outer);
        }
        Jdbc.bindTransaction(outer);
    }

    public static TXHandle requiresNew() {
        return requiresNew("");
    }

    public static TXHandle requiresNew(String tag) {
        try {
            Connection outer = CURRENT.get();
            Connection conn = DriverManager.getConnection(Settings.dbUrl(), "sa", "");
            conn.setAutoCommit(false);
            CURRENT.set(conn);
            Jdbc.bindTransaction(conn);
            return new TXHandle(conn, outer);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
