/*
 * Host stand-in: the formula a value rule evaluates.
 */
package kd.bos.entity.formula;

public class ExpressionParameter {
    private final String expression;

    public ExpressionParameter(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
