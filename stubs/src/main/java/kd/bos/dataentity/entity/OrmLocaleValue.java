/*
 * Host stand-in: a multi-language value as the ORM stores it, keyed by locale id.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public String getLocaleValue() {
		return LocaleString.fromMap(this).getLocaleValue();
	}

	@Override
	public String toString() {
		String value = getLocaleValue();
		return value == null ? "" : value;
	}
}
