/*
 * Immutable holder passed from LookupClient to onLookupResult on the main thread.
 */
package com.selberix.sdco;

/** The answer of a lookup: the track's info, or null when the audio holds no tags. */
final class LookupResult {
    final TrackInfo trackInfo;

    LookupResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
