/*
 * Fills in PlayerScreen with this screen's playlist manager calls and its track info handlers. The
 * factory overrides return a new listener, fallback or timeout for each call, each holding this
 * activity. A lookup result flows from ItemLookupListener through showLookupResult into
 * ShowTrackInfo, which fills the info fields, rebuilds infoText through updateInfoText and shows
 * dialog 2. ShowBasicInfo does the same without a lookup result, and LookupTimeout only removes
 * dialog 3 and shows a toast.
 */
package com.selberix.sdco;

import android.content.Intent;
import android.widget.Toast;

/** A player screen: the current playlist's tracks in a grid; a tap shows a track's info. */
public class Audioplayer_1588460052_c0c104e675 extends PlayerScreen {
    /**
     * Filled together by ShowTrackInfo and ShowBasicInfo; updateInfoText reads all but infoNotes,
     * which this class only ever sets to empty.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes, infoDescription;
    /**
     * Set to true when dialog 2 is shown; nothing in this class resets it.
     */
    boolean showingTrackInfo;

    public Audioplayer_1588460052_c0c104e675() {
        super("c0c104e675", Audioplayer_1588460052_c0c104e675_PlaylistManager.class,
                Audioplayer_1588460052_c0c104e675_PlaylistManager.getPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        // Delegates to the manager's buildLoadIntent, so the intent's contents are decided there.
        return Audioplayer_1588460052_c0c104e675_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Read and set through static methods on the manager class, not stored in this screen.
        return Audioplayer_1588460052_c0c104e675_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588460052_c0c104e675_PlaylistManager.setCurrentPlaylist(playlist);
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
    static void showLookupResult(Audioplayer_1588460052_c0c104e675 activity, AudioItem item, LookupResult result) {
        // result must not be null; its trackInfo may be, and ShowTrackInfo then clears artist,
        // album and genre.
        new ShowTrackInfo(activity, item).onTrackInfoLoaded(result.trackInfo);
    }

    /** Puts the info fields into the text of dialog 2. */
    static void updateInfoText(Audioplayer_1588460052_c0c104e675 activity) {
        // String concatenation turns a null field into the word null, e.g. an item with no
        // description ends the text with null.
        activity.infoText = "Title: " + activity.infoTitle + "\nArtist: " + activity.infoArtist
                + "\nAlbum: " + activity.infoAlbum + "\nGenre: " + activity.infoGenre
                + "\n\n" + activity.infoDescription;
    }

    /** The lookup listener. */
    static final class ItemLookupListener implements LookupClient
            .LookupListener {
        ItemLookupListener(Audioplayer_1588460052_c0c104e675 outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /** Hands the lookup result to the activity. */
        @Override
        public final void onLookupResult(LookupResult result) {
            showLookupResult(outer, item, result);
        }

        /** Keeps the error message for the codes -3 and -1. */
        @Override
        public final void onLookupError(String message, int code) {
            // Only these two codes keep their message; other codes are dropped and the previous
            // message stays unchanged.
            if (code == -3 || code == -1) {
                outer.lookupErrorMessage = message;
            }
        }

        final AudioItem item;
        final Audioplayer_1588460052_c0c104e675 outer;
    }

    /** Shows the track info dialog once the track info is available. */
    static final class ShowTrackInfo implements TrackInfoCallback {
        ShowTrackInfo(Audioplayer_1588460052_c0c104e675 outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /** Handle the track info. */
        @Override
        public final void onTrackInfoLoaded(TrackInfo result) {
            // Same steps as ShowBasicInfo, except that removeInfoDialog runs here only after the
            // fields are set.
            outer.removeDialog(3);
            cancelTimeout(outer);
            outer.infoTitle = item.title;
            // With no result, artist, album and genre are cleared so nothing from an earlier track is
            // shown.
            if (result != null) {
                // A TrackInfo with null fields copies those nulls, which updateInfoText then
                // prints as null.
                outer.infoArtist = result.artist;
                outer.infoAlbum = result.album;
                outer.infoGenre = result.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            // Notes are always cleared; dialog 3 is removed before dialog 2 is shown.
            outer.infoNotes = "";
            outer.infoDescription = item.description;
            updateInfoText(outer);
            outer.showingTrackInfo = true;
            removeInfoDialog(outer);
            outer.showDialog(2);
        }

        final AudioItem item;
        final Audioplayer_1588460052_c0c104e675 outer;
    }

    /** Shows the track info dialog with the item's basic info only. */
    static final class ShowBasicInfo implements Runnable {
        ShowBasicInfo(Audioplayer_1588460052_c0c104e675 outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            cancelTimeout(outer);
            removeInfoDialog(outer);
            // Same fields as the loaded callback with no result, so only title and description are
            // filled.
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoNotes = "";
            outer.infoDescription = item.description;
            updateInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final AudioItem item;
        final Audioplayer_1588460052_c0c104e675 outer;
    }

    /** Tells the user that the track info could not be fetched. */
    static final class LookupTimeout implements Runnable {
        LookupTimeout(Audioplayer_1588460052_c0c104e675 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed; the info fields, showingTrackInfo and lookupErrorMessage
            // stay as they were.
            outer.removeDialog(3);
            Toast.makeText(outer,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1588460052_c0c104e675 outer;
    }
}
