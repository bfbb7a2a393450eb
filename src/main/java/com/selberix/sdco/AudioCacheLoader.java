/*
 * Each request is handled on the IntentService worker thread and ends in one local broadcast,
 * whose action is a fixed prefix plus the result word. A map is registered with AudioCacheService
 * only after the whole file has been read and parsed, so FILE_NOT_FOUND and ERROR leave the
 * registry as it was. A missing MERGE_AND_DELETE extra is sent back as false.
 */
package com.selberix.sdco;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, one request at a time, registers
 * the map under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selberix.sdco.extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // No DeleteCallback is given, so if the file holds more entries than
                // getCacheSize(), reading evicts the earliest ones and deletes their downloaded
                // files without notice.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                map.read(file);
                AudioCacheService.putAudioCacheMap(filename, map);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.selberix.sdco.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.selberix.sdco.extra.FILENAME", filename);
        resultIntent.putExtra("com.selberix.sdco.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.selberix.sdco.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
