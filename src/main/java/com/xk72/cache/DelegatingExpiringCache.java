/*
 * Adds per-entry expiry to any cache by wrapping each value in a TimedValue before storing it in
 * the delegate. Reads unwrap the value and drop entries that have expired. Puts and gets also call
 * maybeRun, which sweeps out expired entries that are never read again.
 */
package com.xk72.cache;

import java.util.Set;

public class DelegatingExpiringCache<K,V> implements ExpiringCache<K,V> {

	private Cache<K, TimedValue<V>> delegate;
	private long defaultTtl;
	private CacheMaintenance<K, V> maintenance;
	
	public DelegatingExpiringCache(Cache<K, TimedValue<V>> delegate) {
		// A default TTL of -1 makes entries stored with put(key, value) never expire.
		this(-1L, delegate);
	}
	
	public DelegatingExpiringCache(long defaultTtl, Cache<K, TimedValue<V>> delegate) {
		this.defaultTtl = defaultTtl;
		this.delegate = delegate;
		this.maintenance = new CacheMaintenance<K, V>(this);
	}
	
	@Override
	public void put(K key, V value, long ttl) {
		TimedValue<V> values = new TimedValue<V>(value, ttl);
		this.delegate.put(key, values);
		maintenance.maybeRun();
	}

	@Override
	public long getDefaultTtl() {
		return this.defaultTtl;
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
		return this.delegate.size();
	}

	@Override
	public V get(Object key) {
		maintenance.maybeRun();
		TimedValue<V> values = this.delegate.get(key);
		if (values != null) {
			V t = values.get();
			if (t != null)
				return t;
			else {
				// Removing the expired entry on read stops it from counting toward size.
				remove(key);
				return null;
			}
		}
		return null;
	}

	@Override
	public void clear() {
		this.delegate.clear();
	}

	@Override
	public V remove(Object key) {
		TimedValue<V> values = this.delegate.remove(key);
		if (values != null)
			return values.get();
		else
			return null;
	}

	@Override
	public Set<K> keys() {
		return this.delegate.keys();
	}
}
