/*
 * Runnable bound to one activity and item that closes dialog 3, fills the track info fields from
 * the item alone, and opens dialog 2.
 */
package com.melvitec.birdsong.international;

final class Audio233720ShowTrackInfoTask implements Runnable {
final Audio233720 audio;
final AudioItem item;

Audio233720ShowTrackInfoTask(Audio233720 audio0, AudioItem item) {
    super();
    audio = audio0;
    this.item = item;
}

@Override
public final void run() {
    audio.removeDialog(3);
    audio.hideRefreshAction();
    audio.updateSeekBar();
    audio.trackInfoTitle = item.title;
    // Blanked so an earlier item's values do not carry over.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshPlaylistView();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
}
}
