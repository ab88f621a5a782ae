/*
 * Runs the real MainActivity under Robolectric against a three-station feed served by
 * TestSupport's local server, and checks the station list in each DisplayMode, search, near-me
 * filtering by location, playing a tapped station, feed parsing and when the feed is downloaded.
 * setUp empties the Realm Station and FavoriteStation tables, so each start() triggers a download
 * (as the last test shows); tearDown stops the server. start() waits until the two market rows
 * arrive. open(), tap() and current() act through menu or item clicks, then flush pending fragment
 * transactions and the looper before finding listView again, because a click can replace the
 * fragment and its ListView along with it.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.exoplayer2.ExoPlayer;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.StationManager.DisplayMode;
import com.quarotor.branded.model.FavoriteStation;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.StreamService;
import com.sun.net.httpserver.HttpServer;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import io.realm.Realm;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The station browser's jobs, through RadiopupFragment as MainActivity hosts it, with the feed served locally.
 */
@RunWith(RobolectricTestRunner.class)
public class StationBrowserTest {
    /**
     * Two Boston stations and one in Los Angeles give two market rows. "Talk" and "talk radio" are
     * separate genre strings that differ only in case and suffix.
     */
    private static final String FEED = TestSupport.feed(
            TestSupport.station("wxyz", "Rock 101", "Boston", "Classic Rock", 42.36, -71.06),
            TestSupport.station("wbzt", "Talk 1030", "Boston", "Talk", 42.37, -71.11),
            TestSupport.station("kabc", "Talk 790", "Los Angeles", "talk radio", 34.05, -118.24));

    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Realm.getDefaultInstance().executeTransaction(r -> {
            r.delete(Station.class);
            r.delete(FavoriteStation.class);
        });
        byte[] wav = Files.readAllBytes(Paths.get("src/main/res/raw/push_sound.wav"));
        // The feed is served at /api2/. The wav serves as the stream for wxyz and wbzt, so the
        // player has real audio to play; kabc has no stream.
        server = TestSupport.serve(Map.of("/api2/", FEED.getBytes(StandardCharsets.UTF_8), "/wxyz", wav, "/wbzt", wav));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ListView start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // 2 is the number of markets, so this waits until the download has finished and been
        // parsed.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
        return list;
    }

    private ListView open(DisplayMode mode) {
        start();
        // The menu item ids are taken to be the DisplayMode ordinals.
        shadowOf(activity).clickMenuItem(mode.ordinal());
        return current();
    }

    private ListView current() {
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(getMainLooper()).idle();
        return activity.findViewById(R.id.listView);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Market and genre rows are Strings and station rows are Station objects; any other
            // item type would throw a ClassCastException here.
            rows.add(item instanceof Station ? ((Station) item).getStationName() : (String) item);
        }
        return rows;
    }

    private ListView tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        return current();
    }

    @Test
    public void marketOpensItsStations() {
        // Row 0 is Boston, which lists its two stations, and the tap pushes exactly one back stack
        // entry.
        assertEquals(Arrays.asList("Rock 101", "Talk 1030"), rows(tap(start(), 0)));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void genreOpensStationsContainingIt() {
        ListView genres = open(DisplayMode.genre);
        assertEquals(Arrays.asList("Classic Rock", "Talk", "talk radio"), rows(genres));
        // Tapping "Talk" lists every station whose genre contains it, ignoring case: "Talk 790"
        // matches through "talk radio", while "Classic Rock" is left out.
        assertEquals(Arrays.asList("Talk 1030", "Talk 790"), rows(tap(genres, 1)));
    }

    @Test
    public void favoritesShowStoredFavorites() {
        // A favorite stores only the mount id, which resolves to the kabc station from the feed.
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealm(new FavoriteStation("kabc")));
        assertEquals(Arrays.asList("Talk 790"), rows(open(DisplayMode.favorite)));
    }

    private ListView nearMe(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // A current time keeps this the newest last-known location, which is the one the
        // FusedLocationProviderClient stub returns.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The location must exist before open(), since the near mode reads the last known one when
        // it opens.
        shadowOf(manager).simulateLocation(location);
        return open(DisplayMode.near);
    }

    @Test
    public void nearMeKeepsStationsWithin25Miles() {
        // This point is about a mile and about three miles from the two Boston stations, and
        // thousands of miles from Los Angeles.
        ListView list = nearMe(42.35, -71.05);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Rock 101", "Talk 1030"), rows(list));
    }

    @Test
    public void nearMeWithNoneNearShowsWoops() {
        // This point is more than 3000 miles from every station, so the list stays empty and the
        // near_me_error dialog is shown.
        ListView list = nearMe(51.5, -0.12);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.near_me_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void searchMatchesAnyFieldWithinTheModeAndCloseResets() {
        ListView markets = start();
        SearchView search = activity.findViewById(R.id.searchView);
        search.setQuery("KABC", false);
        // In market mode a query lists matching stations, not markets. "KABC" matches only the
        // mount id kabc, so mount ids are searched too, ignoring case.
        assertEquals(Arrays.asList("Talk 790"), rows(markets));
        search.setQuery("", false);
        // An empty query brings back the market rows.
        assertEquals(Arrays.asList("Boston", "Los Angeles"), rows(markets));

        ListView boston = tap(markets, 0);
        // The fragment was replaced by the tap, so the search view is found again.
        search = activity.findViewById(R.id.searchView);
        search.setQuery("talk", false);
        // The search stays within Boston, so Talk 790 is left out even though it also matches
        // "talk".
        assertEquals(Arrays.asList("Talk 1030"), rows(boston));
        // Closing the search view clears the filter.
        search.setIconified(true);
        assertEquals(Arrays.asList("Rock 101", "Talk 1030"), rows(boston));
    }

    @Test
    public void tapPlaysTheStationsStream() {
        ListView boston = tap(start(), 0);
        ExoPlayer player = BrandedApplication.getContext().getmPlayer();
        for (String mountId : new String[] {"wxyz", "wbzt"}) {
            // Rows are found by name, so the test does not depend on their order.
            tap(boston, rows(boston).indexOf(mountId.equals("wxyz") ? "Rock 101" : "Talk 1030"));
            SharedPreferences prefs = activity.getSharedPreferences("com.quarotor.branded", 0);
            // A tap stores the station's dfpPath from the feed, which TestSupport.station writes
            // as "/dfp/" plus the mount id.
            assertEquals("/dfp/" + mountId, prefs.getString("dfpPath", null));
            Intent intent = shadowOf(activity).getNextStartedService();
            assertEquals(StreamService.class.getName(), intent.getComponent().getClassName());
            // Robolectric only records a started service, so the test builds StreamService from
            // that intent and delivers the start command itself.
            Robolectric.buildService(StreamService.class, intent).create().startCommand(0, 1);
            // The player keeps the https URL; TestSupport's handler serves it from the local path
            // /wxyz or /wbzt.
            assertEquals("https://stream.stations.example/" + mountId,
                    player.getCurrentMediaItem().localConfiguration.uri.toString());
            // Buffering runs on the player's own threads in real time, so this waits until
            // playback actually starts.
            TestSupport.idleUntil(() -> player.isPlaying());
            assertTrue(player.isPlaying());
        }
    }

    @Test
    public void feedOfOneOrManyStationsReplacesTheStoredOnes() {
        StationManager.parseStationData(new XmlToJson.Builder(FEED).build().toJson());
        assertEquals(3, Realm.getDefaultInstance().where(Station.class).findAll().size());
        // A single <station> converts to a JSON object rather than an array, so this checks the
        // other shape. It replaces all three stored stations, leaving Austin as the only market.
        StationManager.parseStationData(new XmlToJson.Builder(TestSupport.feed(
                TestSupport.station("solo", "Solo FM", "Austin", "Jazz", 30.27, -97.74))).build().toJson());
        Station solo = Realm.getDefaultInstance().where(Station.class).findAll().get(0);
        assertEquals(Arrays.asList("solo", "Austin", 30.27), Arrays.asList(solo.getMountId(), solo.getMarket(), solo.getLat()));
        assertEquals(Arrays.asList("Austin"), StationManager.getMarkets());
        // Input that cannot be parsed leaves the stored station in place.
        StationManager.parseStationData(new XmlToJson.Builder("not xml").build().toJson());
        assertEquals(1, Realm.getDefaultInstance().where(Station.class).findAll().size());
    }

    @Test
    public void leavingBeforeTheFeedArrivesDoesNotCrash() {
        CountDownLatch left = new CountDownLatch(1);
        // This path is more specific than TestSupport's "/" context, so it takes over /api2/ and
        // holds the response until the activity has been destroyed.
        server.createContext("/api2/", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            try {
                left.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The whole lifecycle runs while the download is still blocked.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        left.countDown();
        long end = System.currentTimeMillis() + 2000;
        // After the response is released, this runs the looper for two seconds so the late feed
        // reaches the destroyed activity; the test passes if nothing throws.
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void downloadsOnlyWhenStaleEmptyOrUnstampedAndOnline() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.quarotor.branded", 0);
        long fresh = System.currentTimeMillis() - 60_000;
        prefs.edit().putLong("stationData", fresh).commit();
        start();
        // Although the stamp is only a minute old, the empty table still forces a download, which
        // writes a new stamp.
        assertNotEquals("empty table downloads", fresh, prefs.getLong("stationData", 0));
        activity.finish();

        prefs.edit().putLong("stationData", fresh).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The table is filled now, and a one-minute-old stamp means no new download.
        assertEquals("fresh stamp keeps the stored stations", fresh, prefs.getLong("stationData", 0));

        long stale = System.currentTimeMillis() - 7 * 3600_000L;
        prefs.edit().putLong("stationData", stale).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A seven-hour-old stamp does trigger a download, so the staleness limit lies somewhere
        // between one minute and seven hours.
        assertNotEquals("stale stamp downloads", stale, prefs.getLong("stationData", 0));

        prefs.edit().clear().commit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ListView offline = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listView);
        // With no active network nothing is downloaded, even with no stamp, and the stations
        // already stored still show their two markets.
        assertTrue("offline does not download", !prefs.contains("stationData"));
        assertEquals(Arrays.asList("Boston", "Los Angeles"), rows(offline));
    }
}
