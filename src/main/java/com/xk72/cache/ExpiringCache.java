package com.xk72.cache;

/**
 * A cache that supports time-based expiry.
 */
public interface ExpiringCache<K,V> extends Cache<K,V> {

	/**
	 * Return the default time-to-live of items in this cache.
	 */
	public long getDefaultTtl();

	/**
	 * Store an object in the cache.
	 */
	void put(K key, V value, long ttl);
}
