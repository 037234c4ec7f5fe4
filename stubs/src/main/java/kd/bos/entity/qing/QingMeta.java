/*
 * Host stand-in: the analysis (qing) description of a form: its number, name and one column per field.
 */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {
	private String entityName;
	private String entityDisplayName;
	private final List<Column> columns = new ArrayList<>();

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityDisplayName() {
		return entityDisplayName;
	}

	public void setEntityDisplayName(String entityDisplayName) {
		this.entityDisplayName = entityDisplayName;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public static class Column {
		private final String key;
		private final String name;
		private final String dataType;

		public Column(String key, String name, String dataType) {
			this.key = key;
			this.name = name;
			this.dataType = dataType;
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return name;
		}

		public String getDataType() {
			return dataType;
		}
	}
}
