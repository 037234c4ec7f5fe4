/*
 * Hands the variable map of a formula to the formula engine as its context; the map is held by
 * reference, not copied.
 */
package kd.bos.nocode.expression;

import java.util.Map;

import kd.bos.entity.formula.ExpressionContext;

/**
 * 无代码公式的上下文：公式变量及其取值
 */
public class NoCodeBOSExpressionContext implements ExpressionContext {

    private final Map<String, Object> varValMap;

    public NoCodeBOSExpressionContext(Map<String, Object> varValMap) {
        this.varValMap = varValMap;
    }

    public Map<String, Object> getVarValMap() {
        return varValMap;
    }
}
