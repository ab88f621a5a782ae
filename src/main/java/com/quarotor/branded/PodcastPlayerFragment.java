/*
 * Shows the selected podcast episode and controls its playback by sending action intents to
 * PodcastService, started as a foreground service, instead of calling the player directly.
 * Playback state and position come back as broadcasts. Two receivers, live only while the fragment
 * is resumed, pass them to onStateChanged and onProgressChanged, which update the play/pause icon,
 * both bars and the time labels. The selected podcast, the player and the playing flags are read
 * from the shared BrandedApplication context on every use, so this fragment keeps no copy of them.
 * Seek bar values are divided by 1000 to get the fraction that PodcastService saves and reports.
 */
package com.quarotor.branded;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.Player;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

/**
 * The fragment owns its Realm reference, its two receivers and its view references. The receivers
 * are registered only between onResume and onPause.
 */
public class PodcastPlayerFragment extends DialogFragment {
    /**
     * Opened in onAttach and closed in onDestroy. Nothing in this class queries it, so it only
     * holds a Realm reference for the fragment's lifetime.
     */
    private Realm realm;
    private View parentView;
    private BroadcastReceiver playerStateReceiver;
    private BroadcastReceiver playerProgressReceiver;

    /**
     * Not created in this class, and every use checks it for null, so buffering shows no dialog
     * unless something assigns one.
     */
    protected ProgressDialog progress;
    protected ImageView podcastImageView;
    protected TextView dateTextView;
    protected TextView showTextView;
    protected TextView titleTextView;
    protected TextView durationTextView;
    protected TextView currentTimeTextView;
    protected ProgressBar progressBar;
    protected SeekBar progressSeekBar;
    protected ImageButton playPauseButton;
    protected ImageButton jumpForwardButton;
    protected ImageButton jumpBackwardButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with realm.close() in onDestroy, so each attach adds one reference to the default
        // Realm and each destroy releases it.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_podcast_player, container, false);

        //Initialize the components
        podcastImageView = parentView.findViewById(R.id.podcastImageView);
        dateTextView = parentView.findViewById(R.id.dateTextView);
        showTextView = parentView.findViewById(R.id.showTextView);
        titleTextView = parentView.findViewById(R.id.titleTextView);
        durationTextView = parentView.findViewById(R.id.durationTextView);
        currentTimeTextView = parentView.findViewById(R.id.currentTimeTextView);
        progressBar = parentView.findViewById(R.id.progressBar);
        progressSeekBar = parentView.findViewById(R.id.progressSeekBar);
        playPauseButton = parentView.findViewById(R.id.playPauseButton);
        jumpForwardButton = parentView.findViewById(R.id.jumpForwardButton);
        jumpBackwardButton = parentView.findViewById(R.id.jumpBackwardButton);
        // The handlers are protected methods, so a subclass can change what each button does.
        playPauseButton.setOnClickListener(v -> playPause());
        jumpForwardButton.setOnClickListener(v -> jumpForward());
        jumpBackwardButton.setOnClickListener(v -> jumpBackward());

