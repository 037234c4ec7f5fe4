package kd.bos.nocode.restapi.common.util;

/**
 * An immutable pair of a key and a value.
 */
public class Pair<K, V> {
	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public static <K, V> Pair<K, V> of(K key, V value) {
		return new Pair<>(key, value);
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
