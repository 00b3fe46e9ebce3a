// Stand-in for the vendor persistence framework's cache: values by key, dropped when a table they were read from is written.
package com.adventnet.persistence.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepository {
    private static final class Entry {
        final Object value;
        final Set<String> tables = new HashSet<>();

        Entry(Object value, Collection<?> tableNames) {
            this.value = value;
            if (tableNames != null) {
                for (Object name : tableNames) {
                    tables.add(String.valueOf(name).toUpperCase());
                }
            }
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public void addToCache(String key, Object value, Collection<?> tableNames) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, new Entry(value, tableNames));
        }
    }

    public Object getFromCache(String key) {
        Entry entry = entries.get(key);
        return entry == null ? null : entry.value;
    }

    /** The cached value; the table names and the flag the code passes with the key do not change the lookup. */
    public Object getFromCache(String key, Collection<?> tableNames, boolean readOnly) {
        return getFromCache(key);
    }

    /** Drops every entry read from one of the given tables. */
    public void removeCachedData(Collection<String> tableNames) {
        for (String tableName : tableNames) {
            tableModified(tableName);
        }
    }

    /** Drops every entry read from the given table. */
    public void tableModified(String tableName) {
        String name = tableName.toUpperCase();
        entries.values().removeIf(entry -> entry.tables.contains(name));
    }
}
