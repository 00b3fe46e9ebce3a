/*
 * A bounded map that evicts the least recently accessed entry once its size passes maxEntries.
 */
package com.calvodex.sdpod.v3api.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most a given number of entries; adding one more drops the least recently used.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private final int maxEntries;

    public LRUCache(int maxEntries) {
        // The true flag sets access order, so a get counts as use; with maxEntries 2, putting a
        // third key drops the key touched longest ago.
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
