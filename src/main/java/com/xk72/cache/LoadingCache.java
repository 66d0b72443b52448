/*
 * Extends the cache contract with a load operation taking a key.
 */
package com.xk72.cache;

public interface LoadingCache<K,V> extends Cache<K, V> {
	V load(K key);
}
