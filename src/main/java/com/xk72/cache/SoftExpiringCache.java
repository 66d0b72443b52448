/*
 * Combines soft references with time-based expiry. Each value sits in an ExpiringSoftReference,
 * which yields null once the collector reclaims the value or its TTL passes. Reads remove such
 * dead entries. Puts and gets call maybeRun, which periodically sweeps out dead entries that are
 * never read.
 */
package com.xk72.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Expiring cache that holds its values through soft references.
 */
public class SoftExpiringCache<K,V> implements ExpiringCache<K,V> {

	private Map<K,ExpiringSoftReference<V>> map;
	/**
	 * -1 means entries put without a TTL never expire by time, though their values can still be
	 * collected.
	 */
	private long defaultTtl = -1;
	private CacheMaintenance<K, V> maintenance;
	
	public SoftExpiringCache() {
		this.map = new ConcurrentHashMap<K,ExpiringSoftReference<V>>();
		this.maintenance = new CacheMaintenance<K, V>(this);
	}

	public SoftExpiringCache(long ttl) {
		this.defaultTtl = ttl;
		this.map = new ConcurrentHashMap<K,ExpiringSoftReference<V>>();
		this.maintenance = new CacheMaintenance<K, V>(this);
	}

	@Override
	public void put(K key, V value) {
		put(key, value, this.defaultTtl);
		maintenance.maybeRun();
	}

	@Override
	public boolean containsKey(Object key) {
		return get(key) != null;
	}

	@Override
	public int size() {
		// Counts dead entries not yet removed by a read or a sweep, so it can exceed the number of
		// live values.
		return this.map.size();
	}

	@Override
	public V get(Object key) {
		maintenance.maybeRun();
		ExpiringSoftReference<V> ref = this.map.get(key);
		if (ref != null) {
			V value = ref.get();
			if (value != null)
				return value;
			else {
				remove(key);
				return null;
			}
		}
		return null;
	}

	@Override
	public void put(K key, V value, long ttl) {
		ExpiringSoftReference<V> values = new ExpiringSoftReference<V>(value, ttl);
		this.map.put(key, values);
		maintenance.maybeRun();
	}

	@Override
	public void clear() {
		this.map.clear();
	}

	@Override
	public V remove(Object key) {
		ExpiringSoftReference<V> values = this.map.remove(key);
		if (values != null)
			return values.get();
		else
			return null;
	}

	@Override
	public long getDefaultTtl() {
		return this.defaultTtl;
	}

	@Override
	public Set<K> keys() {
		return map.keySet();
	}
}
