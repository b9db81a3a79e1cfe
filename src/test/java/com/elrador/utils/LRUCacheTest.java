/*
 * Fills a two-entry LRUCache, reads one entry, then adds a third. The entry that was read must
 * survive, and the unread one must be evicted.
 */
package com.elrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LRUCacheTest {
    @Test
    public void dropsLeastRecentlyUsedEntryWhenFull() {
        LRUCache<String, Integer> cache = new LRUCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading "a" makes "b" the least recently used entry.
        assertEquals(Integer.valueOf(1), cache.get("a"));
        cache.put("c", 3);

        assertNull(cache.get("b"));
        assertEquals(Integer.valueOf(1), cache.get("a"));
        assertEquals(Integer.valueOf(3), cache.get("c"));
    }
}
