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
 * Runs load, expand and save requests one at a time on a worker thread. Cancel requests are taken
 * in onStartCommand so they reach the running job. Status is kept in a field and in shared
 * preferences so static callers can read it.
 */
public class Audioplayer_1588452744_bbbed6c5d6_PlaylistManager extends IntentService {
	/** The base package name for intents. */
	private static final String PACKAGE_BASE =
			"com.selberix.sdco.Audioplayer_1588452744_bbbed6c5d6.PlaylistManager";
	/** The name prefix for intent actions. */
	private static final String ACTION_PREFIX = PACKAGE_BASE + ".action.";
	/** The prefix for intent actions for broadcasts. */
	private static final String BROADCAST_PREFIX = PACKAGE_BASE + ".broadcast.";
	/** The name prefix for intent extras. */
	private static final String EXTRA_PREFIX = "com.selberix.sdco.PlaylistManager.extra.";
	/**
	 * The intent action for loading a playlist from a file.
	 * @see #createLoadIntent(Context, String)
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	/**
	 * The intent action for expanding the current playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	/**
	 * The intent action for saving the current playlist to a file.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	/**
	 * The intent action for cancelling a load or expand.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	/**
	 * The intent action for broadcasting that the current playlist was expanded, and the current
	 * playlist has been changed.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/** The intent action for broadcasting that the most recent load has finished successfully. */
	static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * The intent action for broadcasting that the most recent load has finished without loading a
	 * playlist.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * The intent action for broadcasting that the current playlist was saved.
	 */
	static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/** The intent action for broadcasting an error. */
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/** The intent Extra for the filename of a playlist file. */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * The intent Extra for the resource ID of an array of filenames, corresponding to items of the
	 * playlist in order.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * The intent Extra for the resource ID of an array of titles, corresponding to items of the
	 * playlist in order.
	 */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * The intent Extra for the resource ID of an array of descriptions, corresponding to items of
	 * the playlist in order.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * The intent Extra for the resource ID of an array of the type of track, corresponding to items
	 * of the playlist in order.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * The intent Extra indicating that an expanded playlist should be saved.
	 * @see #ACTION_SAVE
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * The intent Extra indicating the maximum age of a playlist in milliseconds.
	 * <p/>
	 * If a loaded playlist is older, it is treated as stale and not returned.
	 * @see #ACTION_LOAD
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/** The intent Extra for the playlist status. */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/** The intent Extra for the playlist ID. */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/** The name of the preferences used by this IntentService. */
	private static final String PREFS_NAME = PACKAGE_BASE;
	/** The shared preferences key for the status. */
	private static final String PREF_STATUS = "STATUS";
	/** The current/last playlist. */
	private static Playlist currentPlaylist;
	/** Whether to cancel the operation currently in progress. */
	private volatile boolean cancelled;
	/** The status of the IntentService. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The current loader. */
	private volatile Playlist.PlaylistLoader loader;
	/** The current expander. */
	private volatile Playlist.PlaylistExpander expander;
	/** The Local Broadcast Manager. */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Creates an Intent to load a playlist from the given file.
	 */
	static Intent createLoadIntent(
			Context context, String playlistFilename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context,
				Audioplayer_1588452744_bbbed6c5d6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero turns off the age check in loadPlaylist; without this extra, onHandleIntent would
		// use a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file on storage
	 * @param filename the filename
	 * @param maxAgeMilliSecs the maximum age in milliseconds of a playlist that will be loaded;
	 *                        zero or less for no limit
	 * @return the Playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		long timeStamp;
		Playlist playlist = null;
		// Kept in the field so a cancel from onStartCommand or onDestroy can reach the running
		// load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try {
			// Taken before loading, so the time spent reading the file does not count toward the
			// playlist's age.
			timeStamp = System.currentTimeMillis();
			loader.load(this, filename);
			// A file that is not a playlist leaves the loader failed without an exception.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancel returns null without changing the status, which stays as the caller set it.
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			// A negative age means the stored time stamp lies in the future and is also treated as
			// stale. Example: a limit of 86400000 with an age of 90000000 gives STALE.
			long age = timeStamp - loader.timestamp;
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist in currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/** Reads the last status saved in the shared preferences. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs
				= context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if (playlistPrefs != null && playlistPrefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(playlistPrefs.
					getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Returns the prefix of the Intent actions and broadcasts.
	 * @return the prefix
	 */
	public static String getPackagePrefix() {
		// The trailing dot makes ACTION_PREFIX equal to this prefix plus "action."; extras use a
		// different base and do not share it.
		return PACKAGE_BASE + '.';
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it outlives any one service instance.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist with the given filename and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader alone.
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so a cancel request can still reach the loader during a save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every change is also written to shared preferences, where readStatus and the static checks
	 * look it up.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistPrefs
				= getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (playlistPrefs == null)
			return;
		SharedPreferences.Editor editor = playlistPrefs.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		// commit writes synchronously, so the stored status is current before any following
		// broadcast.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status as the reason, so setStatus must run before each call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1588452744_bbbed6c5d6_PlaylistManager() {
		super("Audioplayer_1588452744_bbbed6c5d6_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left running; a running or pending load or expand is cancelled when the
		// service goes away.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions.
	 * @param intent the intent that started this service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename is checked, so isLoadingOrExpanding reports true for the whole
			// request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// A cancel request during the load wins over its result, even if a playlist was read.
			if (cancelled
					|| loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on success; a failed or stale load keeps the
				// previous one.
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(loadedIntent);
				return;
			}
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(notLoadedIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expands the playlist last stored by a load or a previous expand.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;

			// All four resource IDs must be supplied; a missing one defaults to 0, which names no
			// resource.
			int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check but then fails in savePlaylist with ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			// Cancelled before processing.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] filenames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// Metadata comes from the source playlist; only the items come from the
						// resource arrays, matched by index.
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.version = playlist.version;
						expander.category = playlist.category;
						expandedPlaylist = expander.expand(filenames, titles,
								descriptions, trackTypes).getPlaylist();
					}
				}
			}
			// Cancelled while processing.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast, so receivers calling getCurrentPlaylist see the
				// expanded playlist.
				currentPlaylist = expandedPlaylist;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				localBroadcastManager.sendBroadcast(expandedIntent);
			}
			if (saveAfter) {
				// Runs after the expanded broadcast, moving the status on to SAVING and then SAVED
				// or ERROR_SAVING.
				savePlaylist(expandedPlaylist, filename);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent takes one intent at a time, so a cancel queued there would wait for the
		// running job; here it takes effect at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset, so later load or expand requests handled by this instance are also
			// reported as cancelled.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping runs onDestroy, which cancels any loader or expander still running.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
