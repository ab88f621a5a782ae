/*
 * Starts the app the way the launcher does and checks the first screen. A local HttpServer serves
 * a two-station feed at /api2/. The test checks that the package's launch intent names
 * MainActivity, waits until the browser's list has two rows, and checks them against the two
 * markets in sorted order. The printed title and rows are output only. The server is stopped in
 * finally, even when an assertion fails.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher intent opens MainActivity with the station browser. Prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentShowsStationBrowser() throws Exception {
        String feed = TestSupport.feed(TestSupport.station("wxyz", "Rock 101", "Boston", "Rock", 42.36, -71.06),
                TestSupport.station("kabc", "Talk 790", "Los Angeles", "Talk", 34.05, -118.24));
        HttpServer server = TestSupport.serve(Map.of("/api2/", feed.getBytes(StandardCharsets.UTF_8)));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quarotor.branded");
        // Checks the manifest's launcher entry: the package's launch intent must name
        // MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup runs create, start and resume, so the initial fragment transaction has been
        // committed. try-with-resources closes the controller.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            MainActivity activity = controller.get();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RadiopupFragment);
            ListView list = activity.findViewById(R.id.listView);
            // The rows appear asynchronously, so the test polls instead of asserting straight
            // away.
            TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);

            System.out.println("Screen: " + activity.getTitle());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView row = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
                System.out.println("  " + row.getText());
            }
            // Market mode lists market names, not stations. The sorted order comes from the
            // TreeSet in StationManager.distinct.
            assertEquals("Boston", list.getAdapter().getItem(0));
            assertEquals("Los Angeles", list.getAdapter().getItem(1));
        } finally {
            server.stop(0);
        }
    }
}
