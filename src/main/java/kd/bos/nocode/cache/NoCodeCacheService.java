package kd.bos.nocode.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The no-code cache of strings by key (list configs, share verify tokens ...), kept in this JVM.
 */
public class NoCodeCacheService {
    private static final NoCodeCacheService INSTANCE = new NoCodeCacheService();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static NoCodeCacheService getInstance() {
        return INSTANCE;
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
