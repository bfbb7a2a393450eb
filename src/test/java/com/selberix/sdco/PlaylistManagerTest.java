/*
 * Runs LOAD, EXPAND, SAVE and CANCEL against each of the three playlist managers, found by class
 * name, whose methods are reached through call() by name pattern because the managers name them
 * differently. setUp clears the static current playlist and records every broadcast as its action
 * suffix plus status, so run() returns exactly what a batch of started intents announced. Intents
 * are queued together before Host runs them, which is how CANCEL reaches a job still pending.
 */
package com.selberix.sdco;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The playlist jobs, run on each of the three managers as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extra names the managers read and send.
     */
    private static final String EXTRA = "com.selberix.sdco.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each name plus "_PlaylistManager" gives the manager class.
        return Arrays.asList(new Object[][] {{"Audioplayer_1588452744_bbbed6c5d6"},
                {"Audioplayer_1588460052_c0c104e675"}, {"Audioplayer_1588460086_480d83458f"}});
    }

    private final String name;
    private final List<String> got = new ArrayList<>();
    private Class<?> manager;
    private Application app;
    private String prefix;

    public PlaylistManagerTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        manager = Class.forName("com.selberix.sdco." + name + "_PlaylistManager");
        // Matches getPrefix, getPackagePrefix or getActionPrefix, whichever the manager declares.
        prefix = (String) call("get(Package|Action)?Prefix");
        // The cast passes null as one argument instead of as a null varargs array.
        call("setCurrentPlaylist", (Object) null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Drops the prefix and "broadcast." (10 characters): e.g. prefix +
                // "broadcast.ERROR" with STATUS ERROR_LOADING becomes "ERROR ERROR_LOADING".
                got.add(intent.getAction().substring(prefix.length() + 10)
                        + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /** Calls the manager's static method whose name matches the pattern. */
    private Object call(String pattern, Object... args) throws Exception {
        // The first declared method whose name matches is called, so a pattern must fit only one.
        for (Method m : manager.getDeclaredMethods())
            if (m.getName().matches(pattern)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(pattern);
    }

    private Intent intent(String action, String filename) {
        // The explicit component sends startService to the manager; a null filename is passed as
        // it is.
        return new Intent(prefix + "action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the intents as the app would, and returns the broadcasts they gave. */
    private List<String> run(Intent... intents) throws Exception {
        got.clear();
        // All intents are queued before any runs, so later ones arrive while earlier jobs are
        // still pending.
        for (Intent intent : intents)
            app.startService(intent);
        Host.runServices();
        // A copy, so the next run's clear() does not empty a returned list.
        return new ArrayList<>(got);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    /** LOAD. */
    @Test
    public void loadAnnouncesPlaylistOrWhyNot() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("p1", "Mine")).save(app, "fresh.json");
        try (OutputStream out = app.openFileOutput("stale.json", 0)) {
            // A timestamp of 1 makes this file stale.
            out.write("{\"timestamp\":1,\"tracks\":[]}".getBytes());
        }
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        // Fresh through the manager's own intent builder, then stale, missing, unreadable, and a
        // null filename, which gives only an ERROR broadcast.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"),
                run((Intent) call("(create|build)LoadIntent", app, "fresh.json"), intent("LOAD", "stale.json"),
                        intent("LOAD", "gone.json"), intent("LOAD", "bad.json"), intent("LOAD", null)));
        // Only the fresh file became the current playlist.
        assertEquals("p1", current().id);
    }

    /** EXPAND, saving after. */
    @Test
    public void expandFromArraysThenSaveAndLoadBack() throws Exception {
        Playlist playlist = new Playlist("p2", "Bundled");
        playlist.description = "kept";
        call("setCurrentPlaylist", playlist);
        // Tracks are built from four parallel resource arrays, then saved to e.json because
        // SAVE_AFTER_EXPANDING is set.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(intent("EXPAND", "e.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        // The expanded playlist is the very object AudioService plays from.
        assertSame(current(), AudioService.playlist);
        call("setCurrentPlaylist", (Object) null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(intent("LOAD", "e.json")));
        Playlist loaded = current();
        assertEquals("p2 Bundled kept", loaded.id + " " + loaded.name + " " + loaded.description);
        Resources res = app.getResources();
        // One track per file entry; index 1 is checked against the same index of every array.
        assertEquals(res.getStringArray(R.array.track_files).length, loaded.tracks.size());
        AudioItem item = loaded.tracks.get(1);
        assertArrayEquals(new String[] {res.getStringArray(R.array.track_files)[1],
                res.getStringArray(R.array.track_titles)[1],
                res.getStringArray(R.array.track_descriptions)[1],
                res.getStringArray(R.array.track_types)[1]},
                new String[] {item.location, item.title, item.description, item.type});
    }

    /** SAVE. */
    @Test
    public void saveWritesCurrentPlaylistElseError() throws Exception {
        call("setCurrentPlaylist", new Playlist("p3", "Saved"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE", "s.json")));
        assertTrue(app.getFileStreamPath("s.json").exists());
        call("setCurrentPlaylist", (Object) null);
        // With no current playlist, saving ends in ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE", "t.json")));
    }

    /** CANCEL. */
    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("p4", "Other")).save(app, "c.json");
        call("setCurrentPlaylist", new Playlist("p5", "Current"));
        // CANCEL reaches the load before it finishes, so PLAYLIST_LOADED never comes.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"),
                run(intent("LOAD", "c.json"), intent("CANCEL", null)));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"),
                run(intent("EXPAND", null), intent("CANCEL", null)));
        // Neither cancelled job replaced the current playlist: still p5 with no tracks.
        assertEquals("p5 0", current().id + " " + current().tracks.size());
        // The loader itself stops once its state is CANCELLED.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Set before load() starts, so it stops at once.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(app, "c.json");
        assertNull(loader.getPlaylist(app));
    }

    /** The static status checks. */
    @Test
    public void staticChecksReadStoredStatus() throws Exception {
        // A wrapper context shows that the status is read from stored preferences, not from the
        // manager's own state.
        ContextWrapper other = new ContextWrapper(app);
        assertEquals(PlaylistStatus.UNKNOWN, call("readStatus|getStatus", other));
        run(intent("LOAD", "gone.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, call("readStatus|getStatus", other));
        // The preferences file is the prefix without its last character.
        SharedPreferences prefs = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
        // Each entry is the stored status, then the expected isLoadingOrExpanding, isExpanding and
        // isSavingOrExpanding.
        for (String s : new String[] {"LOADING true false false", "EXPANDING true true true",
                "SAVING false false true", "SAVED false false false"}) {
            // commit() writes before the status is read back.
            prefs.edit().putString("STATUS", s.split(" ")[0]).commit();
            assertEquals(s, call("readStatus|getStatus", other) + " "
                    + call("isLoadingOrExpanding", other) + " " + call("isExpanding", other)
                    + " " + call("isSavingOrExpanding", other));
        }
    }
}
