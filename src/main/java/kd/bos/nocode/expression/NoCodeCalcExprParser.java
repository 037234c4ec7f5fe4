/*
 * Evaluates a no-code formula with the formula engine. The static block registers the sum, count
 * and disp functions when the class initialises, so they are in place before any call to
 * getExpressionValue.
 */
package kd.bos.nocode.expression;

import java.util.Map;

import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.formula.FormulaEngine;
import kd.bos.nocode.func.CountFunc;
import kd.bos.nocode.func.DispFunc;
import kd.bos.nocode.func.SumFunc;

/**
 * 无代码公式求值：交给公式引擎，并注册无代码的聚合函数
 */
public final class NoCodeCalcExprParser {

    static {
        FormulaEngine.register(new SumFunc());
        FormulaEngine.register(new CountFunc());
        FormulaEngine.register(new DispFunc());
    }

    private NoCodeCalcExprParser() {
    }

    public static Object getExpressionValue(ExpressionParameter parameter, Map<String, Object> var) {
        // The same map serves both as the formula variables and inside the context.
        return FormulaEngine.calc(parameter.getExpression(), var, new NoCodeBOSExpressionContext(var));
    }
}
