/*
 * Host stand-in shell, area "func": plays the host's formula engine with the project's functions.
 *   calc <expression> [vars json]   evaluates a formula as a no-code rule does (NoCodeCalcExprParser)
 *   call <NAME> [args...]           calls a registered function outside a no-code context; "null" is null
 * The answer is printed as JSON (text quoted); a function's error as "error: <message>".
 */
package kd.bos.standin.shell;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.nocode.expression.NoCodeCalcExprParser;

public final class FuncShell {
    private FuncShell() {
    }

    @SuppressWarnings("unchecked")
    public static Object run(String command, String[] args) throws Exception {
        switch (command) {
            case "calc": {
                Map<String, Object> vars = args.length > 1 ? (Map<String, Object>) (Map<?, ?>) RuleShell.json(args[1]) : new HashMap<>();
                return JSON.toJSONString(NoCodeCalcExprParser.getExpressionValue(new ExpressionParameter(args[0]), vars));
            }
            case "call": {
                Class.forName(NoCodeCalcExprParser.class.getName());
                Object[] params = Arrays.stream(args, 1, args.length).map(a -> "null".equals(a) ? null : a).toArray();
                try {
                    return JSON.toJSONString(FormulaEngine.call(args[0], new ExpressionContext() {
                    }, params));
                } catch (KDBizException e) {
                    return "error: " + e.getMessage();
                }
            }
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
    }
}
