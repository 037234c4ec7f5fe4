/*
 * Host stand-in: a named SQL parameter (name, java.sql.Types code, value); only the value is bound.
 */
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
