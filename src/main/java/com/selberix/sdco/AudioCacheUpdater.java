/*
 * Marks one key as downloaded in a named cache and saves it on the IntentService worker thread, as
 * a foreground service with notification id 2. It prefers the map registered with
 * AudioCacheService, so an open cache stays in step with the file; otherwise it builds a map from
 * the file, or an empty one, which is written but never registered. The result intent starts as
 * ERROR and becomes SAVED only after the write succeeds.
 */
package com.selberix.sdco;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME, in its
 * registered map or else in the file (a new map if there is none), then saves the file. Broadcasts
 * SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selberix.sdco.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selberix.sdco.extra.KEY");
        String path = intent.getStringExtra("com.selberix.sdco.extra.PATH");
        Intent resultIntent = new Intent("com.selberix.sdco.AudioCacheUpdater.broadcast.ERROR");
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getAudioCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                if (file.exists()) {
                    map.read(file);
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // Status comes last, so a statusListener on a registered map sees the path and the
            // downloaded flag already set.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(file);
            // Reached only when read and write threw nothing; the AUTOPLAY extras travel only with
            // SAVED, KEY with both results.
            resultIntent.setAction("com.selberix.sdco.AudioCacheUpdater.broadcast.SAVED");
            resultIntent.putExtra("com.selberix.sdco.extra.PATH", path);
            resultIntent.putExtra("com.selberix.sdco.extra.AUTOPLAY", intent.getBooleanExtra("com.selberix.sdco.extra.AUTOPLAY", false));
            resultIntent.putExtra("com.selberix.sdco.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.selberix.sdco.extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException e) {
            // reported as ERROR
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.selberix.sdco.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
