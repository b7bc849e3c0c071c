/*
 * Holds one playlist track as four strings: an id, a display name, a URL to play and lyrics.
 * Implementing Serializable lets an ArrayList of these ride in an Intent extra.
 */
package com.quaroza.mp3streaming.nellakharismafullmp3lirik;

import java.io.Serializable;

/**
 * One track of the playlist that the host hands to PlayerService in the SONGS extra.
 */
public class ItemListTrack implements Serializable {

    /**
     * All four fields are final and set only by the constructor. None is checked for null.
     */
    private final String trackId, trackName, trackUrl, trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
