/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through LocalBroadcastManager. Each step records a PlaylistStatus in
 * a volatile field and also in SharedPreferences, so other components can query progress through
 * the static getStatus helpers without holding a service instance. A static current playlist links
 * the actions: load and expand replace it when they broadcast success, and expand and save read
 * it. Cancel requests arrive through onStartCommand on the main thread and flip flags on the
 * running loader or expander, which the worker checks once the call returns.
 */
package com.selberix.sdco;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading / saving / expanding
 * playlists in a background thread.
 */
public class Audioplayer_1588460086_480d83458f_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.selberix.sdco.Audioplayer_1588460086_480d83458f.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.selberix.sdco.Audioplayer_1588460086_480d83458f.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.selberix.sdco.Audioplayer_1588460086_480d83458f.PlaylistManager.action.EXPAND";

    /**
     * Intercepted in onStartCommand before the intent is queued, so a cancel takes effect while an
     * earlier request is still running on the worker thread.
     */
    private static final String ACTION_CANCEL = "com.selberix.sdco.Audioplayer_1588460086_480d83458f.PlaylistManager.action.CANCEL";

    // Extras for LOAD.
    private static final String EXTRA_FILENAME = "com.selberix.sdco.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; onHandleIntent falls
     * back to one day when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selberix.sdco.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras (besides FILENAME) for EXPAND.
    private static final String EXTRA_FILES_RES_ID = "com.selberix.sdco.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selberix.sdco.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selberix.sdco.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selberix.sdco.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extra for EXPAND: save the playlist once it has been expanded.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selberix.sdco.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Actions for broadcast intents.
    private static final String BROADCAST_PREFIX = "com.selberix.sdco.Audioplayer_1588460086_480d83458f.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // Extras for broadcast intents.
    private static final String EXTRA_STATUS = "com.selberix.sdco.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.selberix.sdco.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Both the action strings and BROADCAST_PREFIX begin with this text, so a caller can match any
     * of this service's intents by prefix.
     */
    public static String getActionPrefix() {
        return "com.selberix.sdco.Audioplayer_1588460086_480d83458f.PlaylistManager.";
    }

    /**
     * Name of the SharedPreferences file that holds the status, which lets the static getters read
     * it from any ContextWrapper.
     */
    private static final String STATUS_TAG = "com.selberix.sdco.Audioplayer_1588460086_480d83458f.PlaylistManager";
    private static final String STATUS_ATTR = "STATUS";

    /**
     * Static, so it outlives each service instance; it is replaced by setCurrentPlaylist and by
     * loaded or expanded broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    public Audioplayer_1588460086_480d83458f_PlaylistManager() {
        super("Audioplayer_1588460086_480d83458f_PlaylistManager");
    }

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * In-memory copy used for broadcast extras and the onDestroy check; setStatus keeps it in step
     * with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise it maps the stored constant
     * name back to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(STATUS_TAG, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_ATTR)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_ATTR, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1588460086_480d83458f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero disables the staleness check, so a playlist loaded through this
        // intent is never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, since savePlaylist reuses the loader
        // field for the save.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Read by onHandleIntent after the load returns, and at the start of an expand, so
            // later work reports a cancelled status.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent still reaches the queue, where its onHandleIntent branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent carries no age extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        broadcastPlaylistLoadedOrExpanded(filename, pl, BROADCAST_PLAYLIST_LOADED);
                    } else {
                        // Here the broadcast carries the status loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistLoadedOrExpanded(filename, pl, BROADCAST_PLAYLIST_NOT_LOADED);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Expanding works on the current playlist; with none set the request ends in
                // ERROR_EXPANDING with no filename or id.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    String oldPlId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename passes this test and then
                    // fails inside savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the old playlist's metadata so the expanded playlist
                                // keeps it.
                                expander.description = oldPlaylist.description;
                                expander.artwork = oldPlaylist.artwork;
                                expander.subtitle = oldPlaylist.subtitle;
                                expander.category = oldPlaylist.category;
                                // The four resource arrays are handed to the expander together
                                // with the same id and name as the old playlist.
                                pl = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast, and the broadcast
                        // replaces the current playlist with the expanded one.
                        AudioService.onPlaylistExpanded(pl);
                        broadcastPlaylistLoadedOrExpanded(null, pl, BROADCAST_PLAYLIST_EXPANDED);
                        if (saveAfterExpanding) {
                            // Runs after the broadcast, so the status moves from EXPANDED through
                            // SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at the time, which may be null; savePlaylist
                // then reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads the file through a fresh loader kept in the field so it can be cancelled, sets the
     * status for each outcome, and returns the playlist only when it is fresh, otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With a one-day limit (86,400,000 ms) and a timestamp two days old, age is
                    // 172,800,000, which exceeds the limit, so the status is STALE and null is
                    // returned; a timestamp in the future gives a negative age and is also treated
                    // as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a loader stored in the field so onDestroy can see it, writes it to the
     * file, then reports SAVED with a broadcast, or ERROR_SAVING for a null playlist, a null or
     * empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the in-memory and the persisted status so this instance and the static getters
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_ATTR, status);
    }

    private void broadcastPlaylistLoadedOrExpanded(String filename, Playlist playlist, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only LOADED and EXPANDED broadcasts replace the current playlist and carry the playlist
        // id.
        if (action != null && !BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
            currentPlaylist = playlist;
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlist != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            }
        } else {
            // NOT_LOADED carries the status name so receivers can tell a stale playlist from a
            // missing or unreadable one.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is taken from the field, so setStatus must be called before each error
        // broadcast.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_TAG, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is already stored when the broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }
}
