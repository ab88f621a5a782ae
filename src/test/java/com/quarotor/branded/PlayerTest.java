/*
 * Runs podcast and stream playback on a real ExoPlayer fed from a local HttpServer that serves the
 * app's push_sound WAV. Services are built with ServiceController and do not start on their own.
 * Each step takes the next service intent the app started, checks its action and delivers it with
 * startCommand, so every step also asserts what the UI or a receiver asked for. Results are read
 * from the services' broadcasts, the stored progress and the analytics log lines. The last test
 * checks the jump and time arithmetic directly.
 */
package com.quarotor.branded;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The players: the podcast dialog, the services playing a served WAV, lock-screen buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The selected podcast's audio URL, and so also the key its progress is stored under.
     */
    private static final String URL = "https://podcasts.example/ep.wav";
    /**
     * Prefixes joined with a suffix, such as ACT + "PLAY". ACT is for service actions. TAP is for
     * notification broadcasts and for the services' STATE and PROGRESS broadcasts.
     */
    private static final String ACT = "com.quarotor.thex943.ACTION_PLAYER_";
    private static final String TAP = "com.quarotor.thex943.BROADCAST_PLAYER_";
    /**
     * The shared ending of the expected podcast_player log lines.
     */
    private static final String SHOW = "show=The Show, source=lock screen, title=Episode 1}";

    private HttpServer server;
    private BrandedApplication app;
    private ExoPlayer player;

    @Before
    public void setUp() throws Exception {
        // The path is relative, so it resolves against the working directory, which must be the
        // module root.
        server = TestSupport.serve(Map.of("/ep.wav", Files.readAllBytes(Paths.get("src/main/res/raw/push_sound.wav"))));
        app = BrandedApplication.getContext();
        player = app.getmPlayer();
    }

    @After
    public void tearDown() {
        // Releases the shared player built by getmPlayer, so its playback threads end with the
        // test.
        player.release();
        server.stop(0);
    }

    private void select() {
        // GregorianCalendar months start at 0, so month index 0 is January.
        app.setSelectedPodcast(new GenericPodcast("Episode 1", "The Show",
                new GregorianCalendar(2020, 0, 5).getTime(), null, URL));
    }

    private void run(ServiceController<?> service, String action) {
        // getNextStartedService removes the intent from the queue, so each run consumes one start
        // request. The test fails if that request has a different action.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ACT + action, intent.getAction());
        // Calls onStartCommand directly, with flags 0 and startId 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    private List<Intent> sent(String name) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (TAP + name).equals(i.getAction())).collect(Collectors.toList());
    }

    private boolean state(int state) {
        // A missing extra reads as 0. The states tested are 3 (Player.STATE_READY) and 4
        // (Player.STATE_ENDED).
        return sent("STATE").stream().anyMatch(i -> i.getIntExtra("state", 0) == state);
    }

    private static List<String> events() {
        // The lines come back in the order they were logged. Assertions compare the whole list, so
        // an extra or a missing event fails the test.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static String podcast(String action) {
        return "podcast {action=" + action + ", show=The Show, title=Episode 1}";
    }

    private static int icon(ImageView view) {
        // The resource id the drawable was created from, so it can be compared with R.drawable
        // ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Both notification actions go explicitly to the receiver; returns pause. */
    private static Intent pauseAction(ServiceController<?> service, Class<?> receiver) {
        Notification.Action[] actions = shadowOf(service.get()).getLastForegroundNotification().actions;
        for (Notification.Action action : actions) {
            assertEquals(receiver.getName(), shadowOf(action.actionIntent).getSavedIntent().getComponent().getClassName());
        }
        // Index 1 because playerNotification adds play first and pause second.
        return shadowOf(actions[1].actionIntent).getSavedIntent();
    }

    @Test
    public void podcastDialogShowsAndDrivesService() {
        select();
        // This is stored under URL because select() ran first; with no selection,
        // savePodcastProgress stores nothing.
        PodcastService.savePodcastProgress(0.25);
        PodcastPlayerFragment dialog = new PodcastPlayerFragment();
        dialog.show(Robolectric.buildActivity(MainActivity.class).setup().get().getSupportFragmentManager(), "player");
        shadowOf(getMainLooper()).idle();
        assertEquals("JANUARY 5, 2020 Episode 1 The Show",
                dialog.dateTextView.getText() + " " + dialog.titleTextView.getText() + " " + dialog.showTextView.getText());
        assertEquals(R.drawable.station_image, icon(dialog.podcastImageView));
        // The stored 0.25 is expected to show as 25 on the dialog's progress bar.
        assertEquals(25, dialog.progressBar.getProgress());

        // A hand-made progress broadcast. Its 30000 ms time is formatTime's "0:30".
        app.sendBroadcast(new Intent(TAP + "PROGRESS").putExtra("progress", 0.5)
                .putExtra("duration", 90000d).putExtra("time", 30000d));
        shadowOf(getMainLooper()).idle();
        assertEquals("0:30 1:00", dialog.currentTimeTextView.getText() + " " + dialog.durationTextView.getText());

        // create() runs onCreate, which registers the listener on the shared player before any
        // command.
        ServiceController<PodcastService> service = Robolectric.buildService(PodcastService.class).create();
        dialog.playPauseButton.performClick();
        // The click asked for PLAY. Running it loads URL, seeks to 0.25 once the player is ready,
        // and plays.
        run(service, "PLAY");
        assertEquals(R.drawable.podcast_pause, icon(dialog.playPauseButton));
        // Waits for STATE_ENDED (4). The WAV is short, so it plays to the end, and the button is
        // then expected to show play again.
        TestSupport.idleUntil(() -> state(4));
        assertEquals(R.drawable.podcast_play, icon(dialog.playPauseButton));
        dialog.playPauseButton.performClick();
        // This PLAY request is removed from the queue without being run, so the player stays
        // ended.
        assertEquals(ACT + "PLAY", shadowOf(app).getNextStartedService().getAction());

        SeekBar seekBar = dialog.progressSeekBar;
        // Starting a touch on the seek bar is expected to ask for STOP, which run then checks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        run(service, "STOP");
        seekBar.setProgress(400);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Releasing at 400 is expected to store 0.4. Storage goes through a float, hence the 1e-6
        // tolerance.
        assertEquals(0.4, PodcastService.getPodcastProgress(URL), 1e-6);
        // PLAY now seeks to 0.4 of the duration, about 120 ms of the roughly 300 ms WAV.
        run(service, "PLAY");
        dialog.playPauseButton.performClick();
        run(service, "STOP");

        dialog.jumpBackwardButton.performClick();
        // Backward from about 120 ms: 120 - 15000 is below 0, so jumpTarget clamps the position to
        // 0.
        run(service, "BACKWARD");
        assertEquals(0, player.getCurrentPosition());
        dialog.jumpForwardButton.performClick();
        // Forward from 0: 15000 is past the duration, so the min in jumpTarget lands on the
        // duration; 2 ms of slack is allowed.
        run(service, "FORWARD");
        assertEquals(player.getDuration(), player.getCurrentPosition(), 2);
        // PodcastService itself logs nothing, so the whole expected sequence is play, play, scrub
        // and pause from the dialog.
        assertEquals(List.of(podcast("play"), podcast("play"), podcast("scrub"), podcast("pause")), events());
    }

    @Test
    public void podcastServicePlaysFromSavedFraction() {
        BroadcastReceiver lock = new NotificationPodcastPlayerBroadcastReceiver();
        // With no podcast selected, the receiver is expected to start no service, as the next line
        // asserts.
        lock.onReceive(app, new Intent(TAP + "PLAY"));
        assertNull(shadowOf(app).getNextStartedService());
        select();
        // Storing 0.5 makes PLAY resume halfway through.
        PodcastService.savePodcastProgress(0.5);
        lock.onReceive(app, new Intent(TAP + "PLAY"));
        ServiceController<PodcastService> service = Robolectric.buildService(PodcastService.class).create();
        // URL is not loaded yet, so PLAY sets and prepares it. seekToFraction(0.5) finds the
        // duration unset and stores it as pending. At STATE_READY the listener seeks to 0.5 of
        // about 300 ms, around 150 ms.
        run(service, "PLAY");
        TestSupport.idleUntil(() -> state(4));
        Intent progress = sent("PROGRESS").get(0);
        assertEquals(300, progress.getDoubleExtra("duration", 0), 5);
        // The first progress broadcast comes when playback starts, after the deferred seek, so it
        // sits near 0.5. The 0.45 bound leaves slack.
        assertTrue(progress.getDoubleExtra("progress", 0) >= 0.45);

        // Sends the notification's own pause intent to the receiver, as a tap on the lock screen
        // would.
        lock.onReceive(app, pauseAction(service, NotificationPodcastPlayerBroadcastReceiver.class));
        run(service, "STOP");
        assertFalse(player.getPlayWhenReady());
        // STOP arrives after the end, so updateProgress stores position over duration, about 1.
        assertEquals(1, PodcastService.getPodcastProgress(URL), 0.01);
        assertEquals(List.of(podcast("play"), "podcast_player {event=audio_playback, " + SHOW,
                podcast("pause"), "podcast_player {event=audio_pause, " + SHOW), events());
    }

    @Test
    public void streamServicePlaysFromLockScreen() {
        // The mount id is formatted into the stream_url resource and the result stored, which is
        // what StreamService plays.
        StationManager.saveStreamUrl("ep.wav");
        BroadcastReceiver lock = new NotificationPlayerBroadcastReceiver();
        lock.onReceive(app, new Intent(TAP + "PLAY"));
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class).create();
        run(service, "PLAY");
        // A state of 3 or more means READY or ENDED; either one shows the URL was loaded and
        // prepared.
        TestSupport.idleUntil(() -> player.getPlaybackState() >= 3);
        // isLoaded compares the current item's URI with the stored stream URL exactly.
        assertTrue(app.isLoaded(StationManager.getStreamUrl()) && player.getPlayWhenReady());

        lock.onReceive(app, pauseAction(service, NotificationPlayerBroadcastReceiver.class));
        run(service, "STOP");
        assertFalse(player.getPlayWhenReady());
        assertEquals(List.of("streaming_player {action=play, source=lock screen}",
                "streaming_player {action=pause, source=lock screen}"), events());
    }

    @Test
    public void jumpAndTimeRules() throws Exception {
        // jumpTarget is package-private in the service package, so the test reaches it through
        // reflection. It is static, so invoke takes null as the target.
        Method jump = PodcastService.class.getDeclaredMethod("jumpTarget", long.class, long.class, long.class);
        jump.setAccessible(true);
        // With TIME_UNSET there is no upper clamp: 50000 + 15000 = 65000.
        assertEquals(65000L, jump.invoke(null, 50000L, C.TIME_UNSET, 15000L));

        // -1 is clamped to 0 ms, which is 0 s.
        assertEquals("0:00", Utility.formatTime(-1));
        // 3725000 ms is 3725 s: 1 hour, 62 minutes (2 after mod 60) and 5 seconds.
        assertEquals("1:02:05", Utility.formatTime(3725000));
    }
}
