/*
 * Host stand-in: reads a physical table's schema (its columns in order) from the stand-in database; null
 * when the table does not exist.
 */
package kd.bos.metadata.dao;

import java.sql.SQLException;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.standin.Jdbc;

public final class AlterTableUtil {
	private AlterTableUtil() {
	}

	public static DbMetadataTable getTableSchema(String dbRouteKey, String tableName, boolean withIndexes) {
		return Jdbc.query("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where upper(TABLE_NAME) = upper(?)"
				+ " order by ORDINAL_POSITION", rs -> {
					try {
						DbMetadataTable table = new DbMetadataTable(tableName);
						while (rs.next()) {
							table.getColumns().add(new DbMetadataColumn(rs.getString(1).toLowerCase()));
						}
						return table.getColumns().isEmpty() ? null : table;
					} catch (SQLException e) {
						throw new IllegalStateException(e);
					}
				}, tableName);
	}
}
