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

/** The player screen: the current playlist's tracks in a grid; a tap shows a track's info. */
public class Audioplayer_1588460086_480d83458f extends Activity {
    private static final String PLAYLIST_FILE = "480d83458f_playlist.json";
    private static final long LOOKUP_TIMEOUT_MILLIS = 10000L;

    String lookupErrorMessage;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
    boolean trackInfoShown;

    /** The text of dialog 2. */
    private String infoText;
    private final Handler handler = new Handler();
    private Runnable timeout;
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver receiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        setContentView(grid);

        String prefix = Audioplayer_1588460086_480d83458f_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(Audioplayer_1588460086_480d83458f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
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
            return new AlertDialog.Builder(this).setMessage(infoText).create();
        }
        return id == 3 ? new ProgressDialog(this) : null;
    }

    /** Looks the item's tags up, with a time-out; without a location shows its basic info. */
    private void showTrackInfo(AudioItem item) {
        if (TextUtils.isEmpty(item.location)) {
            handler.post(new Audioplayer_1588460086_480d83458f$18(this, item));
            return;
        }
        showDialog(3);
        timeout = new Audioplayer_1588460086_480d83458f$19(this);
        handler.postDelayed(timeout, LOOKUP_TIMEOUT_MILLIS);
        LookupClient.lookup(item, new Audioplayer_1588460086_480d83458f$16(this, item));
    }

    /** Hands the lookup result to the track info callback. */
    static void access$3300(Audioplayer_1588460086_480d83458f activity, AudioItem item,
            LookupResult result) {
        new Audioplayer_1588460086_480d83458f$17(activity, item).onTrackInfoLoaded(result.trackInfo);
    }

    /** Puts the info fields into the text of dialog 2; the fallback ($18) has no location. */
    static void access$5100(Audioplayer_1588460086_480d83458f activity) {
        activity.infoText = "Title: " + activity.trackTitle + "\nArtist: " + activity.trackArtist
                + "\nAlbum: " + activity.trackAlbum + "\nGenre: " + activity.trackGenre
                + "\n\n" + (activity.trackLocation == null ? "" : activity.trackLocation);
    }

    /** Stops the pending time-out. */
    static void access$5300(Audioplayer_1588460086_480d83458f activity) {
        activity.handler.removeCallbacks(activity.timeout);
    }

    /** Drops an earlier dialog 2 so that it is built afresh. */
    static void access$5500(Audioplayer_1588460086_480d83458f activity) {
        activity.removeDialog(2);
    }

    /** Shows the loaded or expanded playlist; when none was loaded, expands the bundled tracks. */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                Audioplayer_1588460086_480d83458f_PlaylistManager.setCurrentPlaylist(
                        new Playlist("480d83458f", getString(R.string.app_name)));
                startService(new Intent(Audioplayer_1588460086_480d83458f_PlaylistManager.getActionPrefix()
                        + "action.EXPAND", null, context, Audioplayer_1588460086_480d83458f_PlaylistManager.class)
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.FILES_RES_ID", R.array.track_files)
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles)
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.FILENAME", PLAYLIST_FILE)
                        .putExtra("com.selberix.sdco.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
            } else {
                adapter.tracks = Audioplayer_1588460086_480d83458f_PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Shows the track titles; a tap on one shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<Holder> {
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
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
