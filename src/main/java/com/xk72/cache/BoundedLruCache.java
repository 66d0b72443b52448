/*
 * Keeps a fixed number of entries in a concurrent map and evicts the least recently used key once
 * the map grows past capacity. Map reads and writes take no lock. A deque of keys, guarded by one
 * lock, records recency with the newest key at the front. Each put and each successful get moves
 * its key to the front, so the back of the deque is the next key to evict.
 */
package com.xk72.cache;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A simple LRU cache. Size is best effort, items may temporarily exceed
 * the limit in order to access without locking.
 */
public class BoundedLruCache<K,V> implements LoadingCache<K,V> {

	private final ReentrantLock lock = new ReentrantLock();
	private final Map<K,V> map = new ConcurrentHashMap<K,V>();
	private final Deque<K> order = new LinkedList<K>();
	private final int capacity;
	
	public BoundedLruCache(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public void put(K key, V value) {
		// Map.put returns the previous value, so a non-null result means the key is already in the
		// deque and only needs moving; a new key is pushed onto the front.
		if (this.map.put(key, value) != null) {
			touch(key);
		}
		else {
			touchNew(key);
		}
		// Only one key is evicted per put; with capacity 2, a third new key removes the oldest of
		// the three and size returns to 2.
		if (this.map.size() > this.capacity) {
			this.map.remove(evictOldest());
		}
	}

	@Override
	public boolean containsKey(Object key) {
		return this.map.containsKey(key);
	}

	@Override
	public V get(Object key) {
		V value = this.map.get(key);
		if (value != null) {
			touch((K)key);
		}
		return value;
	}

	private void touchNew(K key) {
		this.lock.lock();
		try {
			this.order.addFirst(key);
		}
		finally {
			this.lock.unlock();
		}
	}

	private K evictOldest() {
		this.lock.lock();
		try {
			return this.order.removeLast();
		}
		finally {
			this.lock.unlock();
		}
	}

	private void touch(K key) {
		this.lock.lock();
		try {
			this.order.removeFirstOccurrence(key);
			this.order.addFirst(key);
		}
		finally {
			this.lock.unlock();
		}
	}

	private void removeKey(K key) {
		this.lock.lock();
		try {
			order.removeFirstOccurrence(key);
		}
		finally {
			this.lock.unlock();
		}
	}

	@Override
	public V load(K key) {
		return this.map.get(key);
	}

	@Override
	public V remove(Object key) {
		removeKey((K)key);
		return this.map.remove(key);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		this.lock.lock();
		try {
			this.map.clear();
			this.order.clear();
		}
		finally {
			this.lock.unlock();
		}
	}

	@Override
	public String toString() {
		return this.map.toString();
	}

	@Override
	public Set<K> keys() {
		return this.map.keySet();
	}
}
