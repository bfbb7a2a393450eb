/*
 * Callback that reports a cache status change for one named file.
 */
package com.selberix.sdco;

public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.CacheStatus status);
}
