package com.xk72.cache;

import java.util.Set;

/**
 * Key-value cache; implementations differ in eviction and expiry.
 */
public interface Cache<K,V> {

	/**
	 * Return an object from the cache.
	 */
	V get(Object key);

	/**
	 * Remove an object from the cache.
	 */
	V remove(Object key);

	/**
	 * Store an object in the cache.
	 */
	void put(K key, V value);
	
	/**
	 * Return true if the object is in the cache.
	 */
	boolean containsKey(Object key);

	/**
	 * Return the number of items in the cache.
	 */
	int size();

	/**
	 * Clear the cache.
	 */
	void clear();
	
	/**
	 * Return all keys.
	 */
	Set<K> keys();
}
