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

    void mergeCache(String path);

    CacheItem getItem(String key);

    boolean contains(String key);

    boolean isDownloaded(String key);

    String getPath(String key);

    String getFileName(String key);

    boolean deleteDownload(String key);

    void setProgress(String path, int progress);

    void setDownloaded(String path, boolean ready);

    void setStatus(String path, CacheItem.CacheStatus cacheStatus);

    void setProgressAndStatus(String path, int progress, CacheItem.CacheStatus cacheStatus);

    void openCache(String path);
}
