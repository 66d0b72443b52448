/*
 * Holds each value through a soft reference in a concurrent map, so the garbage collector can
 * reclaim values under memory pressure. An entry whose value was cleared is removed when it is
 * next read.
 */
package com.xk72.cache;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache that holds its values through soft references.
 */
public class SoftCache<K,V> implements Cache<K,V> {

	private Map<K,SoftReference<V>> map;

	public SoftCache() {
		this.map = new ConcurrentHashMap<K,SoftReference<V>>();
	}

	@Override
	public void put(K key, V value) {
		this.map.put(key, new SoftReference<V>(value));
	}

	@Override
	public boolean containsKey(Object key) {
		// Uses get, so a key whose value was collected reports false and is purged.
		return get(key) != null;
	}

	@Override
	public V get(Object key) {
		SoftReference<V> ref = this.map.get(key);
		if (ref != null) {
			V value = ref.get();
			if (value != null)
				return value;
			else {
				this.map.remove(key);
				return null;
			}
		}
		return null;
	}

	@Override
	public V remove(Object key) {
		// Can return null for a present key if its value was already collected.
		SoftReference<V> ref = this.map.remove(key);
		if (ref != null)
			return ref.get();
		else
			return null;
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
		return map.keySet();
	}
}
