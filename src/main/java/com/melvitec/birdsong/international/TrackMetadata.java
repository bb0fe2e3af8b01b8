package com.melvitec.birdsong.international;

/**
 * What the track-info tasks find out about a track: a live stream's server figures and title, or
 * a file's tags. {@link #empty()} is the one "nothing found" value, compared by reference.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate, online;
    public String title, artist, album, year;

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return title != null ? title : "";
    }
}
