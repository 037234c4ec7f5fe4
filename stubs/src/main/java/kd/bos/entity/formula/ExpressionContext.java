/*
 * Host stand-in: the context a formula is evaluated in; the formula engine hands it to each function.
 */
package kd.bos.entity.formula;

public interface ExpressionContext {
}
