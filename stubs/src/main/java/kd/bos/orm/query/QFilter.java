/*
 * Host stand-in: a query condition (property, operator, value) joined with others by and/or.
 * The stand-in evaluates it against records in memory (test); as in SQL, an empty value meets no
 * comparison but "is null".
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.orm.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** "property like '%value%'". */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The getters make a filter JSON-serialisable (NoCodeAction.getQingQFilter writes one). */
    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The joined conditions, each {"and" or "or", filter}, in order. */
    public List<Object[]> getNests() {
        return nests;
    }

    /** Whether a record meets this condition and its and/or parts, taken left to right. */
    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Whether a record meets every filter (null or empty: always). */
    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject record) {
        for (Object v : resolve(record, property)) {
            if (matches(Values.plain(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object left) {
        switch (cp) {
            case "=":
                return Values.compare(left, value) == 0;
            case "!=":
            case "<>":
                return left != null && Values.compare(left, value) != 0;
            case ">":
                return left != null && Values.compare(left, value) > 0;
            case ">=":
                return left != null && Values.compare(left, value) >= 0;
            case "<":
                return left != null && Values.compare(left, value) < 0;
            case "<=":
                return left != null && Values.compare(left, value) <= 0;
            case "like":
                return left != null && likePattern(String.valueOf(value)).matcher(left.toString()).matches();
            case "not like":
                return left != null && !likePattern(String.valueOf(value)).matcher(left.toString()).matches();
            case "in":
                return inValues(left);
            case "not in":
                return left != null && !inValues(left);
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private boolean inValues(Object left) {
        Collection<?> options = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object option : options) {
            if (Values.compare(left, option) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /** The values a dotted path reaches; a path through rows reaches one value per row. */
    private static List<Object> resolve(Object target, String path) {
        List<Object> out = new ArrayList<>();
        if (target instanceof Collection) {
            for (Object row : (Collection<?>) target) {
                out.addAll(resolve(row, path));
            }
            return out;
        }
        if (!(target instanceof DynamicObject)) {
            out.add(null);
            return out;
        }
        DynamicObject obj = (DynamicObject) target;
        int dot = path.indexOf('.');
        if (dot < 0 && !obj.containsProperty(path)) {
            for (Object v : obj.getValues().values()) {
                if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType() != null
                        && ((DynamicObjectCollection) v).getDynamicObjectType().findProperty(path) != null) {
                    out.addAll(resolve(v, path));
                }
            }
            if (!out.isEmpty()) {
                return out;
            }
        }
        if (dot < 0 || obj.getValues().containsKey(path)) {
            out.add(obj.get(path));
            return out;
        }
        return resolve(obj.get(path.substring(0, dot)), path.substring(dot + 1));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ');
        sb.append(value instanceof Collection || value instanceof Object[] ? "(" + (value instanceof Object[]
                ? Arrays.toString((Object[]) value) : value.toString()) + ")" : "'" + value + "'");
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
