/*
 * Declares the calls a client reaches through AudioCacheService. Most share their names with
 * AudioCacheMap's getters and setters; the rest start, queue, cancel or delete downloads and open
 * or merge a cache file by name.
 */
package com.selberix.sdco;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client. Keys are track URIs.
 */
public interface CacheControl {
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean queueDownload(String key);

    void cancelDownload(String key);

    String getCacheDirectory();

    void mergeCache(String filename);

    CacheItem getItem(String key);

    boolean contains(String key);

    boolean isDownloaded(String key);

    String getPath(String key);

    String getFileName(String key);

    boolean deleteDownload(String key);

    void setProgress(String key, int progress);

    void setDownloaded(String key, boolean downloaded);

    void setStatus(String key, CacheItem.CacheStatus cacheStatus);

    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus cacheStatus);

    void openCache(String filename);
}
