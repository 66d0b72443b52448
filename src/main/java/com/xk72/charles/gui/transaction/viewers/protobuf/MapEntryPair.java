package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * The key and value of one entry of a map field.
 */
public class MapEntryPair<K, V> {
	private final K key;
	private final V value;

	/**
	 * Key and value are kept exactly as passed in.
	 */
	public MapEntryPair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
