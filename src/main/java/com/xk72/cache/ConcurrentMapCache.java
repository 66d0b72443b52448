/*
 * Implements the cache contract directly on a ConcurrentHashMap, with no expiry or size limit.
 */
package com.xk72.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentMapCache<K,V> implements Cache<K,V> {

	private Map<K,V> map;

	public ConcurrentMapCache() {
		this.map = new ConcurrentHashMap<K,V>();
	}

	@Override
	public void put(K key, V value) {
		this.map.put(key, value);
	}

	@Override
	public boolean containsKey(Object key) {
		return this.map.containsKey(key);
	}

	@Override
	public V get(Object key) {
		return this.map.get(key);
	}

	@Override
	public V remove(Object key) {
		return this.map.remove(key);
	}

	@Override
	public int size() {
		return this.map.size();
	}

	@Override
	public void clear() {
		this.map.clear();
	}

	@Override
	public Set<K> keys() {
		// This is the map's live key view, so removing a key through it removes the entry from the
		// cache.
		return map.keySet();
	}
}
