/*
 * Handles each command in a fixed order: it posts the foreground notification first, then acts on
 * PLAY, STOP, FORWARD or BACKWARD. Without a selected podcast or an action it does nothing more.
 * PLAY resumes from the stored fraction through seekToFraction, which puts the seek off until the
 * player knows the duration. The player listener starts the progress loop when playback begins,
 * and updateProgress ends the loop once playback stops or another URL is loaded. The player is the
 * application's shared one, so it outlives the service.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plays the selected podcast through the app's player, in the foreground, and broadcasts its state and, about once
 * a second while playing, its progress. The position is kept per podcast URL as a fraction of the episode.
 */
public class PodcastService extends Service {
    /**
     * Jump size in milliseconds: 15 s.
     */
    private static final long JUMP = 15000;

    /**
     * progressUpdate is a single Runnable instance, so removeCallbacks can drop a tick that is
     * already queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdate = this::updateProgress;
    private ExoPlayer player;
    /**
     * -1 means no seek is pending. A value of 0 or more is applied at the next STATE_READY.
     */
    private double pendingFraction = -1;

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // seekToFraction resets pendingFraction to -1 once the duration is known, so the
            // deferred seek runs only once.
            if (state == Player.STATE_READY && pendingFraction >= 0) {
                seekToFraction(pendingFraction);
            }
            // Sent for every state change of the shared player, including while it holds the
            // stream.
            sendBroadcast(new Intent("com.quarotor.thex943.BROADCAST_PLAYER_STATE").putExtra("state", state));
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying) {
                // The loop only needs starting. On pause, updateProgress stops re-posting by
                // itself.
                updateProgress();
            }
        }
    };

    public static double getPodcastProgress(String url) {
        // Returns 0 when nothing is stored. The value goes through a float, so 0.4 comes back as
        // about 0.4000000060.
        return StationManager.preferences().getFloat(url, 0f);
    }

    /**
     * Saves the fraction for the selected podcast.
     */
    public static void savePodcastProgress(double fraction) {
        // The key is the selected podcast's URL, whatever the player holds. updateProgress checks
        // isLoaded before calling this.
        String url = BrandedApplication.getContext().getSelectedPodcastURL();
        if (url != null) {
            StationManager.preferences().edit().putFloat(url, (float) fraction).apply();
        }
    }

    public static String getPodcastFormattedDate(Date date) {
        return date != null ? new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(date) : "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = BrandedApplication.getContext().getmPlayer();
        player.addListener(listener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication app = BrandedApplication.getContext();
        GenericPodcast podcast = app.getSelectedPodcast();
        // This runs before any early return, because a service started with startForegroundService
        // must call startForeground even for a command that does nothing. Id 2 keeps this
        // notification apart from StreamService's id 1.
        startForeground(2, StreamService.playerNotification(this,
                podcast != null ? podcast.getTitle() : "", NotificationPodcastPlayerBroadcastReceiver.class));

        String url = app.getSelectedPodcastURL();
        String action = intent != null ? intent.getAction() : null;
        if (url == null || action == null) {
            return START_NOT_STICKY;
        }
        // Checked before the switch, so PLAY on the URL already loaded skips setMediaItem and
        // prepare, which would reload it from the start.
        boolean loaded = app.isLoaded(url);
        switch (action) {
            case "com.quarotor.thex943.ACTION_PLAYER_PLAY":
                if (!loaded) {
                    player.setMediaItem(MediaItem.fromUri(url));
                    player.prepare();
                }
                // Seeks even when the URL is already loaded, so PLAY always resumes from the
                // stored fraction. Example: 0.5 of a 300 ms episode is 150 ms.
                seekToFraction(getPodcastProgress(url));
                player.play();
                break;
            case "com.quarotor.thex943.ACTION_PLAYER_STOP":
                // This pauses even when the stream is loaded. Progress is saved only when this
                // podcast is loaded, so the stream's position never overwrites it.
                player.pause();
                if (loaded) {
                    updateProgress();
                }
                break;
            case "com.quarotor.thex943.ACTION_PLAYER_FORWARD":
            case "com.quarotor.thex943.ACTION_PLAYER_BACKWARD":
                if (loaded) {
                    // FORWARD and BACKWARD share this branch; the sign comes from how the action
                    // ends.
                    long jump = action.endsWith("FORWARD") ? JUMP : -JUMP;
                    player.seekTo(jumpTarget(player.getCurrentPosition(), player.getDuration(), jump));
                    // Saves the new position right away, since a paused player has no loop to do
                    // it.
                    updateProgress();
                }
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * The position a jump lands on, kept within the episode.
     */
    static long jumpTarget(long position, long duration, long jump) {
        // Example: from 120 ms back 15000 gives -14880, clamped to 0. From 0 forward with a 300 ms
        // duration gives 300. With TIME_UNSET, 50000 + 15000 stays 65000.
        long target = Math.max(0, position + jump);
        return duration == C.TIME_UNSET ? target : Math.min(duration, target);
    }

    /**
     * Seeks now when the duration is known, else once the player is ready.
     */
    private void seekToFraction(double fraction) {
        // getDuration returns C.TIME_UNSET until the media's length is known, for example right
        // after prepare.
        long duration = player.getDuration();
        if (duration == C.TIME_UNSET) {
            pendingFraction = fraction;
        } else {
            pendingFraction = -1;
            // Example: 0.4 of a 300 ms duration is 120 ms; the cast drops any fraction.
            player.seekTo((long) (fraction * duration));
        }
    }

    /**
     * Saves and broadcasts the selected podcast's progress, and again in a second while it plays.
     */
    private void updateProgress() {
        // Dropping a queued tick first keeps the command calls and the loop from running two loops
        // at once.
        handler.removeCallbacks(progressUpdate);
        long duration = player.getDuration();
        // Stops when the player holds another URL, such as the stream, or has no positive
        // duration. That avoids dividing by zero and writing the wrong key.
        if (!BrandedApplication.getContext().isLoaded(BrandedApplication.getContext().getSelectedPodcastURL())
                || duration <= 0) {
            return;
        }
        double time = player.getCurrentPosition();
        // Example: 150 ms of 300 ms gives 0.5. All three extras are sent as doubles.
        double fraction = time / duration;
        savePodcastProgress(fraction);
        sendBroadcast(new Intent("com.quarotor.thex943.BROADCAST_PLAYER_PROGRESS")
                .putExtra("progress", fraction)
                .putExtra("duration", (double) duration)
                .putExtra("time", time));
        // Re-posts only while playing, so a pause or the end of the episode stops the loop after
        // this last save.
        if (player.isPlaying()) {
            handler.postDelayed(progressUpdate, 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressUpdate);
        // Only the listener is removed. The shared player keeps its item and its play state.
        player.removeListener(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
