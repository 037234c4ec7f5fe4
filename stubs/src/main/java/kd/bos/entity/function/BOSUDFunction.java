/*
 * Host stand-in: a user-defined formula function, found by name; getInstance binds it to the context
 * of one evaluation.
 */
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

public interface BOSUDFunction {
    String getName();

    BOSUDFunction getInstance(ExpressionContext context);

    Object call(Object... params);
}
