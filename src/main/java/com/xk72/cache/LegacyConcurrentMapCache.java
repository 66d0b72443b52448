/*
 * Adds no members to ConcurrentMapCache and is marked deprecated.
 */
package com.xk72.cache;

@Deprecated
public class LegacyConcurrentMapCache<K,V> extends ConcurrentMapCache<K, V> {}
