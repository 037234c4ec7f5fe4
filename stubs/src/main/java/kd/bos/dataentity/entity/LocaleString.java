/*
 * Host stand-in: a text in several languages, keyed by locale id; the current language's text is its value.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;
import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	public LocaleString(String localeId, String value) {
		put(localeId, value);
	}

	/** The given text's value in localeId (or its current value) under localeId. */
	public LocaleString(String localeId, LocaleString value) {
		put(localeId, value == null ? null : value.get(localeId) != null ? value.get(localeId) : value.getLocaleValue());
	}

	public static LocaleString fromMap(Map<String, String> map) {
		LocaleString s = new LocaleString();
		if (map != null) {
			s.putAll(map);
		}
		return s;
	}

	public String getLocaleValue() {
		String value = get(Lang.get().name());
		if (value == null) {
			value = get(Lang.zh_CN.name());
		}
		if (value == null && !isEmpty()) {
			value = values().iterator().next();
		}
		return value;
	}

	public void setLocaleValue(String value) {
		put(Lang.get().name(), value);
	}

	@Override
	public String toString() {
		String value = getLocaleValue();
		return value == null ? "" : value;
	}
}
