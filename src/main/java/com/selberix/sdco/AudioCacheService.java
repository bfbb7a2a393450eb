/*
 * Keeps one current AudioCacheMap of audio entries keyed by source URI and tied to a cache
 * filename. Loading, saving, merging and downloading are done by starting helper services with
 * intents, and their replies arrive through four local broadcast receivers registered in onCreate.
 * The static audioCacheMaps hands cache objects across by name. Fields such as savingFilename,
 * loadingFilename and queuedFilename track requests in flight. activeDownloads and
 * pendingDownloads keep the service in the foreground until every counted download has reported
 * back, and the cache is then saved if it changed. Results go out as AudioCache local broadcasts
 * and, for status changes, to an optional StatusListener.
 */
package com.selberix.sdco;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheControl query and setter methods act on currentCache and fall back to empty strings,
 * false, CacheItem.empty() or no action when it is null.
 */
public class AudioCacheService extends Service implements CacheControl {

    /**
     * Optional listener that cacheStatusListener calls after its own broadcast; while null, only
     * the broadcast goes out.
     */
    private StatusListener statusListener;

    /**
     * Handles saver replies. All three outcomes clear savingFilename so the same name can be saved
     * again, and then start any load waiting in queuedFilename. Only SAVED moves lastSaveTime
     * forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberix.sdco.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selberix.sdco.extra.FILENAME");
                // Only a report for the save currently in flight counts. Reports for an earlier or
                // replaced save neither clear savingFilename nor stamp lastSaveTime. The stamp is
                // the save's start, so changes made while it ran still count as unsaved.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    sendSaved(filename);
                    // Clearing savingFilename lets startSaver accept this name again.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        // startLoader clears queuedFilename itself when it accepts the name. The
                        // next line also clears it when startLoader skips the name because that
                        // same name is already loading.
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.selberix.sdco.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selberix.sdco.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    sendCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.selberix.sdco.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selberix.sdco.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // sendError puts an empty FILE extra, so listeners learn only that a save
                    // failed, not which one.
                    sendError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Name of the file that currentCache belongs to, empty until a switch sets it. Downloads carry
     * it as AUDIO_CACHE_FILENAME so their events can be matched back to this cache.
     */
    private String currentFilename = "";

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty. startSaver sets it, a matching saver reply clears it,
     * and onCreate and onDestroy reset it.
     */
    private String savingFilename;
    /**
     * Start time of the save in flight, copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long savingTime;

    /**
     * Saves currentCache under the given name, whatever name it was opened with. openCache and
     * SAVE_CACHE both come through here.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Start time of the last save that succeeded, 0 until one does.
     */
    private long lastSaveTime;

    /**
     * Set to now by every item status change, by a finished load and by a merge.
     */
    private long lastChangeTime;

    /**
     * Example: a save starts at 1000, a status change lands at 1200, and SAVED arrives at 1500.
     * lastSaveTime becomes 1000, and 1200 > 1000 still reports a change. A fresh service has both
     * at 0 and reports none.
     */
    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Load to start once the save in flight replies. startLoader and a matching LOADED reply clear
     * it.
     */
    private String queuedFilename = "";

    /**
     * Starts the loader service for a nonempty name unless that same name is already loading.
     * loadingFilename is recorded before the start, so a second request for the name before any
     * reply is dropped. A cancelled, missing or failed load clears it again, and so does a LOADED
     * reply for the current file.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.selberix.sdco.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Publishes the cache in audioCacheMaps under the name before starting the saver, because the
     * intent carries only the filename and getAudioCacheMap is how a cache is found by name. A
     * repeat request for the name being saved is dropped. A different name takes over
     * savingFilename. ContextCompat uses startForegroundService on API 26 and later.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                putAudioCacheMap(filename, cache);
                saverIntent.putExtra("com.selberix.sdco.extra.FILENAME", filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Process-wide map from cache filename to cache object, created on first put. It is static so
     * that code outside this instance can reach a cache by name. ConcurrentHashMap rejects null
     * keys and values, which the checks around it avoid.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * A null map removes the entry instead of storing it, since ConcurrentHashMap throws on a null
     * value. A null or empty name does nothing.
     */
    public static void putAudioCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (audioCacheMap != null) {
                    audioCacheMaps.put(filename, audioCacheMap);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is stored under
     * the name. switchCache takes null to mean the file must be loaded.
     */
    public static AudioCacheMap getAudioCacheMap(String filename) {
        AudioCacheMap audioCacheMap = null;
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            audioCacheMap = audioCacheMaps.get(filename);
        }
        return audioCacheMap;
    }

