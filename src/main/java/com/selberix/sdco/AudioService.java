/*
 * Keeps only the last playlist handed in; both callbacks replace it whole, and volatile publishes
 * it across threads.
 */
package com.selberix.sdco;

/** Stand-in: this project has no player, so this only keeps the playlist it is handed. */
class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
