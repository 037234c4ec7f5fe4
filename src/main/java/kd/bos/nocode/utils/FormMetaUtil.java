package kd.bos.nocode.utils;

import java.security.SecureRandom;

/**
 * Small helpers for no-code form metadata.
 */
public class FormMetaUtil {
    private static final char[] CHARS = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int ID_LENGTH = 12;
    private static final int MAX_NAME_LENGTH = 50;

    private FormMetaUtil() {
    }

    /**
     * A random id of lower-case letters and digits, usable in URLs, table and column names.
     */
    public static String genIdUrlFriendly() {
        char[] id = new char[ID_LENGTH];
        // The first char is a letter so the id is also a valid name on its own.
        id[0] = CHARS[10 + RANDOM.nextInt(CHARS.length - 10)];
        for (int i = 1; i < ID_LENGTH; i++) {
            id[i] = CHARS[RANDOM.nextInt(CHARS.length)];
        }
        return new String(id);
    }

    /**
     * Trims the name, drops control characters and cuts it to 50 characters; null gives "".
     */
    public static String getValidFormName(String name) {
        if (name == null) {
            return "";
        }
        String valid = name.replaceAll("\\p{Cntrl}", "").trim();
        return valid.length() > MAX_NAME_LENGTH ? valid.substring(0, MAX_NAME_LENGTH) : valid;
    }
}
