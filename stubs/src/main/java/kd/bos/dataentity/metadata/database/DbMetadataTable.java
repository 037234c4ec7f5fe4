/*
 * Host stand-in: the schema of a physical table: its name and columns, the columns also found by name.
 */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

import kd.bos.dataentity.RefObject;

public class DbMetadataTable {
    private final String name;
    private final Columns columns = new Columns();

    public DbMetadataTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Columns getColumns() {
        return columns;
    }

    public static class Columns extends ArrayList<DbMetadataColumn> {
        private static final long serialVersionUID = 1L;

        public boolean TryGetValue(String name, RefObject<DbMetadataColumn> column) {
            for (DbMetadataColumn c : this) {
                if (c.getName().equalsIgnoreCase(name)) {
                    column.setValue(c);
                    return true;
                }
            }
            return false;
        }
    }
}
