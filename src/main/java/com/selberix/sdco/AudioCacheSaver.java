/*
 * Saves the map registered for a file name on the IntentService worker thread and reports SAVED or
 * ERROR by local broadcast. onStartCommand puts the service in the foreground through goForeground
 * before the request is queued, and AudioCacheUpdater reuses goForeground with its own id. A name
 * with no registered map gives ERROR and writes nothing.
 */
package com.selberix.sdco;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes AudioCacheService.getAudioCacheMap(FILENAME) to that file in the app's files folder and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService call this on every start. Creates the
     * "audio_cache" channel if it is missing.
     */
    static void goForeground(Service service, int id) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        // getNotificationChannel exists only from Android O, so the SDK check comes first and
        // short-circuits; below O no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("audio_cache") == null) {
            notificationManager.createNotificationChannel(new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 1 keeps this service's notification apart from AudioCacheUpdater's id 2.
        goForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selberix.sdco.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getAudioCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // Replaces the whole file in the app's files folder with the map's current
                // entries, least recently used first.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        Intent resultIntent = new Intent("com.selberix.sdco.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.selberix.sdco.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
