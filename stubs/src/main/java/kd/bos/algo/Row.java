/*
 * Host stand-in: one row of a DataSet, values by field name.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = values.get(field);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }
}
