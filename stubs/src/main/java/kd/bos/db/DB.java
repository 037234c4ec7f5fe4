/*
 * Host stand-in: runs SQL on the stand-in H2 database (MSSQLServer mode) through kd.bos.standin.Jdbc.
 */
package kd.bos.db;

import java.sql.SQLException;

import kd.bos.standin.Jdbc;

public final class DB {
    private DB() {
    }

    /**
     * This stub ignores the route and runs every statement on one database; the host picks the
     * database by route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Jdbc.query(sql, rs -> {
            try {
                return handler.handle(rs);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }, params == null ? new Object[0] : params);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Jdbc.update(sql, params == null ? new Object[0] : params);
    }
}
