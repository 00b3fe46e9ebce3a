package com.calvodex.servicedesk.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that can only be read, in the order it was made.
 */
public class ReadOnlyMap<K, V> {

    private final Map<K, V> map;

    public ReadOnlyMap(Map<K, V> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public V get(Object key) {
        return map.get(key);
    }
}
