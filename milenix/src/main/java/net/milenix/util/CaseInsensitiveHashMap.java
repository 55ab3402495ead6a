/*
 * Wraps HashMap so that the overridden reads and writes pass their key through key(), which
 * lower-cases it. That way "IMG.JPG" and "img.jpg" reach one stored entry, and keySet returns keys
 * in lower case. Values are handled by HashMap itself; only the key is changed before each call is
 * delegated.
 */
package net.milenix.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A hash map with String keys that ignores letter case: keys are stored in lower case, so
 * "IMG.JPG" and "img.jpg" name the same entry.
 */
public class CaseInsensitiveHashMap<V> extends HashMap<String, V> {

	/**
	 * Locale.ROOT makes the lowering independent of the default locale, so the same text maps to
	 * the same key on every machine. A null key stays null, and a non-String key is matched
	 * through its toString.
	 */
	private static String key(Object key) {
		return key != null ? key.toString().toLowerCase(Locale.ROOT) : null;
	}

	@Override
	public V get(Object key) {
		return super.get(key(key));
	}

	@Override
	public V getOrDefault(Object key, V defaultValue) {
		return super.getOrDefault(key(key), defaultValue);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(key(key));
	}

	@Override
	public V put(String key, V value) {
		return super.put(key(key), value);
	}

	@Override
	public V putIfAbsent(String key, V value) {
		return super.putIfAbsent(key(key), value);
	}

	@Override
	public V remove(Object key) {
		return super.remove(key(key));
	}

	@Override
	public V merge(String key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
		return super.merge(key(key), value, remappingFunction);
	}

	@Override
	public V computeIfAbsent(String key, Function<? super String, ? extends V> mappingFunction) {
		// The mapping function receives the lower-cased key, not the caller's spelling.
		return super.computeIfAbsent(key(key), mappingFunction);
	}

	@Override
	public void putAll(Map<? extends String, ? extends V> m) {
		for (Map.Entry<? extends String, ? extends V> e : m.entrySet())
			put(e.getKey(), e.getValue());
	}

	@Override
	public V compute(String key, BiFunction<? super String, ? super V, ? extends V> remappingFunction) {
		return super.compute(key(key), remappingFunction);
	}

	@Override
	public V replace(String key, V value) {
		return super.replace(key(key), value);
	}

	@Override
	public boolean replace(String key, V oldValue, V newValue) {
		return super.replace(key(key), oldValue, newValue);
	}
}
