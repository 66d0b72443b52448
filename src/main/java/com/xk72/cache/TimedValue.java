/*
 * Pairs a value with an absolute expiry time; get returns null once that time passes, and a TTL of
 * -1 never expires.
 */
package com.xk72.cache;

public class TimedValue<V> {

	private long expiresAt;
	private V value;

	public TimedValue(V value, long ttl) {
		this.value = value;
		if (ttl == -1)
			this.expiresAt = Long.MAX_VALUE;
		else
			this.expiresAt = System.currentTimeMillis() + ttl;
	}

	public V get() {
		if (this.expiresAt > System.currentTimeMillis())
			return this.value;
		else
			return null;
	}
}
