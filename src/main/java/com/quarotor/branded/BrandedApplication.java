/*
 * Keeps state for the whole process: a static handle to the application, the podcast chosen for
 * playback, one ExoPlayer built on first request, and a flag for the chat screen. onCreate sets
 * the static handle, so getContext returns null until the application has been created. isLoaded
 * and isPlaying read the player without building it, so both report false until something has
 * called getmPlayer. isPodcastPlaying joins the two, so it is true only while the player is asked
 * to play and its current item is the selected podcast's exact URL.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.GenericPodcast;

import io.realm.Realm;

/**
 * App-wide state: the selected podcast and the one player that both the stream and the podcasts play through.
 */
public class BrandedApplication extends Application {
    /**
     * Set in onCreate. Static helpers such as StationManager.preferences and
     * PodcastService.savePodcastProgress reach the app through it.
     */
    private static BrandedApplication context;

    private GenericPodcast selectedPodcast;
    private ExoPlayer mPlayer;
    private boolean onChatScreen = false;

    public static BrandedApplication getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Pushes and the players post to this channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one StreamService.playerNotification builds its
            // notifications with. Channels exist only from API 26 (O), which is why the version
            // check is needed.
            NotificationChannel channel = new NotificationChannel("branded_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // Must run before any Realm.getDefaultInstance call, such as those in MainActivity and
        // StationManager.
        Realm.init(this);
    }

    public GenericPodcast getSelectedPodcast() {
        return selectedPodcast;
    }

    /**
     * Called by the code that selects a podcast, before it opens PodcastPlayerFragment.
     */
    public void setSelectedPodcast(GenericPodcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }

    public String getSelectedPodcastURL() {
        return selectedPodcast != null ? selectedPodcast.getAudioURL() : null;
    }

    /**
     * Built once and then reused, so the stream and a podcast replace each other's media item and
     * never play at the same time.
     */
    public ExoPlayer getmPlayer() {
        if (mPlayer == null) {
            mPlayer = new ExoPlayer.Builder(this).build();
        }
        return mPlayer;
    }

    /**
     * Whether the player holds this URL, playing or not.
     */
    public boolean isLoaded(String url) {
        // A null player or a player with no current item counts as not loaded. The match is an
        // exact string comparison with the item's URI, so two URLs that differ by any character,
        // even a trailing slash, count as different.
        MediaItem item = mPlayer != null ? mPlayer.getCurrentMediaItem() : null;
        return url != null && item != null && item.localConfiguration != null
                && url.equals(item.localConfiguration.uri.toString());
    }

    /**
     * Whether the player is asked to play; at the end of an episode it no longer counts.
     */
    public boolean isPlaying() {
        // playWhenReady stays true after the media ends, so the STATE_ENDED check is what makes a
        // finished episode read as not playing.
        return mPlayer != null && mPlayer.getPlayWhenReady() && mPlayer.getPlaybackState() != Player.STATE_ENDED;
    }

    public boolean isPodcastPlaying() {
        return isPlaying() && isLoaded(getSelectedPodcastURL());
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    /**
     * Set by the chat screen while it is in front.
     */
    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }
}
