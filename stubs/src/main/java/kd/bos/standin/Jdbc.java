/*
 * Host stand-in: plain JDBC access to the stand-in database (H2 in MSSQLServer mode, URL from Settings).
 * A transaction opened by kd.bos.db.tx.TX binds its connection to the thread; release() leaves it open.
 */
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Jdbc {
	private static final ThreadLocal<Connection> TX_CONNECTION = new ThreadLocal<>();
	private static final Set<String> DONE_DDL = ConcurrentHashMap.newKeySet();

	private Jdbc() {
	}

	public static Connection connection() {
		Connection tx = TX_CONNECTION.get();
		if (tx != null) {
			return tx;
		}
		try {
			return DriverManager.getConnection(Settings.dbUrl(), "sa", "");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Binds (or with null unbinds) the connection of the thread's open transaction. */
	public static void bindTransaction(Connection conn) {
		if (conn == null) {
			TX_CONNECTION.remove();
		} else {
			TX_CONNECTION.set(conn);
		}
	}

	public static void release(Connection conn) {
		if (conn != null && conn != TX_CONNECTION.get()) {
			try {
				conn.close();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	public static int update(String sql, Object... params) {
		Connection conn = connection();
		try (PreparedStatement ps = prepare(conn, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + ": " + sql, e);
		} finally {
			release(conn);
		}
	}

	public static <T> T query(String sql, Function<ResultSet, T> handler, Object... params) {
		Connection conn = connection();
		try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			return handler.apply(rs);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + ": " + sql, e);
		} finally {
			release(conn);
		}
	}

	/** Runs a CREATE ... IF NOT EXISTS statement once per database URL. */
	public static void ddl(String sql) {
		if (DONE_DDL.add(Settings.dbUrl() + "|" + sql)) {
			update(sql);
		}
	}
}
