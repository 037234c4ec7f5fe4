/*
 * Host stand-in: configuration values are system properties; observers are told when setProperty changes one.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class ConfigurationUtil {
	private static final Map<String, List<BiConsumer<String, String>>> OBSERVERS = new ConcurrentHashMap<>();

	private ConfigurationUtil() {
	}

	public static void observeChange(String key, BiConsumer<String, String> observer) {
		OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
	}

	public static void setProperty(String key, String value) {
		System.setProperty(key, value);
		for (BiConsumer<String, String> o : OBSERVERS.getOrDefault(key, new CopyOnWriteArrayList<>())) {
			o.accept(key, value);
		}
	}
}