        // The initial icon comes from the application-wide playing flag, because no state
        // broadcast can arrive until onResume registers the receiver.
        if (BrandedApplication.getContext().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.podcast_play);
        }

        // Restores both bars from the position PodcastService saved for the selected URL, so
        // reopening the player shows that position instead of zero.
        if (BrandedApplication.getContext().getSelectedPodcastURL() != null) {
            double savedProgress = PodcastService.getPodcastProgress(
                    BrandedApplication.getContext().getSelectedPodcastURL());
            updateProgress(savedProgress);
        }

        refreshMetaData();

        // The seek bar is optional in the layout; without it there is no scrubbing and no scrub
        // analytics.
        if (progressSeekBar != null) {
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {

                    // While dragging, only the time labels change, and they are computed from the
                    // live player's duration, not from a broadcast.
                    if (BrandedApplication.getContext().getmPlayer() != null) {
                        double totalDuration =  BrandedApplication.getContext().getmPlayer().getDuration();
                        // For example, progress 250 with a duration of 200000 gives 0.25 × 200000
                        // = 50000 elapsed, and the duration label then shows 150000 remaining.
                        double currentDuration = (progress / 1000d) * totalDuration;
                        updateDurationAndCurrentTime(totalDuration, currentDuration);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Touching the thumb stops playback through the service so the position does
                    // not move while the user drags. onStopTrackingTouch restarts it.
                    stopPodcastService();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    double progress = seekBar.getProgress();
                    // The thumb position is turned back into a fraction (700 becomes 0.7) and
                    // saved before the play intent is sent.
                    PodcastService.savePodcastProgress(progress / 1000d);
                    startPodcastService();

                    // The scrub event is only tracked when a podcast is selected.
                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                        Analytics.getInstance(getActivity()).trackFirebasePodcastEvent(
                                "scrub", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                    }
                }

            });
        }

        return parentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onResume() {
        super.onResume();

        this.playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without a state extra are ignored. A state that cannot be read falls
                // back to -1, which onStateChanged ignores.
                if (intent.hasExtra("state")) {
                    int state = intent.getIntExtra("state", -1);
                    onStateChanged(state);
                }
            }
        };
        // Registered here and unregistered in onPause, so the UI reacts only while the fragment is
        // resumed. A new receiver object is built on each resume.
        getActivity().registerReceiver(this.playerStateReceiver, new IntentFilter("com.quarotor.thex943.BROADCAST_PLAYER_STATE"));

        this.playerProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("progress")) {
                    // Only the progress extra is required. A missing duration or time defaults to
                    // -1 and is passed to the labels as is.
                    double progress = intent.getDoubleExtra("progress", -1.d);
                    double duration = intent.getDoubleExtra("duration", -1.d);
                    double time = intent.getDoubleExtra("time", -1.d);

                    onProgressChanged(progress, duration, time);
                }
            }
        };
        getActivity().registerReceiver(this.playerProgressReceiver, new IntentFilter("com.quarotor.thex943.BROADCAST_PLAYER_PROGRESS"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null checks only matter if onResume never ran. After that the fields stay set, and
        // each pause unregisters the receivers that the matching resume registered.
        if (this.playerStateReceiver != null) {
            getActivity().unregisterReceiver(this.playerStateReceiver);
        }
        if (this.playerProgressReceiver != null) {
            getActivity().unregisterReceiver(this.playerProgressReceiver);
        }
    }

    /**
     * Click handler for the play/pause button
     */
    protected void playPause() {
        // The branch is chosen by isPodcastPlaying. With no selected podcast neither branch acts,
        // so the icon and analytics stay unchanged.
        if (BrandedApplication.getContext().isPodcastPlaying()) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                stopPodcastService();
                playPauseButton.setImageResource(R.drawable.podcast_play);

                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent(
                        "pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
        } else {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                startPodcastService();
                playPauseButton.setImageResource(R.drawable.podcast_pause);

                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent(
                        "play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
        }
    }

    /**
     * The jump itself is done by the service. The new position appears here only when the next
     * progress broadcast arrives.
     */
    protected void jumpBackward() {
        Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.quarotor.thex943.ACTION_PLAYER_BACKWARD");
        ContextCompat.startForegroundService(getActivity(), intent);
    }
    protected void jumpForward() {
        Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.quarotor.thex943.ACTION_PLAYER_FORWARD");
        ContextCompat.startForegroundService(getActivity(), intent);
    }

    /**
     * The service handles the intent later, so the isPlaying check below sees the state from
     * before this request. The buffering and ready broadcasts update the icon afterwards.
     */
    private void startPodcastService() {
        Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.quarotor.thex943.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), intent);
        if (BrandedApplication.getContext().isPlaying()) {
            if (this.progress != null && this.progress.isShowing()) {
                this.progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        }
    }
    /**
     * Both pausing and scrubbing use this stop action, started the same way as every other action.
     */
    private void stopPodcastService() {
        Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.quarotor.thex943.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), intent);
    }

    /**
     * Update the UI for a player state change (ExoPlayer's playback states)
     */
    private void onStateChanged(int state) {
        // Any other value, including the -1 default, changes nothing.
        if (state == Player.STATE_ENDED) {
            if (this.progress != null && this.progress.isShowing()) {
                this.progress.dismiss();
            }
            // When the episode ends, any dialog is closed and the icon returns to play.
            playPauseButton.setImageResource(R.drawable.podcast_play);
        }
        else if (state == Player.STATE_BUFFERING) {
            // Buffering shows the dialog if one exists and keeps the pause icon, since playback is
            // still requested.
            if (this.progress != null) {
                this.progress.setMessage("Buffering...");
                this.progress.show();
            }
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        }
        else if (state == Player.STATE_READY) {
            if (this.progress != null && this.progress.isShowing()) {
                this.progress.dismiss();
            }
            // In READY the player may be paused, so the icon follows getPlayWhenReady rather than
            // assuming playback.
            if (BrandedApplication.getContext().getmPlayer() != null &&
                    BrandedApplication.getContext().getmPlayer().getPlayWhenReady()) {
                playPauseButton.setImageResource(R.drawable.podcast_pause);
            }
            else {
                playPauseButton.setImageResource(R.drawable.podcast_play);
            }
            // Metadata is refreshed on READY so that a newly selected episode's image and text
            // appear once the player has loaded it.
            refreshMetaData();
        }
        else if (state == Player.STATE_IDLE) {
            if (this.progress != null && this.progress.isShowing()) {
                this.progress.dismiss();
            }
            // IDLE is treated like ENDED: the dialog is closed and the icon shows play.
            playPauseButton.setImageResource(R.drawable.podcast_play);
        }
    }

    /**
     * Both values come from one progress broadcast, so the bars and the labels move together.
     */
    private void onProgressChanged(double progress, double duration, double time) {
        updateProgress(progress);
        updateDurationAndCurrentTime(duration, time);
    }

    private void updateProgress(double currentPosition) {
        if (progressBar != null) {
            // currentPosition is a fraction. For example, 0.4267 gives 43 on the progress bar and
            // 427 on the seek bar.
            int currentPositionInt = (int)Math.round(currentPosition * 100); // by percent
            progressBar.setProgress(currentPositionInt);
        }
        if (progressSeekBar != null) {
            // Setting the seek bar also fires its change listener with fromUser false, which
            // recomputes the labels from the player's own duration.
            int currentPositionInt = (int)Math.round(currentPosition * 1000);
            progressSeekBar.setProgress(currentPositionInt);
        }
    }
    private void updateDurationAndCurrentTime(double totalDuration, double totalCurrentTime) {
        if (durationTextView != null) {
            // The duration label shows time left: a duration of 3600 and a time of 900 give 2700.
            double remainingTime = totalDuration - totalCurrentTime;
            durationTextView.setText(Utility.formatTime(remainingTime));
        }
        if (currentTimeTextView != null) {
            currentTimeTextView.setText(Utility.formatTime(totalCurrentTime));
        }

    }

    /**
     * Display the now playing information
     */
    private void refreshMetaData() {
        //Retrieve the image to the respective object
        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
            GenericPodcast podcastItem = BrandedApplication.getContext().getSelectedPodcast();
            // The same station_image placeholder is used while loading, for an empty URL and on
            // failure. Images are cached in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.station_image)
                    .showImageForEmptyUri(R.drawable.station_image)
                    .showImageOnFail(R.drawable.station_image)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true)
                    .build();
            ImageLoader.getInstance().displayImage(podcastItem.getImageURL(), this.podcastImageView, options);
            //Set metadata
            if (dateTextView != null) {
                String dateDisplayText = PodcastService.getPodcastFormattedDate(podcastItem.getDate());
                // The formatted date is shown in upper case.
                dateTextView.setText(dateDisplayText.toUpperCase());
            }
            // The layout must contain titleTextView. Only the date and show labels are checked for
            // null.
            titleTextView.setText(podcastItem.getTitle());
            if (showTextView != null) {
                showTextView.setText(podcastItem.getShow());
            }
        }
    }

    /**
     * Close the Realm instance
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the reference that onAttach opened.
        realm.close();
    }
}
