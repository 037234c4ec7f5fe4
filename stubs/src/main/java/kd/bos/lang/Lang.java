/*
 * Host stand-in: the languages the host knows; Lang.get() is the language of the current request.
 */
package kd.bos.lang;

import java.util.Locale;
import kd.bos.context.RequestContext;

public enum Lang {
	zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE), en_US(Locale.US);

	private final Locale locale;

	Lang(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	public static Lang from(String name) {
		for (Lang l : values()) {
			if (l.name().equalsIgnoreCase(name)) {
				return l;
			}
		}
		return zh_CN;
	}

	public static Lang get() {
		RequestContext ctx = RequestContext.get();
		return ctx == null ? zh_CN : ctx.getLang();
	}
}
