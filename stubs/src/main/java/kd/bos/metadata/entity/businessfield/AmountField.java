/*
 * Host stand-in: an amount field; its precision type resolves to the field's own precision and scale.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {

	public int getPrecisionByPrecisionType() { return getPrecision(); }
	public int getScaleByPrecisionType() { return getScale(); }
}
