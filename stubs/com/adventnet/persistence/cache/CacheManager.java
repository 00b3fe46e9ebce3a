// Stand-in for the vendor persistence framework's CacheManager: one repository for the process.
package com.adventnet.persistence.cache;

public class CacheManager {
    private static final CacheRepository REPOSITORY = new CacheRepository();

    public static CacheRepository getCacheRepository() {
        return REPOSITORY;
    }
}