    /**
     * Records under "notfound_" plus the name, in this service's private preferences, that a file
     * is to be skipped. mergeCache reads the same key. apply writes to disk later, but the
     * in-memory preferences change at once, so a read right after already sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences notFoundPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (notFoundPreferences != null) {
                SharedPreferences.Editor notFoundPreferencesEditor = notFoundPreferences.edit();
                if (notFoundPreferencesEditor != null) {
                    notFoundPreferencesEditor.putBoolean("notfound_" + filename, true);
                    notFoundPreferencesEditor.apply();
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes chosen by the MERGE_AND_DELETE extra: a plain load of
     * the current file, or merging another file into the current cache and then deleting that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberix.sdco.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selberix.sdco.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.selberix.sdco.extra.MERGE_AND_DELETE", false);
                    if (!mergeAndDelete) {
                        // A plain load counts only while its file is still current. Replies for a
                        // file that openCache has moved away from are dropped.
                        if (filename.equals(currentFilename)) {
                            // If audioCacheMaps now holds a different map for this name,
                            // switchCache adopts it. Because save is true, it first merges the
                            // entries gathered in memory during the load into that map.
                            switchCache(filename, true);
                            if (filename.equals(AudioCacheService.this.queuedFilename)) {
                                AudioCacheService.this.queuedFilename = "";
                            }
                            // Loaded data merged with in-memory entries has not been written by
                            // this service, so it is marked as a change for the next
                            // saveCurrentCache.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";
                        }
                    } else {
                        // The current file is never merged into itself, the same rule mergeCache
                        // applies before starting the load.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getAudioCacheMap(filename);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = cacheStatusListener;
                                // The current cache's entries are merged into the loaded one,
                                // which then becomes current and is stored under currentFilename.
                                // From here on the merged file's content lives under the current
                                // name.
                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                putAudioCacheMap(currentFilename, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is handed to FileDeleteTask only if it
                                // exists.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public void onDeleteResult(boolean deleted) {
                                                    // the outcome of removing the merged cache file is not used
                                                }
                                            }
                                    ).execute(path);
                                }
                                // Marked not found so that later mergeCache calls for this name do
                                // nothing. Its map entry is dropped so the name no longer resolves
                                // to the object that is now current.
                                markNotFound(AudioCacheService.this, filename);
                                if (audioCacheMaps != null) {
                                    audioCacheMaps.remove(filename);
                                }
                                // A merge adds unsaved content, so the change time moves forward.
                                // sendLoaded reports the merged file's name, not currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    }
                }
            } else if ("com.selberix.sdco.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selberix.sdco.extra.FILENAME");
                // Only the load named in loadingFilename is reported, so merge cancellations pass
                // silently.
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.selberix.sdco.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.selberix.sdco.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selberix.sdco.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only marked, so mergeCache skips it later. No
                // error goes out and loadingFilename is untouched, since merges never set it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.selberix.sdco.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selberix.sdco.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selberix.sdco.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped. Only a failing plain load of the name in
                // loadingFilename is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the plain load in flight, or empty. Merges never use it.
     */
    private String loadingFilename;

