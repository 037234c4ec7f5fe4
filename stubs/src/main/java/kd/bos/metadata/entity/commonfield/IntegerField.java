/*
 * Host stand-in: an integer field.
 */
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;

public class IntegerField extends DecimalField {

	public IntegerField() {
		setPrecision(10);
		setScale(0);
	}

	@Override
	public int getFieldDBType() { return Types.INTEGER; }
}
