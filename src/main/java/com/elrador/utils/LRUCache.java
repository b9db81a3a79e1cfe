package com.elrador.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe map of at most maxSize entries; putting one more drops the least recently used
 * (got or put) entry.
 */
public class LRUCache<K, V> {
    private final LinkedHashMap<K, V> map;

    public LRUCache(final int maxSize) {
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    /** Removes the entry; returns its value or null. */
    public synchronized V invalidate(K key) {
        return map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
