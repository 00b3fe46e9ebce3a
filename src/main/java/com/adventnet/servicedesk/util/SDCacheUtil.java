/*
 * Delegates to CacheUtil with unchanged keys, so values stored here and values stored there share
 * one cache.
 */
package com.adventnet.servicedesk.util;

import java.util.Collection;

/**
 * The service-desk cache of DataObjects and lists, kept with the tables they were read from.
 */
public class SDCacheUtil {

    public static void addToCache(String key, Object value, Collection tableNames) {
        CacheUtil.addToCache(key, value, tableNames);
    }

    public static Object getFromCache(String key) {
        return CacheUtil.getFromCache(key);
    }

    /**
     * Runs the same lookup as getFromCache(key).
     */
    public static Object getFromCache(String key, Collection tableNames, boolean readOnly) {
        return CacheUtil.getFromCache(key);
    }
}
