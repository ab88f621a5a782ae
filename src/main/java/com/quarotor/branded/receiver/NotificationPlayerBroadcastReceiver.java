/*
 * Turns the lock-screen play and stop broadcasts of the stream player into play and stop commands
 * for StreamService, each followed by a Firebase player event with source "lock screen". Any other
 * action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

/**
 * Receiver for stream player notification actions.
 */
public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            String action = intent.getAction();
            if (action.equals("com.quarotor.thex943.BROADCAST_PLAYER_STOP")) {
                Intent stopIntent = new Intent(context, StreamService.class);
                stopIntent.setAction("com.quarotor.thex943.ACTION_PLAYER_STOP");
                // startForegroundService is used because the command may arrive while the app is
                // in the background. On API 26+ that requires a foreground start, which
                // StreamService must follow with startForeground.
                ContextCompat.startForegroundService(context, stopIntent);

                // A stop is recorded as "pause" in analytics.
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (action.equals("com.quarotor.thex943.BROADCAST_PLAYER_PLAY")) {
                Intent startIntent = new Intent(context, StreamService.class);
                startIntent.setAction("com.quarotor.thex943.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, startIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
