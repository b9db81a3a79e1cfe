package com.elrador.droid.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * A map whose values the collector may reclaim when memory runs low, except the hardCacheSize most
 * recently used ones, which are also held strongly. Not synchronized; SoftDrawableCache locks.
 */
public class SoftHashMap {
    private final HashMap<Object, SoftReference<Object>> map = new HashMap<Object, SoftReference<Object>>();
    private final LinkedList<Object> hardCache = new LinkedList<Object>();
    private final int hardCacheSize;

    public SoftHashMap(int hardCacheSize) {
        this.hardCacheSize = hardCacheSize;
    }

    public Object get(Object key) {
        SoftReference<Object> ref = map.get(key);
        if (ref == null)
            return null;
        Object value = ref.get();
        if (value == null) {
            map.remove(key);
        } else {
            hold(value);
        }
        return value;
    }

    public Object put(Object key, Object value) {
        hold(value);
        SoftReference<Object> old = map.put(key, new SoftReference<Object>(value));
        return old == null ? null : old.get();
    }

    private void hold(Object value) {
        hardCache.remove(value);
        hardCache.addFirst(value);
        while (hardCache.size() > hardCacheSize)
            hardCache.removeLast();
    }
}
