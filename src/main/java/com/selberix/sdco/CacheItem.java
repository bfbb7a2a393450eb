/*
 * Holds one entry's path, status, progress and downloaded flag; AudioCacheMap sets these fields
 * directly and writes them to JSON.
 */
package com.selberix.sdco;

/**
 * One cache entry. A missing entry reads as empty(): no path, READY, not downloaded.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    CacheStatus status = CacheStatus.READY;
    int progress;
    boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }
}
