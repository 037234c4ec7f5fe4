package kd.bos.nocode.gpt;

import java.util.UUID;

/**
 * Short random ids for generated fields and forms: ten characters from the 62 letters and digits, drawn from a
 * random UUID.
 */
public final class Uuid10 {
	private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

	private Uuid10() {
	}

	public static String generateShortUuid() {
		String hex = UUID.randomUUID().toString().replace("-", "");
		StringBuilder sb = new StringBuilder(10);
		for (int i = 0; i < 10; i++) {
			int part = Integer.parseInt(hex.substring(i * 3, i * 3 + 3), 16);
			sb.append(CHARS[part % CHARS.length]);
		}
		return sb.toString();
	}
}
