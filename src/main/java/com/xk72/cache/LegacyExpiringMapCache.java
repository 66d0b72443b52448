/*
 * Adds no members to ExpiringMapCache and is marked deprecated.
 */
package com.xk72.cache;

@Deprecated
public class LegacyExpiringMapCache<K,V> extends ExpiringMapCache<K, V> {}
