/*
 * Host stand-in: a column of a physical table.
 */
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {
    private String name;

    public DbMetadataColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
