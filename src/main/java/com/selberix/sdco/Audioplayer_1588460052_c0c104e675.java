package com.selberix.sdco;

import android.content.Intent;

/** A player screen: the current playlist's tracks in a grid; a tap shows a track's info. */
public class Audioplayer_1588460052_c0c104e675 extends PlayerScreen {
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes, infoDescription;
    boolean showingTrackInfo;

    public Audioplayer_1588460052_c0c104e675() {
        super("c0c104e675", Audioplayer_1588460052_c0c104e675_PlaylistManager.class,
                Audioplayer_1588460052_c0c104e675_PlaylistManager.getPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1588460052_c0c104e675_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588460052_c0c104e675_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588460052_c0c104e675_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    LookupClient.LookupListener createLookupListener(AudioItem item) {
        return new Audioplayer_1588460052_c0c104e675$16(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audioplayer_1588460052_c0c104e675$18(this, item);
    }

    @Override
    Runnable createTimeout() {
        return new Audioplayer_1588460052_c0c104e675$19(this);
    }

    /** Hands the lookup result to the track info callback. */
    static void access$3300(Audioplayer_1588460052_c0c104e675 activity, AudioItem item, LookupResult result) {
        new Audioplayer_1588460052_c0c104e675$17(activity, item).onTrackInfoLoaded(result.trackInfo);
    }

    /** Puts the info fields into the text of dialog 2. */
    static void access$5100(Audioplayer_1588460052_c0c104e675 activity) {
        activity.infoText = "Title: " + activity.infoTitle + "\nArtist: " + activity.infoArtist
                + "\nAlbum: " + activity.infoAlbum + "\nGenre: " + activity.infoGenre
                + "\n\n" + activity.infoDescription;
    }
}
