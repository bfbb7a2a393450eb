package com.selberix.sdco;

import android.content.Intent;

/** A player screen: the current playlist's tracks in a grid; a tap shows a track's info. */
public class Audioplayer_1588460086_480d83458f extends PlayerScreen {
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
    boolean trackInfoShown;

    public Audioplayer_1588460086_480d83458f() {
        super("480d83458f", Audioplayer_1588460086_480d83458f_PlaylistManager.class,
                Audioplayer_1588460086_480d83458f_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1588460086_480d83458f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588460086_480d83458f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588460086_480d83458f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    LookupClient.LookupListener createLookupListener(AudioItem item) {
        return new Audioplayer_1588460086_480d83458f$16(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audioplayer_1588460086_480d83458f$18(this, item);
    }

    @Override
    Runnable createTimeout() {
        return new Audioplayer_1588460086_480d83458f$19(this);
    }

    /** Hands the lookup result to the track info callback. */
    static void access$3300(Audioplayer_1588460086_480d83458f activity, AudioItem item, LookupResult result) {
        new Audioplayer_1588460086_480d83458f$17(activity, item).onTrackInfoLoaded(result.trackInfo);
    }

    /** Puts the info fields into the text of dialog 2; the fallback ($18) has no location. */
    static void access$5100(Audioplayer_1588460086_480d83458f activity) {
        activity.infoText = "Title: " + activity.trackTitle + "\nArtist: " + activity.trackArtist
                + "\nAlbum: " + activity.trackAlbum + "\nGenre: " + activity.trackGenre
                + "\n\n" + (activity.trackLocation == null ? "" : activity.trackLocation);
    }
}
