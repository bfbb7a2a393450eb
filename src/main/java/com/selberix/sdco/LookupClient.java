/*
 * Reads the artist, album and genre tags of a track's location off the main thread and reports
 * back on the main thread. lookup starts one shared worker thread on first use, posts the read to
 * it, and posts either a result or an error to a main-looper handler, so the listener is always
 * called on the main thread.
 */
package com.selberix.sdco;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;

/** Reads a track's tags on a worker thread and answers on the main thread. */
final class LookupClient {

    /** Gets the answer of a lookup. */
    interface LookupListener {
        void onLookupResult(LookupResult result);

        /** Code -1: the audio could not be read. */
        void onLookupError(String message, int code);
    }

    /**
     * Created on the first lookup and kept afterwards, so all lookups run one after another on the
     * same HandlerThread.
     */
    private static Handler worker;

    /** Looks up the tags of the item's location. Called on the main thread. */
    static void lookup(AudioItem item, LookupListener listener) {
        if (worker == null) {
            HandlerThread thread = new HandlerThread("LookupClient");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        Handler main = new Handler(Looper.getMainLooper());
        worker.post(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.location);
                String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                retriever.release();
                // Audio without any of these tags gives no track info.
                TrackInfo info = (artist + album + genre).isEmpty() ? null
                        : new TrackInfo(artist, album, genre);
                // A read that finds no tags still counts as a result, not an error: the listener
                // gets a LookupResult whose trackInfo is null.
                main.post(() -> listener.onLookupResult(new LookupResult(info)));
            } catch (RuntimeException | IOException e) {
                // The checked IOException from setDataSource and unchecked errors from the
                // retriever are reported the same way; e.getMessage() may be null.
                main.post(() -> listener.onLookupError(e.getMessage(), -1));
            }
        });
    }

    /** The tag's value, or "" when the audio lacks it. */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
