/*
 * Host stand-in: a long integer field.
 */
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;

public class BigIntField extends DecimalField {

	public BigIntField() {
		setPrecision(19);
		setScale(0);
	}

	@Override
	public int getFieldDBType() { return Types.BIGINT; }
}