    /**
     * Saves under currentFilename only when something changed since the start of the last
     * successful save. With an empty currentFilename, startSaver does nothing. It runs when the
     * last download settles and on destroy.
     */
    private void saveCurrentCache() {
        if (isCacheChanged()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Makes the named file's cache current. With no stored map, it starts an empty one, registers
     * it and asks the loader for the file. Otherwise it reuses the stored map, points its
     * callbacks at this service, and merges the outgoing cache into it only when save is true.
     * currentFilename is set last in both branches.
     */
    private void switchCache(String filename, boolean save) {
        AudioCacheMap cache = getAudioCacheMap(filename);
        if (cache == null) {
            // New maps get the size from getCacheSize and this service's deleteCallback.
            currentCache = new AudioCacheMap(getCacheSize(), deleteCallback);
            currentCache.statusListener = cacheStatusListener;
            // Registered before the load starts, so a repeat switch to this name reuses this map
            // instead of building another.
            putAudioCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = cacheStatusListener;
            if (save && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Attached to every map this service adopts. It turns a deletion result into a DELETED
     * broadcast, or into an ERROR broadcast whose message is the localized unable_to_delete_file
     * text with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String key, final String path, boolean deleted) {
            if (deleted) {
                sendDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                sendErrorMessage(key, message);
            }
        }
    };

    /**
     * Every item status change counts as a cache change for isCacheChanged. It is then broadcast
     * as STATUS_CHANGE, with the enum name in STATUS and the filename in FILE, and passed on to
     * statusListener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.selberix.sdco.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selberix.sdco.extra.STATUS", status.name());
            intent.putExtra("com.selberix.sdco.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * The send helpers broadcast only within the app through LocalBroadcastManager. Each adds
     * CATEGORY_DEFAULT, so a receiving filter must list that category to match.
     */
    private void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selberix.sdco.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberix.sdco.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selberix.sdco.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberix.sdco.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selberix.sdco.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberix.sdco.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty here. sendErrorMessage puts the key in FILE and the text in
     * ERROR_MESSAGE, and the downloader ERROR path puts the message itself in FILE.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.selberix.sdco.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberix.sdco.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Obtained in onCreate and used to repost progress on the download notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so every update changes the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Download requests currently holding the foreground. The release paths never leave it below
     * zero.
     */
    private int activeDownloads;

    /**
     * Uses the audio_cache channel that onCreate creates on API 26 and later. Ongoing, alert-once
     * and without a timestamp, so repeated progress posts do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one active download and posts the foreground notification under the same
     * id. DOWNLOADED, CANCELLED and ERROR events count down. When the count reaches zero, the
     * cache is saved and the service leaves the foreground. download() calls this before any
     * check and counts down again when it hands nothing to FileDownloader.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Keys handed to the downloader that have not reported back. It is set to null whenever it
     * becomes empty, so every user checks for null first.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * download() treats a pending key as already under way and returns true without counting it
     * again.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Handles downloader events. An event applies to the current cache when its
     * AUDIO_CACHE_FILENAME equals currentFilename or the current cache contains the URI.
     * DOWNLOADED, CANCELLED and ERROR release one activeDownloads slot only when the name matches
     * or the key was pending. The release that reaches zero saves and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extraFilename = intent.getStringExtra("com.selberix.sdco.extra.AUDIO_CACHE_FILENAME");
            // Downloads started while another cache file was current carry that file's name, so
            // this is false for them.
            boolean currentCacheMatch = (extraFilename != null && extraFilename.equals(currentFilename));

            if ("com.selberix.sdco.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberix.sdco.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheMatch || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.selberix.sdco.extra.TO_PATH");

                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Marking the key pending here means its final event releases one
                    // activeDownloads slot.
                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.selberix.sdco.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.selberix.sdco.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.selberix.sdco.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.selberix.sdco.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean decrementActiveDownloads = false;
                boolean startUpdater = false;
                String fromUri = intent.getStringExtra("com.selberix.sdco.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // An event for another cache name still updates the current cache when the URI
                    // is in it. It is also forwarded to the updater below.
                    if (currentCacheMatch || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.selberix.sdco.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.selberix.sdco.extra.AUTOPLAY", false);
                        // Fires the PendingIntent that came with the download request. A cancelled
                        // one is ignored.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.selberix.sdco.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the key is removed from pendingDownloads, because after
                        // the removal isPendingDownload would return false.
                        if (currentCacheMatch || isPendingDownload(fromUri)) {
                            decrementActiveDownloads = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        if (decrementActiveDownloads) {
                            --activeDownloads;
                            // Example: with two downloads running the count is 2. The first
                            // DOWNLOADED leaves 1 and nothing else happens. The second reaches 0,
                            // saves the cache if it changed and removes the notification through
                            // stopForeground(true).
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Every DOWNLOADED with a cache name other than the current one goes to the
                    // updater, whether or not the current cache held the URI.
                    if (!currentCacheMatch) {
                        startUpdater = true;
                    }
                }
                if (startUpdater) {
                    // the download belongs to another cache file, so that file is updated separately
                    String toPath = intent.getStringExtra("com.selberix.sdco.extra.TO_PATH");
                    // Cache name, URI and path must all be nonempty, otherwise the event goes no
                    // further.
                    if (extraFilename != null && !extraFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent downloadedIntent = new Intent("com.selberix.sdco.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every extra of the downloader event, including AUTOPLAY and
                            // AUTOPLAY_INTENT, then sets the updater's own name, KEY and PATH
                            // extras.
                            downloadedIntent.putExtras(intent.getExtras());
                        }
                        downloadedIntent.putExtra("com.selberix.sdco.extra.AUDIO_CACHE_FILENAME", extraFilename);
                        downloadedIntent.putExtra("com.selberix.sdco.extra.KEY", fromUri);
                        downloadedIntent.putExtra("com.selberix.sdco.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                    }
                }
            }

            // PROGRESS only redraws the notification and leaves the cache item untouched.
            if ("com.selberix.sdco.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberix.sdco.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheMatch || currentCache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.selberix.sdco.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.selberix.sdco.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.selberix.sdco.extra.TO_PATH");
                    // The text is the last path segment, cut after the last '/' or, if there is
                    // none, after the last backslash. For example "/data/a/song.mp3" shows
                    // "song.mp3", and a path without separators is shown whole.
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int slashIndex = filename.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = filename.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            filename = filename.substring(slashIndex + 1);
                        }
                    }
                    // Byte counts are cast to int for setProgress, and both are 0 when their
                    // extras are missing.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Reposted under the foreground notification's id, which replaces its content.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.selberix.sdco.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberix.sdco.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheMatch || currentCache.contains(fromUri))) {
                    // Same release steps as DOWNLOADED, but no DOWNLOADED broadcast and no
                    // autoplay.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    boolean decrementActiveDownloads = false;
                    if (currentCacheMatch || isPendingDownload(fromUri)) {
                        decrementActiveDownloads = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decrementActiveDownloads) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.selberix.sdco.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberix.sdco.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheMatch || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // A nonempty message travels in the FILE extra of the ERROR broadcast. Without
                    // one, sendError sends an empty FILE.
                    String message = intent.getStringExtra("com.selberix.sdco.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.selberix.sdco.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.selberix.sdco.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        sendError();
                    }

                    boolean decrementActiveDownloads = false;
                    if (currentCacheMatch || isPendingDownload(fromUri)) {
                        decrementActiveDownloads = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decrementActiveDownloads) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Used both for downloads into the current cache and for updater SAVED replies.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.selberix.sdco.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberix.sdco.extra.FROM_URI", fromUri);
        intent.putExtra("com.selberix.sdco.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.selberix.sdco.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberix.sdco.extra.FROM_URI", fromUri);
        intent.putExtra("com.selberix.sdco.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * download() sends this in place of starting a download when the file is already on disk.
     */
    private void sendAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.selberix.sdco.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberix.sdco.extra.FROM_URI", fromUri);
        intent.putExtra("com.selberix.sdco.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * deleteCallback and deleteDownload pass the item key as filename.
     */
    final void sendErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.selberix.sdco.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberix.sdco.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selberix.sdco.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles replies for downloads written into another cache file. Only keys still pending
     * release an activeDownloads slot. SAVED always broadcasts DOWNLOADED and may fire the
     * autoplay intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberix.sdco.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.selberix.sdco.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.selberix.sdco.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.selberix.sdco.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.selberix.sdco.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPendingDownload returning true guarantees pendingDownloads is non-null
                    // here. If the current cache held the URI, the DOWNLOADED handler has already
                    // released the slot and removed the key. Otherwise the key stays pending until
                    // this reply.
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        sendDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // An unpending key was already released or never counted, so only the
                        // broadcast goes out.
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.selberix.sdco.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selberix.sdco.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.selberix.sdco.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selberix.sdco.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each bind gets a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sets up in this order: the broadcast manager, the notification channel, the current cache's
     * listener, then the receivers. localBroadcastManager must exist before any registration or
     * send helper runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, secret lock-screen visibility, and no badge, lights or vibration
            // keep the download notification quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // currentCache is already built by its field initializer, so it is replaced only when null
        // or AudioCacheMap.EMPTY. Either way the status listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getCacheSize(), deleteCallback);
        }
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered once. onDestroy unregisters them and sets them back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderReceiverIntentFilter = new IntentFilter("com.selberix.sdco.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverIntentFilter.addAction("com.selberix.sdco.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverIntentFilter.addAction("com.selberix.sdco.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverIntentFilter.addAction("com.selberix.sdco.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverIntentFilter.addAction("com.selberix.sdco.FileDownloader.broadcast.ERROR");
            downloaderReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverReceiverIntentFilter = new IntentFilter("com.selberix.sdco.AudioCacheSaver.broadcast.SAVED");
            saverReceiverIntentFilter.addAction("com.selberix.sdco.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverIntentFilter.addAction("com.selberix.sdco.AudioCacheSaver.broadcast.ERROR");
            saverReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverReceiverIntentFilter);
                // savingFilename starts empty, not null, once its receiver is live.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderReceiverIntentFilter = new IntentFilter("com.selberix.sdco.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverIntentFilter.addAction("com.selberix.sdco.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverIntentFilter.addAction("com.selberix.sdco.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverIntentFilter.addAction("com.selberix.sdco.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderReceiverIntentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterReceiverIntentFilter = new IntentFilter("com.selberix.sdco.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverIntentFilter.addAction("com.selberix.sdco.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverIntentFilter.addAction("com.selberix.sdco.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterReceiverIntentFilter);
            }
        }
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY lets the system leave a killed service down instead of restarting it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.selberix.sdco.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.selberix.sdco.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.selberix.sdco.extra.FILENAME");
            // A missing name falls back to currentFilename. If both are empty, startSaver ignores
            // the save.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED this acts like saveCurrentCache, except the target name may
            // differ. For example, lastChangeTime 500 and lastSaveTime 700 skip the save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.selberix.sdco.extra.ONLY_IF_CHANGED", false);
            boolean save = false;
            if (onlyIfChanged) {
                if (isCacheChanged()) {
                    save = true;
                }
            } else {
                save = true;
            }

            if (save) {
                saveCache(filename);
            }
        } else if (action.equals("com.selberix.sdco.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.selberix.sdco.extra.FILENAME");
            // Same fallback to currentFilename as SAVE_CACHE. An empty result is ignored by
            // startLoader.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.selberix.sdco.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.selberix.sdco.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.selberix.sdco.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selberix.sdco.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selberix.sdco.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.selberix.sdco.extra.AUTOPLAY_INTENT");
            // A missing AUTOPLAY_INTENT arrives as null, and download() then leaves it out of the
            // downloader request.
            download(key, overwrite, autoplay, autoplayPendingIntent);
        } else if (action.equals("com.selberix.sdco.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.selberix.sdco.extra.FROM_URI");
            deleteDownload(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before the final save, so no reply can touch fields during
     * teardown. Callbacks are detached because the map may still be referenced from the static
     * audioCacheMaps.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Assigned in onCreate and used by every send helper and receiver registration.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns true when the key is already pending, when the file exists and overwrite is off, or
     * when a request went to FileDownloader. It returns false with no cache, no key or no network.
     * A foreground slot is taken first and given back below unless the key ended up pending.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean success = false;
        if (isPendingDownload(key)) {
            success = true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startDownloadForeground(notification);

            if (currentCache != null && key != null && key.length() > 0) {
                if (!overwrite && currentCache.isDownloaded(key)) {
                    String toPath = currentCache.getPath(key);
                    // isDownloaded alone is not enough: the file must still exist, otherwise the
                    // item is downloaded again.
                    if (new File(toPath).exists()) {
                        success = true;
                        currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                        sendAlreadyInCache(key, toPath);
                    }
                }
                if (!success) {
                    // Without network nothing is queued and success stays false.
                    if (NetworkUtils.isNetworkAvailable()) {
                        success = true;
                        currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                        File dirFile = new File(currentCache.getDirectory());
                        // Creates the cache directory before a path inside it is built and handed
                        // to the downloader.
                        dirFile.mkdirs();
                        String toPath = currentCache.createPath(key);
                        currentCache.setPath(key, toPath);
                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra("com.selberix.sdco.extra.FROM_URI", key);
                        intent.putExtra("com.selberix.sdco.extra.TO_PATH", currentCache.getPath(key));
                        intent.putExtra("com.selberix.sdco.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.selberix.sdco.extra.AUTOPLAY", autoplay);
                        intent.putExtra("com.selberix.sdco.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.selberix.sdco.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingIntent != null) {
                            intent.putExtra("com.selberix.sdco.extra.AUTOPLAY_INTENT", pendingIntent);
                        }
                        // OVERWRITE is always false toward the downloader. The overwrite flag only
                        // decides whether the on-disk shortcut above is skipped.
                        intent.putExtra("com.selberix.sdco.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.selberix.sdco.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        AudioCacheService.this.startService(intent);
                        // Recorded after the start. Being pending is what keeps this request's
                        // slot at the check below.
                        addPendingDownload(key);
                    }
                }
            }
            // No downloader event will come for a request that was not handed on.
            if (!isPendingDownload(key) && --activeDownloads <= 0) {
                // Example: with one download already running the count is 1. A request for a file
                // already on disk goes 1 to 2 and back to 1, so the notification stays. Alone it
                // goes 0 to 1 to 0, saves and stops the foreground.
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
            }
        }
        return success;
    }

    /**
     * download() with no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The foreground slot is released by
     * the CANCELLED event handler, not here.
     */
    @Override
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.selberix.sdco.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.selberix.sdco.extra.FROM_URI", key);
                intent.putExtra("com.selberix.sdco.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.selberix.sdco.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Files marked as not found and the current file are skipped. Any other file is loaded to be
     * merged into the current map and then deleted.
     */
    @Override
    public final void mergeCache(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences notFoundPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (notFoundPreferences != null) {
                    notFound = notFoundPreferences.getBoolean("notfound_" + filename, false);
                }
            }

            // Starts the loader directly rather than through startLoader, so loadingFilename is
            // left alone and a merge can run beside a plain load.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.selberix.sdco.extra.FILENAME", filename);
                intent.putExtra("com.selberix.sdco.extra.MERGE_AND_DELETE", true);
                AudioCacheService.this.startService(intent);
            }
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    @Override
    public final boolean isDownloaded(String key) {
        return currentCache != null ? currentCache.isDownloaded(key) : false;
    }

    @Override
    public final String getPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    @Override
    public final String getFileName(String key) {
        return currentCache != null ? currentCache.getFileName(key) : "";
    }

    /**
     * Returns true once removal of a downloaded item has begun. Nothing happens without network or
     * when the item is not marked downloaded. If the file is already gone, the item is reset at
     * once without a broadcast. Otherwise the reset and the DELETED or error broadcast wait for
     * the delete result.
     */
    @Override
    public final boolean deleteDownload(String key) {
        boolean success = false;
        if (currentCache != null && key != null && key.length() > 0) {
            if (NetworkUtils.isNetworkAvailable()) {
                if (currentCache.isDownloaded(key)) {
                    success = true;
                    final String path = currentCache.getPath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(
                                    new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                            if (deleted) {
                                                currentCache.setDownloaded(key, false);
                                                currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                                                sendDeleted(key, path);
                                            } else {
                                                String message = getString(R.string.unable_to_delete_file, path);
                                                sendErrorMessage(key, message);
                                            }
                                        }
                                    }
                            ).execute(path);
                        } else {
                            currentCache.setDownloaded(key, false);
                            currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Size argument for every new AudioCacheMap.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Passed through to the current cache and ignored when there is none. The setters below behave
     * the same way.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus cacheStatus) {
        if (currentCache != null) {
            currentCache.setStatus(key, cacheStatus);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus cacheStatus) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, cacheStatus);
        }
    }

    /**
     * Opening the current name does nothing. Otherwise the outgoing cache is saved under its own
     * name, and the switch runs with save false so the old file's entries stay out of the new one.
     * On the first open, with no current name, a map already stored for the file instead receives
     * the in-memory entries. With no current cache the switch happens directly.
     */
    @Override
    public final void openCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Stored again under its own name so that the saver, and a later reopen of this
                // file, find this object.
                putAudioCacheMap(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Declared after deleteCallback, and field initializers run in textual order, so this map
     * receives the callback rather than null. Its status listener is attached in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), deleteCallback);

}
