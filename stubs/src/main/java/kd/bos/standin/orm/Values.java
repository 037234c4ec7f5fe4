/*
 * Host stand-in helper: converts stored values to a property's type and compares values the way the
 * stand-in ORM filters and sorts them.
 */
package kd.bos.standin.orm;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private Values() {
    }

    /** The value as the given type (String, Long, Integer, BigDecimal, Boolean, Date, LocaleString); others as is. */
    public static Object convert(Object v, Class<?> type) {
        if (v == null || type == null || type.isInstance(v)) {
            return v;
        }
        String s = v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
        if (type == String.class) {
            return v instanceof Map && !(v instanceof LocaleString) ? LocaleString.fromMap((Map<String, String>) v).getLocaleValue() : s;
        }
        if (type == LocaleString.class) {
            return v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString(s);
        }
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        if (type == Long.class || type == long.class) {
            return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(s.trim()).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(s.trim()).intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(s.trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (type == Date.class && v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return v;
    }

    /** A value as filters see it: the text of a LocaleString, the key of a referenced record. */
    public static Object plain(Object v) {
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    /** Nulls first; numbers by value when either side is a number; booleans also against 1/0; else text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static BigDecimal number(Object o) {
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
