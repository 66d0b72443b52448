/*
 * Stores each value in a concurrent map wrapped in a TimedValue, so every entry carries its own
 * expiry time. Expired entries are removed when they are read. Puts and gets call maybeRun, which
 * periodically sweeps out expired entries that are never read again.
 */
package com.xk72.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExpiringMapCache<K,V> implements ExpiringCache<K,V> {

	private Map<K, TimedValue<V>> map;
	/**
	 * -1 means no expiry, which TimedValue turns into Long.MAX_VALUE.
	 */
	private long defaultTtl = -1;
	private CacheMaintenance<K, V> maintenance;
	
	public ExpiringMapCache() {
		this.map = new ConcurrentHashMap<K, TimedValue<V>>();
		this.maintenance = new CacheMaintenance<K, V>(this);
	}

	public ExpiringMapCache(long ttl) {
		this.defaultTtl = ttl;
		this.map = new ConcurrentHashMap<K, TimedValue<V>>();
		this.maintenance = new CacheMaintenance<K, V>(this);
	}

	@Override
	public void put(K key, V value) {
		put(key, value, this.defaultTtl);
		this.maintenance.maybeRun();
	}

	@Override
	public boolean containsKey(Object key) {
		// Going through get means an expired entry reports false and is removed as a side effect.
		return get(key) != null;
	}

	@Override
	public int size() {
		return this.map.size();
	}

	@Override
	public V get(Object key) {
		this.maintenance.maybeRun();
		TimedValue<V> values = this.map.get(key);
		if (values != null) {
			V t = values.get();
			if (t != null)
				return t;
			else {
				remove(key);
				return null;
			}
		}
		return null;
	}

	@Override
	public void put(K key, V value, long ttl) {
		TimedValue<V> values = new TimedValue<V>(value, ttl);
		this.map.put(key, values);
		this.maintenance.maybeRun();
	}

	@Override
	public void clear() {
		this.map.clear();
	}

	@Override
	public V remove(Object key) {
		TimedValue<V> values = this.map.remove(key);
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
