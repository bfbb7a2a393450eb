/*
 * Opens each player screen the way a user would start it, lets Host run the services it starts,
 * and prints the titles its track grid shows, so the app can be looked at without a device.
 */
package com.selberix.sdco;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host: opens each player screen, runs the services it starts
 * and prints the titles in its track grid. A launcher, not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        for (Class<? extends Activity> screen : java.util.List.of(
                Audioplayer_1588460052_c0c104e675.class, Audioplayer_1588460086_480d83458f.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // Without running the services the grid would not yet hold the playlist.
            Host.runServices();
            RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println(screen.getSimpleName() + ":");
            // Prints only the rows laid out in the grid.
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            }
        }
    }
}
