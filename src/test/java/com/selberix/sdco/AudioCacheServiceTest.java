/*
 * Robolectric tests for the audio cache service, which drive it both by intents and through its
 * binder and check its broadcasts, its cache files and files on disk. setUp makes AsyncTasks run
 * inline, resets Host and the service's static map registry, records every broadcast in events,
 * and binds to get the service. Helpers write and read cache files with AudioCacheMap and call
 * Host.runServices() after each service call, so assertions see the started work finished. One
 * test uses a local HTTP server for a real download.
 */
package com.selberix.sdco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static com.selberix.sdco.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A, B and C use the reserved .invalid domain, so they serve only as keys and are never
     * fetched.
     */
    private static final String ACTION = "com.selberix.sdco.AudioCache.action.", EXTRA = "com.selberix.sdco.extra.";
    private static final String A = "http://host.invalid/a.mp3", B = "http://host.invalid/b.mp3", C = "http://host.invalid/c.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    /** The service's broadcasts as "ACTION FILENAME" or "ACTION FROM_URI". */
    private final List<String> events = new ArrayList<>();
    /**
     * The service object reached through its binder, as a bound client would reach it.
     */
    private CacheControl cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // AsyncTasks run at once on the posting thread, so background work finishes inside the
        // call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.reset();
        // The map registry is static too: a fresh one for each test.
        Field maps = AudioCacheService.class.getDeclaredField("audioCacheMaps");
        // getDeclaredField finds the field whatever its access, setAccessible allows the write,
        // and the target is null because the field is static.
        maps.setAccessible(true);
        maps.set(null, null);
        IntentFilter filter = new IntentFilter();
        // Listens to all four of the service's broadcasts; each is recorded in events.
        for (String action : new String[] {"LOADED", "SAVED", "DELETED", "DOWNLOADED"}) {
            filter.addAction("com.selberix.sdco.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getStringExtra(EXTRA + "FILENAME");
                // substring(39) strips the 39-character prefix
                // "com.selberix.sdco.AudioCache.broadcast.", so LOADED with FILENAME d.cache is
                // recorded as "LOADED d.cache"; without a FILENAME the FROM_URI key follows
                // instead.
                events.add(intent.getAction().substring(39) + " " + (name != null ? name : intent.getStringExtra(EXTRA + "FROM_URI")));
            }
        }, filter);
        // This unchecked cast is why setUp suppresses the warning.
        cache = ((LocalBinder<AudioCacheService>) Host.service(AudioCacheService.class).onBind(new Intent())).getService();
    }

    private File track(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        // Fails the test if the file already exists, since createNewFile then returns false.
        assertTrue(file.createNewFile());
        return file;
    }

    /** Writes a cache file that holds each key as downloaded at the path after it. */
    private void writeCache(String filename, String... keysAndPaths) throws Exception {
        AudioCacheMap map = new AudioCacheMap(2000, null);
        for (int i = 0; i < keysAndPaths.length; i += 2) {
            // Each key gets a path and is marked downloaded, so every key reads back with
            // isDownloaded true.
            map.setPath(keysAndPaths[i], keysAndPaths[i + 1]);
            map.setDownloaded(keysAndPaths[i], true);
        }
        // Written under the app's files folder, the same place readCache and the tests' existence
        // checks use.
        map.write(context.getFileStreamPath(filename));
    }

    private AudioCacheMap readCache(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(2000, null);
        map.read(context.getFileStreamPath(filename));
        return map;
    }

    /**
     * Host.runServices() follows the binder call, so tests assert after the work that opening
     * starts.
     */
    private void open(String filename) throws Exception {
        cache.openCache(filename);
        Host.runServices();
    }

    private void start(Intent intent) throws Exception {
        // setClass makes the intent explicit to AudioCacheService whatever action it carries.
        context.startService(intent.setClass(context, AudioCacheService.class));
        Host.runServices();
    }

    @Test
    public void deleteRemovesTheFileByIntentAndThroughTheBinder() throws Exception {
        File a = track("a.mp3"), b = track("b.mp3");
        // Both entries point to real files, so their deletion can be seen on disk.
        writeCache("d.cache", A, a.getPath(), B, b.getPath());
        open("d.cache");
        // A is deleted by intent and B through the binder, whose call must return true.
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", A));
        assertTrue(cache.deleteDownload(B));
        Host.runServices();
        assertFalse(a.exists() || b.exists() || cache.isDownloaded(A) || cache.isDownloaded(B));
        // Order matters: the load's broadcast, then one DELETED per key in the order the deletions
        // were made.
        assertEquals(List.of("LOADED d.cache", "DELETED " + A, "DELETED " + B), events);
    }

    @Test
    public void saveCacheWritesTheFileAndOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        open("s.cache");
        // The status change makes the open cache differ from its file, so the first
        // ONLY_IF_CHANGED save writes it.
        cache.setStatus(A, QUEUED);
        Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        start(onlyIfChanged);
        assertEquals(QUEUED, readCache("s.cache").getItem(A).status);
        // Nothing changed since, so this save broadcasts nothing while the plain SAVE_CACHE after
        // it saves anyway; that gives exactly two SAVED events, and opening the missing s.cache
        // added none.
        start(onlyIfChanged);
        start(new Intent(ACTION + "SAVE_CACHE"));
        assertEquals(List.of("SAVED s.cache", "SAVED s.cache"), events);
        // A change made while a save is under way still counts as unsaved.
        Host.service(AudioCacheService.class).onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 0);
        // The service's command and the saver's queued intent are driven by hand, so the save has
        // begun before C's status is set.
        Host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Thread.sleep(5);
        cache.setStatus(C, QUEUED);
        Host.runServices();
        start(onlyIfChanged);
        // C must be in the file, so the final ONLY_IF_CHANGED save did not treat the cache as
        // unchanged.
        assertEquals(QUEUED, readCache("s.cache").getItem(C).status);
    }

    @Test
    public void loadCacheAndOpenCacheBringTheEntriesBack() throws Exception {
        writeCache("a.cache", A, "/x/a.mp3");
        writeCache("b.cache", B, "/x/b.mp3");
        // LOAD_CACHE by intent and a later openCache of the same file leave A downloaded.
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "a.cache"));
        cache.openCache("a.cache");
        assertTrue(cache.isDownloaded(A));
        // Switching to b.cache replaces the entries: A is gone, and events show a.cache saved and
        // b.cache loaded.
        open("b.cache");
        assertTrue(cache.isDownloaded(B));
        assertFalse(cache.contains(A));
        assertTrue(events.containsAll(List.of("SAVED a.cache", "LOADED b.cache")));
    }

    @Test
    public void mergeCacheTakesTheEntriesInDeletesTheFileAndNeverMergesItAgain() throws Exception {
        writeCache("m.cache", A, "/x/a.mp3");
        writeCache("n.cache", A, "/y/a.mp3", B, "/y/b.mp3");
        open("m.cache");
        // The merge adds B from n.cache, keeps the open cache's own path for A, and deletes
        // n.cache.
        cache.mergeCache("n.cache");
        Host.runServices();
        assertEquals("/y/b.mp3", cache.getPath(B));
        assertEquals("/x/a.mp3", cache.getPath(A)); // the current entry wins
        assertFalse(context.getFileStreamPath("n.cache").exists());
        // A new file under the same name is not merged: C never appears.
        writeCache("n.cache", C, "/y/c.mp3");
        cache.mergeCache("n.cache");
        Host.runServices();
        assertFalse(cache.contains(C));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // Port 0 takes any free port on the loopback address; every request gets a 3-byte
        // audio/mpeg body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[3]);
            exchange.close();
        });
        server.start();
        // The key points at the local server so the download can complete.
        String key = "http://127.0.0.1:" + server.getAddress().getPort() + "/u.mp3";
        try {
            open("u.cache");
            assertTrue(cache.queueDownload(key));
            // The server stops in the finally block, so the download must finish by the end of
            // open("v.cache").
            open("v.cache");
        } finally {
            server.stop(0);
        }
        // The finished download is recorded in u.cache, where it was queued, with its file on
        // disk, while the open v.cache lacks the key.
        AudioCacheMap u = readCache("u.cache");
        assertTrue(u.isDownloaded(key) && new File(u.getPath(key)).exists());
        assertFalse(cache.contains(key));
        assertTrue(events.contains("DOWNLOADED " + key));
    }

    @Test
    public void lookupsThroughTheBinder() throws Exception {
        writeCache("l.cache", A, "/x/a.mp3");
        open("l.cache");
        // A new download gets a path in the cache directory that does not exist yet.
        new File(cache.getCacheDirectory()).mkdirs();
        assertTrue(new File(cache.getCacheDirectory(), "b.mp3").createNewFile());
        assertTrue(cache.queueDownload(B));
        // b.mp3 is taken, so the new path gets a -1 suffix: b-1.mp3 in the cache directory.
        assertEquals(new File(cache.getCacheDirectory(), "b-1.mp3").getPath(), cache.getPath(B));
        assertEquals("b-1.mp3", cache.getFileName(B));
        assertEquals(QUEUED, cache.getItem(B).status);
        assertTrue(cache.contains(B) && !cache.isDownloaded(B));
        assertTrue(cache.isDownloaded(A) && cache.getItem(A).downloaded);
        assertEquals("/x/a.mp3", cache.getPath(A));
        assertFalse(cache.contains(C) || cache.isDownloaded(C));
        // An unknown key gives an empty path, not null.
        assertEquals("", cache.getPath(C));
    }

    @Test
    public void statusesSetWhileLoadingWinOverTheLoadedEntries() throws Exception {
        writeCache("w.cache", A, "/x/a.mp3", B, "/x/b.mp3");
        // openCache without running services, so the status below is set before the file's entries
        // are read in.
        cache.openCache("w.cache");
        cache.setStatus(A, ERROR);
        Host.runServices();
        // A's file entry says downloaded, yet the ERROR set during loading is kept; B, untouched,
        // comes from the file.
        assertEquals(ERROR, cache.getItem(A).status);
        assertTrue(cache.isDownloaded(B));
    }

    @Test
    public void theLeastRecentlyUsedEntryIsEvictedAndItsFileDeleted() throws Exception {
        File old = track("old.mp3");
        // Two slots per entry, so the file holds exactly getCacheSize() entries, a full cache.
        String[] entries = new String[2 * AudioCacheService.getCacheSize()];
        for (int i = 0; i < entries.length; i += 2) {
            entries[i] = "http://host.invalid/" + i;
            // Only the second entry, key at index 2, has a real file, so its deletion can be
            // checked.
            entries[i + 1] = i == 2 ? old.getPath() : "/x/" + i;
        }
        writeCache("e.cache", entries);
        open("e.cache");
        // Reading entry 0 marks it recently used, which leaves entry 2 as the least recently used.
        cache.getItem(entries[0]);
        // Adding C goes one past the size: with size N the keys sit at 0, 2, ..., 2N-2, and after
        // touching 0 the oldest is 2, so it is evicted.
        cache.setStatus(C, QUEUED);
        Host.runServices();
        assertFalse(old.exists() || cache.contains(entries[2]));
        // Entry 0 survived because of the read, and entry 4, next in age, was not evicted.
        assertTrue(cache.contains(entries[0]) && cache.contains(entries[4]));
        assertTrue(events.contains("DELETED " + entries[2]));
    }
}
