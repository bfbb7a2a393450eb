/*
 * Holds a playlist's header fields and tracks, and two workers that produce one. PlaylistLoader
 * reads or writes the playlist as one JSON object in the app's private files, with one JSON object
 * per track; PlaylistExpander builds the tracks from parallel string arrays. Both keep progress in
 * a PlaylistLoader.State that another thread may set to CANCELLED, which their loops check between
 * tracks. A file written by save round-trips through load, with null fields left out of the file
 * and read back as null.
 */
package com.selberix.sdco;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** A playlist: its header fields and its tracks. */
class Playlist {
    /**
     * Any of these may be null; load and save keep null fields null.
     */
    String id, name, source, description, author, version, category, updated, artwork, subtitle;
    java.util.List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Loads and saves a playlist file, as JSON, in the app's files folder. */
    static class PlaylistLoader {
        /**
         * PlaylistExpander uses these states too; CANCELLED is set from outside and the track
         * loops check it.
         */
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        volatile State state = State.PENDING;
        /** When the loaded file was saved, in milliseconds. */
        long timestamp;
        /**
         * Set by the saving constructor or by a load that reaches DONE; null otherwise.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        /** A loader for saving the given playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the file; one that is not a playlist leaves the loader FAILED.
         * @throws java.io.FileNotFoundException if the file is missing
         */
        void load(Context context, String filename) throws IOException {
            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException before any state change, so a missing
            // file leaves the loader PENDING.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // A cancel may come before the load starts.
                if (state == State.PENDING)
                    state = State.RUNNING;
                // readLine drops line breaks, so lines are joined directly; valid JSON needs none,
                // since its strings hold no raw line breaks.
                for (String line; (line = reader.readLine()) != null; )
                    text.append(line);
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // timestamp and tracks are required: getLong and getJSONArray throw JSONException
                // when they are absent, marking the load FAILED, while every other field falls
                // back to null through optString.
                timestamp = json.getLong("timestamp");
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.source = json.optString("source", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.version = json.optString("version", null);
                loaded.category = json.optString("category", null);
                loaded.updated = json.optString("updated", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.subtitle = json.optString("subtitle", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops the load between tracks, leaving no playlist.
                for (int i = 0; i < tracks.length() && state != State.CANCELLED; i++) {
                    // getJSONObject throws if an element is not an object, which fails the whole
                    // load rather than skipping that track.
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.description = track.optString("description", null);
                    item.location = track.optString("location", null);
                    item.type = track.optString("type", null);
                    loaded.tracks.add(item);
                }
                // Only an uncancelled load replaces playlist and reaches DONE; a cancel leaves the
                // state CANCELLED and the earlier playlist in place.
                if (state != State.CANCELLED) {
                    playlist = loaded;
                    state = State.DONE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /** Returns the playlist read by load, or null if none was read. */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist to the file, stamped with the current time. */
        void save(Context context, String filename) throws IOException {
            // Needs a playlist: only the saving constructor or an earlier successful load provides
            // one.
            state = State.RUNNING;
            String text;
            try {
                JSONArray tracks = new JSONArray();
                // org.json's put with a null value drops the key, so null fields are left out of
                // the file and load reads them back as null.
                for (AudioItem item : playlist.tracks)
                    tracks.put(new JSONObject().put("title", item.title)
                            .put("description", item.description)
                            .put("location", item.location).put("type", item.type));
                // The time of writing, in milliseconds since the epoch, is what a later load
                // exposes as timestamp.
                text = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("source", playlist.source).put("description", playlist.description)
                        .put("author", playlist.author).put("version", playlist.version)
                        .put("category", playlist.category).put("updated", playlist.updated)
                        .put("artwork", playlist.artwork).put("subtitle", playlist.subtitle)
                        .put("tracks", tracks).toString();
            } catch (JSONException e) {
                // JSON building errors surface as IOException, so callers handle one exception
                // type for both building and writing.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of the same name.
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write(text);
            }
            // Reached only when the write finished without an exception.
            state = State.DONE;
        }
    }

    /** Builds a playlist from arrays of files, titles, descriptions and track types. */
    static class PlaylistExpander {
        String source, description, author, version, category, updated, artwork, subtitle;
        private final Playlist playlist;
        /**
         * Reuses the loader's states; volatile so a cancel from another thread is seen by the
         * running loop.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /**
         * May be called from another thread while expand runs; tracks added before the loop sees
         * it stay in the playlist.
         */
        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        /** Adds one track for each file, matched to the other arrays by index, until cancelled. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = PlaylistLoader.State.RUNNING;
            for (int i = 0; i < files.length && state != PlaylistLoader.State.CANCELLED; i++) {
                AudioItem item = new AudioItem();
                // titles, descriptions and trackTypes must be at least as long as files, since
                // each is read at the same index; three files with two titles throw
                // ArrayIndexOutOfBoundsException on the third track.
                item.location = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                playlist.tracks.add(item);
            }
            // A cancelled expansion stays CANCELLED, though getPlaylist still returns its partial
            // tracks.
            if (state != PlaylistLoader.State.CANCELLED)
                state = PlaylistLoader.State.DONE;
            // Returning this lets a caller chain getPlaylist right after expand.
            return this;
        }

        /** Returns the expanded playlist, with the header fields set on this expander. */
        Playlist getPlaylist() {
            // The header fields are copied on every call, so values changed on the expander after
            // an earlier call overwrite the playlist's.
            playlist.source = source;
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.category = category;
            playlist.updated = updated;
            playlist.artwork = artwork;
            playlist.subtitle = subtitle;
            return playlist;
        }
    }
}
