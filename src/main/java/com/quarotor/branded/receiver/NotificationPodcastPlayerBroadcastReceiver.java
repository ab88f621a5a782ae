/*
 * Turns the lock-screen play and stop broadcasts of the podcast player into commands for
 * PodcastService. This happens only while BrandedApplication holds a selected podcast; without
 * one, the broadcast does nothing. Each command logs two analytics events, a podcast event and a
 * player event, both for the selected podcast. The action strings are the same ones the stream
 * player receiver handles. Which service reacts therefore depends on which receiver the
 * notification's broadcast targets.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

/**
 * Receiver for podcast player notification actions.
 */
public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            String action = intent.getAction();
            if (action.equals("com.quarotor.thex943.BROADCAST_PLAYER_STOP")) {
                // Without a selected podcast there is nothing to pause and no episode to attach to
                // the analytics events, so the broadcast is dropped.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent stopIntent = new Intent(context, PodcastService.class);
                    stopIntent.setAction("com.quarotor.thex943.ACTION_PLAYER_STOP");
                    // Uses a foreground start because it may run from the background. On API 26+
                    // PodcastService must then call startForeground.
                    ContextCompat.startForegroundService(context, stopIntent);

                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // The player event records the stop as AUDIO_PAUSE, with the lock screen as
                    // the source.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (action.equals("com.quarotor.thex943.BROADCAST_PLAYER_PLAY")) {
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent startIntent = new Intent(context, PodcastService.class);
                    startIntent.setAction("com.quarotor.thex943.ACTION_PLAYER_PLAY");
                    // Same foreground-start rule as the stop branch.
                    ContextCompat.startForegroundService(context, startIntent);

                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // Play is recorded as AUDIO_PLAYBACK for the selected podcast.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
