/*
 * Runnable that closes dialog 3, stops the refresh indicator, and shows dialog 2 for the captured
 * item. Only the item's title and description are used, and every other info field is blanked.
 */
package com.melvitec.birdsong.international;

final class Audio233707ShowTrackInfoTask implements Runnable {
    final Audio233707 audio;
    final AudioItem item;

    Audio233707ShowTrackInfoTask(Audio233707 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopRefreshing();
        this.audio.updateSeekBar();
        this.audio.trackInfoTitle = this.item.title;
        // Empty strings rather than null, the same values the track info listener sets for a null
        // result.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshPlaylistView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
