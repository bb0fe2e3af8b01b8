package com.melvitec.birdsong.international;

/** Receives a file's tags from a track-info task; null when none could be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
