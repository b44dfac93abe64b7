/*
 * A thread-safe map capped at a fixed size that evicts by recency of use.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that drops its least recently used entry once it holds more than its limit. */
final class BoundedCache<K, V> {
    private final Map<K, V> entries;

    BoundedCache(final int limit) {
        // The true third argument orders entries by access. With limit 2, putting a and b, reading
        // a, then putting c evicts b.
        entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > limit;
            }
        };
    }

    /**
     * Even get is synchronized, because a read reorders an access-ordered map.
     */
    synchronized V get(K key) {
        return entries.get(key);
    }

    synchronized void put(K key, V value) {
        entries.put(key, value);
    }
}
