/*
 * One-method callback that takes a TrackInfo, which may be null.
 */
package com.selberix.sdco;

/** Gets a track's info, or null when it has none. */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo result);
}
