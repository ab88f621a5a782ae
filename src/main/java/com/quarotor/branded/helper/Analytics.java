/*
 * Builds the three Firebase Analytics events the players send: "podcast", "podcast_player" and
 * "streaming_player". Both podcast events carry the episode's title and show, each cut to at most
 * 100 characters by Utility.truncate. getInstance ignores its argument and always returns the same
 * object. Each track call gets FirebaseAnalytics from the context passed to that call.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.GenericPodcast;

import java.util.Locale;

/**
 * The players' analytics events.
 */
public class Analytics {
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static final Analytics instance = new Analytics();

    public static Analytics getInstance(Context context) {
        return instance;
    }

    private static Bundle podcastParams(GenericPodcast podcast) {
        Bundle params = new Bundle();
        // Example: a 120-character title becomes its first 97 characters plus "...", which is 100
        // in all. A null title stays null.
        params.putString("title", Utility.truncate(podcast.getTitle(), 97));
        params.putString("show", Utility.truncate(podcast.getShow(), 97));
        return params;
    }

    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String source, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        // Here source is optional. The two player events put it unconditionally, even when it is
        // null.
        if (source != null) {
            params.putString("source", source);
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, GenericPodcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        // Lowercasing with Locale.ROOT turns AUDIO_PLAYBACK into audio_playback on every device,
        // including those whose locale changes how "I" lowercases.
        params.putString("event", event.name().toLowerCase(Locale.ROOT));
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", params);
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }
}
