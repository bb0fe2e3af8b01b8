package com.melvitec.birdsong.international;

final class Audio233685ShowTrackInfoTask implements Runnable {
    final Audio233685 audio;
    final AudioItem item;

    Audio233685ShowTrackInfoTask(final Audio233685 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo, but updateSeekBar runs before the fields are
        // filled.
        this.audio.removeDialog(3);
        this.audio.hideRefreshItem();
        this.audio.updateSeekBar();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Views are refreshed only after all six fields are set.
        this.audio.refreshAdapter();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
