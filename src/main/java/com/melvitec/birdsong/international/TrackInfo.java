package com.melvitec.birdsong.international;

/** A file's tags, as a track-info task hands them to a {@link TrackInfoListener}. */
public class TrackInfo {
    public String artist, album, year;
}
