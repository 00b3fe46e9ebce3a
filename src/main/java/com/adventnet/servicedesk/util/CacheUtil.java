/*
 * Thin static wrappers over CacheManager's cache repository. The id overloads fold the id into the
 * key, and the LRU and tableNames/readOnly read variants resolve to the same plain lookups.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import java.util.Collection;

/**
 * The application cache: each value is kept under its key with the tables it was read from, and is
 * dropped when one of those tables is written. A null value drops the key.
 */
public class CacheUtil {

    public static void addToCache(String key, Object value, Collection tableNames) {
        CacheManager.getCacheRepository().addToCache(key, value, tableNames);
    }

    /** A value kept per id under the key. */
    public static void addToCache(String key, Long id, Object value, Collection tableNames) {
        // The composite key is key + "_" + id; for example, "queue" with 5 gives "queue_5", and a
        // null id gives "queue_null".
        addToCache(key + "_" + id, value, tableNames);
    }

    /**
     * The primitive id is boxed so that it lands on the same "_" key as the Long form.
     */
    public static void addToCache(String key, long id, Object value, Collection tableNames) {
        addToCache(key, Long.valueOf(id), value, tableNames);
    }

    public static void addToLRUCache(String key, Long id, Object value, Collection tableNames) {
        addToCache(key, id, value, tableNames);
    }

    public static Object getFromCache(String key) {
        return CacheManager.getCacheRepository().getFromCache(key);
    }

    /**
     * This reads the same entry as getFromCache(key); the extra arguments do not change the
     * lookup.
     */
    public static Object getFromCache(String key, Collection tableNames, boolean readOnly) {
        return getFromCache(key);
    }

    public static Object getFromCache(String key, Long id, Collection tableNames, boolean readOnly) {
        return getFromCache(key + "_" + id);
    }

    /**
     * This reads the entry written by addToLRUCache or addToCache with the same key and id.
     */
    public static Object getFromLRUCache(String key, Long id) {
        return getFromCache(key + "_" + id);
    }
}
