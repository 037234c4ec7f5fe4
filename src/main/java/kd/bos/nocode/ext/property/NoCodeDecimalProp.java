package kd.bos.nocode.ext.property;

import kd.bos.entity.property.DecimalProp;

/**
 * The property of a no-code decimal field: a decimal for the aggregate functions, a no-code property for
 * the formula rules.
 */
public class NoCodeDecimalProp extends DecimalProp implements NoCodeProp {
}
