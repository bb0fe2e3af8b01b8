package com.melvitec.birdsong.international;

final class Audio233685TrackInfoListener implements TrackInfoListener {
    final Audio233685 audio;
    final AudioItem item;

    Audio233685TrackInfoListener(final Audio233685 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.hideRefreshItem();
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, not null.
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
        this.audio.refreshAdapter();
        // The flag is set only after every field and view is filled in.
        this.audio.showingTrackInfo = true;
        this.audio.updateSeekBar();
        this.audio.showDialog(2);
    }
}
