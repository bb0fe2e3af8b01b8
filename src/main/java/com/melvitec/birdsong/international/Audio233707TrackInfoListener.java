/*
 * Callback for one track info lookup. It closes dialog 3, stops the refresh indicator, and fills
 * the activity's info fields from the captured item and the result. It then refreshes the playlist
 * and seek bar and shows dialog 2.
 */
package com.melvitec.birdsong.international;

final class Audio233707TrackInfoListener implements TrackInfoListener {
    final Audio233707 audio;
    final AudioItem item;

    Audio233707TrackInfoListener(Audio233707 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(3);
        this.audio.stopRefreshing();
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Every field is assigned before the views are refreshed, so the refresh shows this item
        // and not the previous one.
        this.audio.refreshPlaylistView();
        // Set before showDialog(2), so the flag already marks the dialog as shown.
        this.audio.showingTrackInfo = true;
        this.audio.updateSeekBar();
        this.audio.showDialog(2);
    }
}
