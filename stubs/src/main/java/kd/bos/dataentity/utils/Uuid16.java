/*
 * Host stand-in: a 16-character random identifier.
 */
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public final class Uuid16 {
	private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();
	private final String value;

	private Uuid16(String value) {
		this.value = value;
	}

	public static Uuid16 create() {
		StringBuilder sb = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			sb.append(CHARS[RANDOM.nextInt(CHARS.length)]);
		}
		return new Uuid16(sb.toString());
	}

	@Override
	public String toString() {
		return value;
	}
}
