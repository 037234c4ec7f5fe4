/*
 * Host stand-in: computes a field default: "now" and "today" give the current time and day, a date text
 * ("yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss") its date, any other text itself.
 */
package kd.bos.entity.datamodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import kd.bos.entity.property.FieldDefValue;

public class DefaultValueCalculator {
	public Object getValue2(Object model, Object entityType, Object rowData, FieldDefValue defValue) {
		String v = defValue == null || defValue.getValue() == null ? null : defValue.getValue().trim();
		if (v == null || v.isEmpty()) {
			return null;
		}
		if ("now".equalsIgnoreCase(v)) {
			return new Date();
		}
		if ("today".equalsIgnoreCase(v)) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTime();
		}
		for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(pattern);
				f.setLenient(false);
				return f.parse(v);
			} catch (ParseException e) {
				// next pattern
			}
		}
		return v;
	}
}
