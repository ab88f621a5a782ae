/*
 * Immutable holder for one episode, with every field set once in the constructor. The audio URL is
 * what BrandedApplication.isLoaded compares against the player's item, and it is the key
 * PodcastService stores progress under. Analytics truncates the title and show. Any field may be
 * null; PodcastService.getPodcastFormattedDate turns a null date into "".
 */
package com.quarotor.branded.model;

import java.util.Date;

/**
 * A podcast episode.
 */
public class GenericPodcast {
    private final String title;
    private final String show;
    private final Date date;
    private final String imageURL;
    private final String audioURL;

    public GenericPodcast(String title, String show, Date date, String imageURL, String audioURL) {
        this.title = title;
        this.show = show;
        this.date = date;
        this.imageURL = imageURL;
        this.audioURL = audioURL;
    }

    public String getTitle() {
        return title;
    }

    public String getShow() {
        return show;
    }

    public Date getDate() {
        return date;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getAudioURL() {
        return audioURL;
    }
}
