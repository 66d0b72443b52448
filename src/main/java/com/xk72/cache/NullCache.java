/*
 * Implements the cache contract while storing nothing: puts are discarded, every lookup misses,
 * size is zero and keys is empty.
 */
package com.xk72.cache;

import java.util.Collections;
import java.util.Set;

public class NullCache<K,V> implements Cache<K,V> {

	@Override
	public void put(K key, V value) {
	}

	@Override
	public boolean containsKey(Object key) {
		return false;
	}

	@Override
	public V get(Object key) {
		return null;
	}

	@Override
	public V remove(Object key) {
		return null;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public void clear() {
	}

	@Override
	public Set<K> keys() {
		return Collections.emptySet();
	}
}
