/*
 * Host stand-in: the formula engine. Evaluation is handed to commons-jexl3; a variable such as
 * "entry.field" resolves as one whole name; functions (ABS, DATEDIF and the registered user functions)
 * are found by name, ignoring case, and bound to the evaluation's ExpressionContext; an unknown name is
 * an error. In arithmetic a blank operand counts as empty: a + blank is a, all blank gives no value.
 */
package kd.bos.formula;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;

public final class FormulaEngine {
    private static final JexlEngine JEXL = new JexlBuilder().permissions(new JexlPermissions.ClassPermissions(Functions.class)).strict(false).silent(false).safe(true)
            .arithmetic(new BlankArithmetic()).create();
    private static final Map<String, BOSUDFunction> FUNCTIONS = new ConcurrentHashMap<>();
    private static final Pattern CALL = Pattern.compile("(?<![\\w.:$'\"])([A-Za-z_]\\w*)\\s*\\((\\s*\\))?");
    private static final String FN = "__fn";

    static {
        register(new BOSUDFunction() {
            public String getName() {
                return "ABS";
            }

            public BOSUDFunction getInstance(ExpressionContext context) {
                return this;
            }

            public Object call(Object... params) {
                Object v = params.length == 0 ? null : params[0];
                return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString()).abs();
            }
        });
        register(new BOSUDFunction() {
            public String getName() {
                return "DATEDIF";
            }

            public BOSUDFunction getInstance(ExpressionContext context) {
                return this;
            }

            /** DATEDIF(start, end, 'D'): whole days from start to end; a blank date gives no value. */
            public Object call(Object... params) {
                if (params.length != 3 || !"D".equalsIgnoreCase(String.valueOf(params[2]))) {
                    throw new IllegalArgumentException("DATEDIF: only (start, end, 'D') is supported");
                }
                LocalDate start = day(params[0]);
                LocalDate end = day(params[1]);
                if (start == null || end == null) {
                    return null;
                }
                if (start.isAfter(end)) {
                    throw new IllegalArgumentException("DATEDIF: start after end");
                }
                return BigDecimal.valueOf(ChronoUnit.DAYS.between(start, end));
            }
        });
    }

    /** A date or a date text (yyyy-MM-dd, time ignored) as a day; blank gives null. */
    private static LocalDate day(Object v) {
        if (v instanceof Date) {
            return ((Date) v).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? null : LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
    }

    private FormulaEngine() {
    }

    public static void register(BOSUDFunction function) {
        FUNCTIONS.put(function.getName().toUpperCase(Locale.ROOT), function);
    }

    /** The variable names of the expression, dotted names joined again ("entry.field"). */
    public static String[] extractVariables(String expression) {
        List<String> vars = new ArrayList<>();
        for (List<String> parts : JEXL.createScript(expression).getVariables()) {
            String name = String.join(".", parts);
            if (!vars.contains(name)) {
                vars.add(name);
            }
        }
        return vars.toArray(new String[0]);
    }

    public static Object calc(String expression, Map<String, Object> vars, ExpressionContext context) {
        Matcher m = CALL.matcher(expression);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            if (!FUNCTIONS.containsKey(name.toUpperCase(Locale.ROOT))) {
                throw new IllegalArgumentException("unknown function: " + name);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(FN + ".call('" + name + "'" + (m.group(2) != null ? ")" : ", ")));
        }
        m.appendTail(sb);
        MapContext ctx = new MapContext();
        vars.forEach(ctx::set);
        ctx.set(FN, new Functions(context));
        return JEXL.createScript(sb.toString()).execute(ctx);
    }

    /** Calls the function registered under the name, bound to the context. */
    public static Object call(String name, ExpressionContext context, Object... args) {
        BOSUDFunction f = FUNCTIONS.get(name.toUpperCase(Locale.ROOT));
        if (f == null) {
            throw new IllegalArgumentException("unknown function: " + name);
        }
        return f.getInstance(context).call(args);
    }

    /** Dispatches the rewritten calls to the registered functions. */
    public static final class Functions {
        private final ExpressionContext context;

        Functions(ExpressionContext context) {
            this.context = context;
        }

        public Object call(String name, Object... args) {
            // a single null argument reaches a varargs method as a null array
            return FormulaEngine.call(name, context, args == null ? new Object[]{null} : args);
        }
    }

    /** Non-strict arithmetic in which a blank text operand is empty (null); all operands blank give null. */
    private static final class BlankArithmetic extends JexlArithmetic {
        BlankArithmetic() {
            super(false);
        }

        private static Object blank(Object v) {
            return v instanceof CharSequence && v.toString().trim().isEmpty() ? null : v;
        }

        private static Object apply(Object left, Object right, BinaryOperator<Object> op) {
            left = blank(left);
            right = blank(right);
            return left == null && right == null ? null : op.apply(left, right);
        }

        @Override
        public Object add(Object left, Object right) {
            return apply(left, right, super::add);
        }

        @Override
        public Object subtract(Object left, Object right) {
            return apply(left, right, super::subtract);
        }

        @Override
        public Object multiply(Object left, Object right) {
            return apply(left, right, super::multiply);
        }

        @Override
        public Object divide(Object left, Object right) {
            return apply(left, right, super::divide);
        }
    }
}
