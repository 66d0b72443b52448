/*
 * A soft reference whose get also returns null once its time-to-live passes, so a value disappears
 * through either collection or expiry.
 */
package com.xk72.cache;

import java.lang.ref.SoftReference;

public class ExpiringSoftReference<V> extends SoftReference<V> {

	private long expiresAt;

	public ExpiringSoftReference(V value, long ttl) {
		super(value);
		if (ttl == -1)
			this.expiresAt = Long.MAX_VALUE;
		else
			this.expiresAt = System.currentTimeMillis() + ttl;
	}

	@Override
	public V get() {
		V value = super.get();
		if (value != null && this.expiresAt > System.currentTimeMillis())
			return value;
		else
			return null;
	}
}
