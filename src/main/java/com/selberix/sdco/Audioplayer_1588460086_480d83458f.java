/*
 * Fills in PlayerScreen with this screen's playlist manager calls and its track info handlers.
 * Each factory override returns a new object holding this activity. A lookup result flows from
 * ItemLookupListener through showLookupResult into ShowTrackInfo, which fills the track fields,
 * rebuilds infoText through updateInfoText and shows dialog 2. ShowBasicInfo does the same from
 * the item alone, and LookupTimeout only removes dialog 3 and shows a toast. Here the text ends
 * with the track's location rather than a description.
 */
package com.selberix.sdco;

import android.content.Intent;
import android.widget.Toast;

/** A player screen: the current playlist's tracks in a grid; a tap shows a track's info. */
public class Audioplayer_1588460086_480d83458f extends PlayerScreen {
    /**
     * Filled by ShowTrackInfo and ShowBasicInfo; updateInfoText reads all but trackComment, which
     * is always set to empty.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
    /**
     * Set to true when dialog 2 is shown; nothing in this class resets it.
     */
    boolean trackInfoShown;

    public Audioplayer_1588460086_480d83458f() {
        super("480d83458f", Audioplayer_1588460086_480d83458f_PlaylistManager.class,
                Audioplayer_1588460086_480d83458f_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        // Delegates to the manager's createLoadIntent, passing this activity along with the file
        // name.
        return Audioplayer_1588460086_480d83458f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Read and set through static methods on the manager class, not stored in this screen.
        return Audioplayer_1588460086_480d83458f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588460086_480d83458f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    LookupClient.LookupListener createLookupListener(AudioItem item) {
        // Each call returns a new listener bound to this activity and the given item.
        return new ItemLookupListener(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new ShowBasicInfo(this, item);
    }

    @Override
    Runnable createTimeout() {
        // A new Runnable on each call; it holds this activity, so it always acts on this instance.
        return new LookupTimeout(this);
    }

    /** Hands the lookup result to the track info callback. */
    static void showLookupResult(Audioplayer_1588460086_480d83458f activity, AudioItem item, LookupResult result) {
        // result must not be null; its trackInfo may be, and ShowTrackInfo then clears artist,
        // album and genre.
        new ShowTrackInfo(activity, item).onTrackInfoLoaded(result.trackInfo);
    }

    /** Puts the info fields into the text of dialog 2; ShowBasicInfo has no location. */
    static void updateInfoText(Audioplayer_1588460086_480d83458f activity) {
        // Only trackLocation is null-checked; any other null field becomes the word null, e.g.
        // Artist: null when a lookup returns no artist.
        activity.infoText = "Title: " + activity.trackTitle + "\nArtist: " + activity.trackArtist
                + "\nAlbum: " + activity.trackAlbum + "\nGenre: " + activity.trackGenre
                + "\n\n" + (activity.trackLocation == null ? "" : activity.trackLocation);
    }

    /**
     * Lookup callback tied to one item. Error codes other than those below leave lookupErrorMessage
     * unchanged.
     */
    static final class ItemLookupListener implements LookupClient.LookupListener {
        final Audioplayer_1588460086_480d83458f outer;
        final AudioItem item;

        ItemLookupListener(Audioplayer_1588460086_480d83458f activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onLookupResult(LookupResult result) {
            showLookupResult(outer, item, result);
        }

        @Override
        public final void onLookupError(String message, int code) {
            // Only these two error codes keep the message.
            if (code == -3 || code == -1) {
                outer.lookupErrorMessage = message;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audioplayer_1588460086_480d83458f outer;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1588460086_480d83458f activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            outer.removeDialog(3);

            cancelTimeout(outer);

            // Update the activity fields with the track information.
            outer.trackTitle = item.title;
            if (trackInfo != null) {
                // A TrackInfo with null fields copies those nulls into the activity.
                outer.trackArtist = trackInfo.artist;
                outer.trackAlbum = trackInfo.album;
                outer.trackGenre = trackInfo.genre;
            } else {
                // Without track info these become empty strings, so no earlier track's artist, album
                // or genre remains.
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            outer.trackComment = "";
            // The item's location, not its description, becomes the last part of the text.
            outer.trackLocation = item.location;

            updateInfoText(outer);

            outer.trackInfoShown = true;

            removeInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and location. Every other track field is
     * cleared.
     */
    static final class ShowBasicInfo implements Runnable {
        final Audioplayer_1588460086_480d83458f outer;
        final AudioItem item;

        ShowBasicInfo(Audioplayer_1588460086_480d83458f activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);

            cancelTimeout(outer);
            // Unlike ShowTrackInfo, removeInfoDialog runs here before the fields are set.
            removeInfoDialog(outer);

            // Update the activity fields with the track information.
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            // Same location as ShowTrackInfo, so updateInfoText ends with it here too.
            outer.trackLocation = item.location;

            updateInfoText(outer);

            outer.trackInfoShown = true;

            outer.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast. The track fields are left unchanged.
     */
    static final class LookupTimeout implements Runnable {
        final Audioplayer_1588460086_480d83458f outer;

        LookupTimeout(Audioplayer_1588460086_480d83458f activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            // trackInfoShown and lookupErrorMessage are also left alone, and cancelTimeout is not
            // called.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
