/*
 * Host stand-in: builds SQL text with its positional parameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.SqlParameter;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        for (Object arg : args) {
            params.add(arg instanceof SqlParameter ? ((SqlParameter) arg).getValue() : arg);
        }
        return this;
    }

    /** Appends "field in (?,?,...)"; an empty list gives a condition that never holds. */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values.length == 0) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(field).append(" in (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(")");
        Collections.addAll(params, values);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
