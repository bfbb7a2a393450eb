/*
 * Drives the two player screens under Robolectric and checks what their track grid and tap dialogs
 * show. open() builds a screen's activity and lets Host run the services it started, so the
 * playlist is in place before anything is read. tap() clicks a row, runs the services again, and
 * returns the latest alert dialog's message, which the tests compare with text built by info().
 * The shadow metadata retriever is seeded per track location before tapping, so each row meets
 * tags, no tags or a failing read.
 */
package com.selberix.sdco;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * open() appends each entry to "com.selberix.sdco.Audioplayer_" to find the activity class,
     * and the first test names the saved playlist after the part following the underscore.
     */
    private static final String[] SCREENS = {"1588460052_c0c104e675", "1588460086_480d83458f"};

    @Before
    public void setUp() throws Exception {
        // Clears the service instances and the broadcast manager singleton, so receivers and state
        // from an earlier test cannot answer here.
        Host.reset();
    }

    /** Opens the screen as Android does, runs the services it starts and returns its grid. */
    private static RecyclerView open(String screen) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName("com.selberix.sdco.Audioplayer_"
                + screen).asSubclass(Activity.class)).setup().get();
        // Robolectric only queues the services the activity starts; running them here fills the
        // grid before it is read.
        Host.runServices();
        // Relies on the grid being the first child of the content view.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // Counts only the child views laid out, not the adapter's item count.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstRunShowsBundledTracksAndSavesThemNextRunLoadsTheFile() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (String screen : SCREENS) {
            // Fetched again on each pass because element 0 is overwritten below.
            String[] bundled = res.getStringArray(R.array.track_titles);
            RecyclerView grid = open(screen);
            assertEquals(Arrays.asList(bundled), titles(grid));
            ColumnGridLayoutManager layout = (ColumnGridLayoutManager) grid.getLayoutManager();
            // The layout must already have applied the span count it computes for 2.
            assertEquals(layout.computeSpanCount(2), layout.getSpanCount());

            // The next run shows what the saved file holds.
            Path file = RuntimeEnvironment.getApplication().getFileStreamPath(
                    screen.substring(11) + "_playlist.json").toPath();
            // Every occurrence of the first title in the saved file becomes "Changed", so
            // reopening shows whether the file or the bundled arrays were used.
            Files.writeString(file, Files.readString(file).replace(bundled[0], "Changed"));
            bundled[0] = "Changed";
            assertEquals(Arrays.asList(bundled), titles(open(screen)));
        }
    }

    @Test
    public void tapShowsTagsBasicInfoFallbackOrTimeOutToast() throws Exception {
        for (String screen : SCREENS) {
            RecyclerView grid = open(screen);
            Activity activity = (Activity) grid.getContext();
            // The screen's manager class is the activity class name plus "_PlaylistManager", and
            // its static getCurrentPlaylist is called by reflection.
            List<AudioItem> tracks = ((Playlist) Class.forName(activity.getClass().getName()
                    + "_PlaylistManager").getDeclaredMethod("getCurrentPlaylist").invoke(null)).tracks;
            // Only this screen puts the track description under the tags; the other puts the
            // location there.
            boolean description = screen.endsWith("c0c104e675"); // else the location is shown
            AudioItem tagged = tracks.get(0), plain = tracks.get(1), bad = tracks.get(2);
            // Shadow metadata is keyed by the location string, so only this track reports artist,
            // album and genre.
            ShadowMediaMetadataRetriever.addMetadata(tagged.location, METADATA_KEY_ARTIST, "Ann");
            ShadowMediaMetadataRetriever.addMetadata(tagged.location, METADATA_KEY_ALBUM, "Dawn");
            ShadowMediaMetadataRetriever.addMetadata(tagged.location, METADATA_KEY_GENRE, "Jazz");
            // Setting this location as the data source throws, which makes the lookup fail.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.location),
                    new IllegalArgumentException("unreadable"));

            assertEquals(info(tagged, "Ann", "Dawn", "Jazz", description ? tagged.description
                    : tagged.location), tap(grid, 0));
            // No metadata was added for this location, so the three tag lines come out empty.
            assertEquals(info(plain, "", "", "", description ? plain.description : plain.location),
                    tap(grid, 1));

            // Unreadable audio: the message is kept, the toast comes at the time-out.
            ShadowToast.reset();
            tap(grid, 2);
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog stays up after the failed read, since the error waits for the
            // time-out.
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            assertEquals("unreadable", ((PlayerScreen) activity).lookupErrorMessage);
            assertNull(ShadowToast.getLatestToast());
            // Advancing the main looper 10 seconds must be enough to fire the lookup's time-out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Had the earlier taps left their time-outs running, they would have added more toasts
            // here.
            assertEquals(1, ShadowToast.shownToastCount()); // earlier lookups stopped their time-outs

            bad.location = null; // nothing to look up: the fallback
            // With a null location the dialog shows at once; on the location screen the last line
            // is then empty.
            assertEquals(info(bad, "", "", "", description ? bad.description : ""), tap(grid, 2));
        }
    }

    private static String tap(RecyclerView grid, int position) throws Exception {
        grid.getChildAt(position).performClick();
        Host.runServices();
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * E.g. title "T" with no tags and last "x" gives "Title: T\nArtist: \nAlbum: \nGenre: \n\nx".
     */
    private static String info(AudioItem item, String artist, String album, String genre, String last) {
        return "Title: " + item.title + "\nArtist: " + artist + "\nAlbum: " + album + "\nGenre: "
                + genre + "\n\n" + last;
    }
}
