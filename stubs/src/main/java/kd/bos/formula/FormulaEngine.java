/*
 * Host stand-in: the formula engine. Evaluation is handed to commons-jexl3; a variable such as
 * "entry.field" resolves as one whole name; functions (ABS and the registered user functions) are
 * found by name, ignoring case, and bound to the evaluation's ExpressionContext.
 */
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;

public final class FormulaEngine {
    private static final JexlEngine JEXL = new JexlBuilder().permissions(new JexlPermissions.ClassPermissions(Functions.class)).strict(false).silent(false).safe(true)
            .arithmetic(new org.apache.commons.jexl3.JexlArithmetic(false)).create();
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
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(FN + ".call('" + name + "'" + (m.group(2) != null ? ")" : ", ")));
            }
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
}
