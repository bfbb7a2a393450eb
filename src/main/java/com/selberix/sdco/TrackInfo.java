/*
 * Immutable artist, album and genre tags; LookupClient stores a missing tag as an empty string.
 */
package com.selberix.sdco;

/** A track's tags. */
final class TrackInfo {
    final String artist, album, genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
