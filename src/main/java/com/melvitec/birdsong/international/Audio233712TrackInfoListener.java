/*
 * Handles the tags read for one item: it removes dialog 3, stops the refresh animation, and copies
 * the title and description from the item and the artist, album and year from trackInfo. A null
 * trackInfo leaves those three as empty strings, and shoutcast is always cleared. The seek bar is
 * refreshed only after all fields are set, just before showDialog(2).
 */
package com.melvitec.birdsong.international;

final class Audio233712TrackInfoListener implements TrackInfoListener {
    private final Audio233712 audio;
    private final AudioItem item;

    Audio233712TrackInfoListener(Audio233712 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.melvitec.birdsong.international.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.stopRefreshAnimation();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackList();
        this.audio.showingTrackInfo = true;
        this.audio.refreshSeekBar();
        this.audio.showDialog(2);
    }
}
