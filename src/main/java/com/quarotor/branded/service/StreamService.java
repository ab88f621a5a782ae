/*
 * STOP pauses; any other action only refreshes the notification. The shared player means starting
 * the stream replaces a loaded podcast, and a podcast PLAY replaces the stream. playerNotification
 * is also used by PodcastService. Each service passes its own receiver class, so the
 * notification's buttons reach the right one.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the saved stream URL through the app's player, in the foreground.
 */
public class StreamService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every command goes to the foreground
        startForeground(1, playerNotification(this, getString(R.string.app_name), NotificationPlayerBroadcastReceiver.class));

        ExoPlayer player = BrandedApplication.getContext().getmPlayer();
        String action = intent != null ? intent.getAction() : null;
        if ("com.quarotor.thex943.ACTION_PLAYER_PLAY".equals(action)) {
            // When no stream URL is stored, PLAY leaves the player as it is.
            String url = StationManager.getStreamUrl();
            if (url != null) {
                // A URL that is already loaded is not set again, so a paused stream resumes
                // instead of buffering from the start.
                if (!BrandedApplication.getContext().isLoaded(url)) {
                    player.setMediaItem(MediaItem.fromUri(url));
                    player.prepare();
                }
                player.play();
            }
        } else if ("com.quarotor.thex943.ACTION_PLAYER_STOP".equals(action)) {
            player.pause();
        }
        return START_NOT_STICKY;
    }

    /**
     * A player notification whose play and pause actions are broadcasts to the given receiver.
     */
    static Notification playerNotification(Context context, String title, Class<?> receiver) {
        return new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setOngoing(true)
                .addAction(R.drawable.podcast_play, context.getString(R.string.play),
                        broadcast(context, receiver, "com.quarotor.thex943.BROADCAST_PLAYER_PLAY"))
                .addAction(R.drawable.podcast_pause, context.getString(R.string.pause),
                        broadcast(context, receiver, "com.quarotor.thex943.BROADCAST_PLAYER_STOP"))
                .build();
    }

    private static PendingIntent broadcast(Context context, Class<?> receiver, String action) {
        // An explicit component intent, so only the named receiver gets it; the action tells play
        // from stop.
        Intent intent = new Intent(context, receiver).setAction(action);
        // Both buttons use request code 0 and the same receiver, but their different actions keep
        // the two PendingIntents distinct. FLAG_IMMUTABLE is required when targeting API 31 and
        // later.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
