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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome by local broadcast. The status is also stored in shared preferences, so the static
 * helpers can read it from any context without a service instance.
 */
public class Audioplayer_1588460052_c0c104e675_PlaylistManager
		extends IntentService {
    /**
     * Shared preferences file that holds the stored status under the key "STATUS".
     */
    private final static String PREFS_NAME = "com.selberix.sdco.Audioplayer_1588460052_c0c104e675.PlaylistManager";

    private final static String ACTION_LOAD   = "com.selberix.sdco.Audioplayer_1588460052_c0c104e675.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.selberix.sdco.Audioplayer_1588460052_c0c104e675.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE   = "com.selberix.sdco.Audioplayer_1588460052_c0c104e675.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.selberix.sdco.Audioplayer_1588460052_c0c104e675.PlaylistManager.action.CANCEL";

    private final static String ACTION_PLAYLIST_LOADED      = "com.selberix.sdco.Audioplayer_1588460052_c0c104e675.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED  = "com.selberix.sdco.Audioplayer_1588460052_c0c104e675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED    = "com.selberix.sdco.Audioplayer_1588460052_c0c104e675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED       = "com.selberix.sdco.Audioplayer_1588460052_c0c104e675.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_ERROR                = "com.selberix.sdco.Audioplayer_1588460052_c0c104e675.PlaylistManager.broadcast.ERROR";

    private final static String EXTRA_FILENAME               = "com.selberix.sdco.PlaylistManager.extra.FILENAME";
    /**
     * The three playlist ID extras share one key string, so a receiver reads the ID the same way
     * from loaded, expanded and error broadcasts.
     */
    private final static String EXTRA_PLAYLIST_ID_LOADED     = "com.selberix.sdco.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_PLAYLIST_ID_EXPANDED   = "com.selberix.sdco.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_PLAYLIST_ID_ERROR      = "com.selberix.sdco.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS                 = "com.selberix.sdco.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILES_RESOURCE_ID      = "com.selberix.sdco.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RESOURCE_ID     = "com.selberix.sdco.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.selberix.sdco.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RESOURCE_ID  = "com.selberix.sdco.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECONDS   = "com.selberix.sdco.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING   = "com.selberix.sdco.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /** Local broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance. Besides setCurrentPlaylist, only a successful
     * load or expansion replaces it.
     */
    private static Playlist currentPlaylist;

    
    public Audioplayer_1588460052_c0c104e675_PlaylistManager() {
		super(Audioplayer_1588460052_c0c104e675_PlaylistManager.class.getSimpleName());
	}

    
    static Intent buildLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588460052_c0c104e675_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. A load intent without this
		// extra gets the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);	// Never expire
		return intent;
    }

    
	// Returns TRUE if the current playlist (if any) is currently being expanded.
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	// Returns TRUE if the current playlist (if any) is currently being loaded or expanded.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

    
	// Returns TRUE if the current playlist (if any) is currently being saved or expanded.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

    
    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
     * name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	    	if (prefs.contains("STATUS")) {
	    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    	}
		}
    	return result;
    }
    
    
    public static String getPrefix() {
    	// Same prefix as the actions and the preferences file. The extras use a shorter prefix
    	// without the class part.
    	return "com.selberix.sdco.Audioplayer_1588460052_c0c104e675.PlaylistManager.";
    }
    

    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    
    @Override
    public void onCreate() {
   		super.onCreate();
   
    	// Get a reference to the local broadcast manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
		// While saving, loader holds the playlist being written, so it is left running. The
		// expander is stopped whatever the status.
		if (status != PlaylistStatus.SAVING) {
			// If a loader was created, cancel it.
			if (loader != null)
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		// If an expander was created, stop it.
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		
		super.onDestroy();
    }
    
    
    @Override		// IntentService
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	    		// Set the new status.
	    		setStatus(PlaylistStatus.LOADING);
	    		
	    		// Get the params.
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// The one-day default applies only when the intent carries no max age.
	    		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
	    		
				// Check the filename.
				if (filename == null || "".equals(filename)) {
					// Playlist not specified: notify the UI thread via broadcasting an intent
		    		// then exit.
		    		setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
		    		return;
				}
				
				// Attempt to load the specified playlist file.
		    	Playlist playlist = loadPlaylist(filename, maxAge);
		    	
	    		// Check the cancellation flag.
	    		if (cancelled ||
	    			(((loader != null) && loader.isCancelled()) ||
	    			 ((expander != null) && expander.isCancelled())) ) {
	    			
	    			// Cancelled: note this status change and inform the UI thread via broadcasting
	    			// an intent then exit.
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
		    		return;
	    		}
		    	
	    		if (playlist != null) {
	    			// Broadcast the loaded playlist to any registered intent filters.
	    			if (playlist != null) {
				    	final Intent broadcast = new Intent();
	    				broadcast.setAction(ACTION_PLAYLIST_LOADED);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Assigned before sending, so receivers that call getCurrentPlaylist see
	    				// the new playlist.
	    				currentPlaylist = playlist;
	    				broadcast.putExtra(EXTRA_FILENAME, filename);
	    				broadcast.putExtra(EXTRA_PLAYLIST_ID_LOADED, playlist.id);
	    				broadcastManager.sendBroadcast(broadcast);
	    			}

	    		} else {
		    		// Playlist not found, stale or some other error: notify the UI thread via 
		    		// broadcasting an intent then exit.
		    		final Intent broadcast = new Intent();
	    			broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			// This carries whatever status loadPlaylist left, e.g. STALE, NOT_FOUND or
	    			// ERROR_LOADING.
	    			broadcast.putExtra(EXTRA_STATUS, status.name());
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(broadcast);
	    		}
	    		
			} else if (ACTION_EXPAND.equals(action)) {
				// Set the new status.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Make a reference to the current playlist.
				final Playlist current = currentPlaylist;
				
				// Make sure an actual playlist exists.
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Remember the playlist ID as since the passed in Playlist will be a new "expanded" instance of the Playlist
				// there is no guarantee that the ID within this scope will be the same as the current one.
				String playlistId = ( (current != null) ? current.id : null);
				
		    	// A missing resource ID extra stays 0. getStringArray cannot resolve 0 and throws
		    	// Resources.NotFoundException.
		    	int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
		    	int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
		    	int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
		    	int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	boolean saveNewPlaylist = false;
				// A null filename also passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if ("".equals(filename) == false)
					saveNewPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the playlist, building an expanded playlist object in memory ready for saving if required.
				Playlist newPlaylist = null;
		    	
		    	// Check the cancellation flag.
		    	if (cancelled) {
					// Cancelled: note this status change and inform the UI thread via broadcasting an intent.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
		    	} else if (current != null) {
		        	// Get a reference to the application resources.
		        	final Resources r = getResources();
		        	if (r != null) {
		        		// Built from the current playlist's ID and name. The header fields are
		        		// copied below, before getPlaylist().
		        		expander = new Playlist.PlaylistExpander(current.id, current.name);
		        		if (expander != null) {
			        		// Retrieve string arrays from application resources file.
			        		final String[] filenames = r.getStringArray(filesResourceId);
			        		final String[] titles = r.getStringArray(titlesResourceId);
			        		final String[] descriptions = r.getStringArray(descriptionsResourceId);
			        		final String[] trackTypes = r.getStringArray(trackTypesResourceId);

			        		// Pad them out with the ones from the existing playlist.
			        		expander.source = current.source;
			        		expander.description = current.description;
			        		expander.author = current.author;
			        		expander.updated = current.updated;
			        		
			        		newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
		        		}
		        	}
		    	}
		    	
	    		// Check the cancellation flag.
	    		if ((expander != null) && expander.isCancelled()) {
	    			
	    			// Cancelled: note this status change and inform the UI thread via broadcasting
	    			// an intent then exit.
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
		    		return;
	    		}
	    		
				if (newPlaylist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
		    		
		    		// Receives the expanded instance. currentPlaylist still refers to the old one
		    		// until the broadcast below.
		    		AudioService.onPlaylistExpanded(newPlaylist);
	
		    		// Broadcast the updated playlist to any registered intent filters.
	    			if (newPlaylist != null) {
				    	final Intent broadcast = new Intent();
	    				broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				currentPlaylist = newPlaylist;
	    				broadcast.putExtra(EXTRA_PLAYLIST_ID_EXPANDED, newPlaylist.id);
	    				broadcastManager.sendBroadcast(broadcast);
	    			}

	    			// Saving moves the status from EXPANDED to SAVING, then to SAVED or
	    			// ERROR_SAVING.
	    			if (saveNewPlaylist) {
		    			// Save the new playlist.
		    			savePlaylist(newPlaylist, filename);
	    			}
		    		
				} else {
		    		// Playlist not expanded: Notify the UI thread via broadcasting an intent then exit.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
				}
				
				
	    	} else if (ACTION_SAVE.equals(action)) {
	    		// Set the new status.
	    		setStatus(PlaylistStatus.SAVING);
	    		
	    		// Get the params.
	    		final Playlist playlist = currentPlaylist;
	    		// With no current playlist, or a null or empty filename, savePlaylist reports
	    		// ERROR_SAVING.
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);

	    		savePlaylist(playlist, filename);
	    		
	    	} else if (ACTION_CANCEL.equals(action)) {
	    		// Nothing to do here: cancellation is handled in "onStartCommand".
	    	}
		} // if (intent != null...
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
		// take effect while an earlier intent is still being handled.
		if (intent != null) {
			String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		// Set the "cancelled" flag checked while handling the queued intents.
	    		cancelled = true;
	    		
	    		// If a loader exists, cancel it.
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    		}
	    		
	    		// If an expander was created, stop it.
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		
	    		// onDestroy then checks the loader and expander again.
	    		stopSelf();	    		
	    	}
		} // if (intent != null...
	
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, stale, cancelled
	 * or failed. The status is left unchanged for a cancel; a failure gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
		    	// Taken before loading, so the load's own duration does not add to the age.
		    	final long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
		    	if (loader.isCancelled() == false &&
		    		loader.hasFailed() == false) {
			    	// Check the newly loaded playlist for maximum age.
			    	final long ageMillis = nowMillis - loader.timestamp;
			    	// A timestamp in the future (negative age) also counts as stale. Example:
			    	// maxAge 86,400,000 and age 90,000,000 gives STALE; maxAge 0 skips the check.
			    	if ((maxAge > 0L) &&
			    		((ageMillis < 0L) || (ageMillis > maxAge))) {
			    		// Playlist data too old: return result of null.
			    		setStatus(PlaylistStatus.STALE);
			    	}

			    	else {
						// Build the playlist object from the document just loaded.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
			    }
		    	else if (loader.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}

			} catch (FileNotFoundException e) {
				// Playlist not found: return result of null.
	    		setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				// Playlist file not loaded: return result of null.
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return result;
	}

	
	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename or an IOException gives ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save the playlist to the specified file.
		boolean success = false;
		if ((playlist != null) &&
			(filename != null) &&
			(("".equals(filename) == false)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. This is why onDestroy leaves the loader alone while
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				// Notify the service.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				success = true;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Not saved: filename not specified, Playlist object null or some other error: note this status change and inform the UI thread via 
		// broadcasting an intent then exit.
		if (success == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
		}
	}

	
    /**
     * Updates both this instance's status and the stored copy that readStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", newStatus);
    }

    
	/**
	 * Sends the current status, so callers set it first. Null arguments are left out of the
	 * broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID_ERROR, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	
	private void broadcastPlaylistSaved(String filename) {
    	final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	
	private void storeStatus(String name, PlaylistStatus value) {
    	// Store the value in the shared preferences.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null) {
        		ed.putString(name, value.name());
        		// commit writes synchronously, so readStatus sees the new value as soon as
        		// setStatus returns.
        		ed.commit();
        	}
    	}
	}
}
