/*
 * Removes dialog 3 and stops the refresh spinner, then fills the info fields from the item alone.
 * The title and description are copied, and artist, album, year and shoutcast are set to empty
 * strings. It then refreshes the adapter and sets showingTrackInfo before calling showDialog(2).
 */
package com.melvitec.birdsong.international;

final class Audio233711ShowTrackInfoTask implements Runnable {
    private final Audio233711 audio;
    private final AudioItem item;

    Audio233711ShowTrackInfoTask(Audio233711 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopRefreshSpinner();
        // Here the seek bar is updated before the fields are filled.
        this.audio.updateSeekBarState();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshAdapter();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
