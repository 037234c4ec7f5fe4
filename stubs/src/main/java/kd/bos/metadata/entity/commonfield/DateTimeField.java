/*
 * Host stand-in: a date-time field; its default value is a date text or an expression the calculator understands.
 */
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;
import java.util.Date;
import kd.bos.entity.property.FieldDefValue;

public class DateTimeField extends Field<DateTimeField> {
	private String defValue;
	private Date designMinDate;
	private Date designMaxDate;

	public String getDefValue() { return defValue; }
	public void setDefValue(String defValue) { this.defValue = defValue; }
	public Date getDesignMinDate() { return designMinDate; }
	public void setDesignMinDate(Date designMinDate) { this.designMinDate = designMinDate; }
	public Date getDesignMaxDate() { return designMaxDate; }
	public void setDesignMaxDate(Date designMaxDate) { this.designMaxDate = designMaxDate; }

	@Override
	public int getFieldDBType() { return Types.TIMESTAMP; }

	public FieldDefValue buildDesignDefValue() {
		return defValue == null || defValue.trim().isEmpty() ? null : new FieldDefValue(defValue);
	}
}
