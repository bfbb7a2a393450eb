/*
 * Keeps cache entries in an access-ordered LinkedHashMap where any lookup through item() or
 * getItem() counts as use. Getters read a missing key as a new CacheItem.empty() without storing
 * it, while every setter creates the entry first. read and write move the map to and from a JSON
 * array in iteration order, and merge copies another map's entries in. Only setStatus reaches
 * statusListener, and only eviction reaches deleteCallback.
 */
package com.selberix.sdco;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by track URI, least recently used first. Past cacheSize entries the
 * least recently used one is dropped and its downloaded file deleted. Methods are synchronized,
 * since the loader, saver and updater use maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With cacheSize 0 every put is evicted at once, so EMPTY never keeps an entry and its setters
     * change only a detached item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int cacheSize;
    /**
     * The third argument true selects access order: get and put move a key to the end, so
     * iteration runs from least to most recently used. containsKey does not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each insert; e.g. with cacheSize 2, putting a third key evicts the
            // first, while updating an existing key keeps the size at 2 and evicts nothing.
            if (size() <= cacheSize) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // The entry is dropped either way; a file is deleted only when the entry is marked
            // downloaded and its path is not empty.
            if (item.downloaded && item.path.length() > 0) {
                // a delete started by the map
                boolean deleted = new File(item.path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(eldest.getKey(), item.path, deleted);
                }
            }
            return true;
        }
    };

    AudioCacheMap(int cacheSize, DeleteCallback deleteCallback) {
        this.cacheSize = cacheSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Uses get, so an existing entry also becomes most recent; a new one is put last and may evict
     * the eldest.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * items.get reorders, so a lookup counts as use; a missing key returns a new empty item that
     * is not stored.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * With no entry the path is empty, so the name returned is empty too.
     */
    synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Creates a missing entry and reports the change to statusListener.
     */
    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes in the other map's entries; on the same key the other map's entry wins.
     */
    synchronized void merge(AudioCacheMap other) {
        // putAll shares the same CacheItem objects, so later setters on either map change both.
        // The copied keys become most recent, and going past cacheSize evicts and deletes files as
        // any put does.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * A folder of its own on external storage, since the map has no Context.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI's last segment that does not exist yet:
     * "a.mp3", then "a-1.mp3", "a-2.mp3" and so on.
     */
    String createPath(String key) {
        // Example: a last segment a.mp3 gives base a and extension .mp3; a name starting with a
        // dot, such as .x, has its dot at 0, so it keeps no extension and becomes .x-1 on a clash.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * The cache file: a JSON array of entries, least recently used first. Reading adds them.
     */
    synchronized void read(File file) throws IOException, JSONException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // A key that is already present is updated in place and moved to the end; adding
            // beyond cacheSize evicts earlier entries as usual.
            CacheItem item = item(object.getString("key"));
            item.path = object.getString("path");
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            item.downloaded = object.getBoolean("downloaded");
        }
    }

    synchronized void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating entrySet does not reorder, so the file keeps least recently used first and
        // read restores the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("downloaded", item.downloaded));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
