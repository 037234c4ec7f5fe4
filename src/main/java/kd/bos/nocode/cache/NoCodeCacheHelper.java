package kd.bos.nocode.cache;

/**
 * Builds the keys under which no-code data is cached.
 */
public class NoCodeCacheHelper {
    private NoCodeCacheHelper() {
    }

    /**
     * For example type "list/schema" and id "abc" give "nocode:list/schema:abc".
     */
    public static String getCacheKey(String type, String id) {
        return String.format("nocode:%s:%s", type, id);
    }
}
