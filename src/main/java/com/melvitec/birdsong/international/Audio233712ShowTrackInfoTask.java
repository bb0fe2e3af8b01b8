/*
 * Removes dialog 3 and stops the refresh animation, then fills the info fields from the item
 * alone. The title and description are copied, and artist, album, year and shoutcast become empty
 * strings. It then refreshes the track list and sets showingTrackInfo before calling
 * showDialog(2).
 */
package com.melvitec.birdsong.international;

final class Audio233712ShowTrackInfoTask implements Runnable {
    private final Audio233712 audio;
    private final AudioItem item;

    Audio233712ShowTrackInfoTask(Audio233712 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopRefreshAnimation();
        // Here the seek bar is refreshed before the fields are filled.
        this.audio.refreshSeekBar();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackList();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
