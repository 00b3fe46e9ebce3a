/*
 * Wraps a snapshot of a map so that it can be read but not changed.
 */
package com.calvodex.servicedesk.common;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that can only be read, in the order it was made.
 */
public class ReadOnlyMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> map;

    public ReadOnlyMap(Map<K, V> map) {
        // Copying into a LinkedHashMap keeps the source's iteration order and cuts the link to it,
        // so later changes to the source do not show. The unmodifiable wrapper makes removals
        // through the views throw UnsupportedOperationException, and AbstractMap's put throws as
        // well.
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }
}
