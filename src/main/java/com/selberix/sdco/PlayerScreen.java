/*
 * Base activity for a player screen that lists its current playlist's tracks in a two-column grid
 * and shows a track's info on tap. onCreate registers a receiver for the manager's playlist
 * broadcasts and starts the subclass's load intent for the screen's file. A NOT_LOADED answer
 * resets the playlist and starts an expansion from bundled resources; a LOADED or EXPANDED answer
 * rebinds the grid to getCurrentPlaylist(). A tap either posts the subclass fallback or shows
 * dialog 3, arms a time-out and starts a LookupClient lookup with the subclass's listener, which
 * can use the static helpers to cancel the time-out and rebuild dialog 2.
 */
package com.selberix.sdco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * What the two player screens share: the current playlist's tracks in a grid, through the screen's
 * own playlist manager, and a tap that shows a track's info.
 */
abstract class PlayerScreen extends Activity {
    /**
     * Ten seconds after a lookup starts, the subclass's time-out runnable runs unless
     * cancelTimeout has removed it first.
     */
    private static final long LOOKUP_TIMEOUT_MILLIS = 10000L;

    String lookupErrorMessage;
    /** The text of dialog 2. */
    String infoText;

    private final String id;
    private final Class<?> manager;
    private final String prefix;
    /**
     * Bound to the looper of the thread that builds the activity; fallbacks and the time-out run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Holds only the newest time-out, so cancelTimeout removes the one posted by the latest tap.
     */
    private Runnable timeout;
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver receiver = new PlaylistReceiver();

    /** The screen's id names its playlist and file; prefix is the manager's prefix method's. */
    PlayerScreen(String id, Class<?> manager, String prefix) {
        this.id = id;
        this.manager = manager;
        this.prefix = prefix;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract LookupClient.LookupListener createLookupListener(AudioItem item);

    /** Shows the item's basic info only. */
    abstract Runnable createFallback(AudioItem item);

    abstract Runnable createTimeout();

    private String getPlaylistFile() {
        // For id "main" the file is "main_playlist.json"; the same name is used for the load and
        // for saving after expansion.
        return id + "_playlist.json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        setContentView(grid);

        IntentFilter filter = new IntentFilter();
        // Three broadcasts under the manager's prefix: a NOT_LOADED answer to the load below leads
        // to an expansion, whose EXPANDED answer then fills the grid.
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started so its answer reaches the receiver; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(createLoadIntent(getPlaylistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** Dialog 2 shows the track info, dialog 3 the lookup in progress. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Activity keeps dialogs built here, so this message stays fixed until
            // removeInfoDialog drops dialog 2.
            return new AlertDialog.Builder(this).setMessage(infoText).create();
        }
        // Any other id gives no dialog.
        return id == 3 ? new ProgressDialog(this) : null;
    }

    /** Looks the item's tags up, with a time-out; without a location shows its basic info. */
    private void showTrackInfo(AudioItem item) {
        // Without a location there is nothing to read tags from, so the fallback is posted instead
        // of a lookup.
        if (TextUtils.isEmpty(item.location)) {
            handler.post(createFallback(item));
            return;
        }
        // Progress is shown and the time-out armed before the lookup starts, so a lookup that
        // never answers still ends when the time-out runs.
        showDialog(3);
        timeout = createTimeout();
        handler.postDelayed(timeout, LOOKUP_TIMEOUT_MILLIS);
        LookupClient.lookup(item, createLookupListener(item));
    }

    /** Stops the pending time-out. */
    static void cancelTimeout(PlayerScreen activity) {
        // Static so listener and time-out objects built by subclasses can stop the pending
        // time-out of a given screen.
        activity.handler.removeCallbacks(activity.timeout);
    }

    /** Drops an earlier dialog 2 so that it is built afresh. */
    static void removeInfoDialog(PlayerScreen activity) {
        activity.removeDialog(2);
    }

    /** Shows the loaded or expanded playlist; when none was loaded, expands the bundled tracks. */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED takes this branch; LOADED and EXPANDED both fall to the else branch.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // The current playlist is reset to an empty one named after the app before the
                // expansion is requested.
                setCurrentPlaylist(new Playlist(id, getString(R.string.app_name)));
                // Asks the screen's own manager class to build tracks from four string-array
                // resources, index by index, and to save them under the same file name that
                // onCreate loads next time.
                startService(new Intent(prefix + "action.EXPAND", null, context, manager)
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.FILES_RES_ID", R.array.track_files)
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles)
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.FILENAME", getPlaylistFile())
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
            } else {
                // Relies on getCurrentPlaylist() being non-null by now; the adapter takes the
                // playlist's list itself, and a full rebind follows.
                adapter.tracks = getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Shows the track titles; a tap on one shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<Holder> {
        /**
         * Empty until the first LOADED or EXPANDED broadcast, so the grid starts with no items.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Set again on every bind, so a recycled view always opens the item it now shows.
            holder.itemView.setOnClickListener(v -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
