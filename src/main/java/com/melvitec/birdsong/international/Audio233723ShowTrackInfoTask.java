/*
 * Runnable bound to one activity and item that closes dialog 3, fills the track info fields from
 * the item alone, and opens dialog 2.
 */
package com.melvitec.birdsong.international;

final class Audio233723ShowTrackInfoTask implements Runnable {
final Audio233723 audio;
final AudioItem item;

Audio233723ShowTrackInfoTask(Audio233723 audio0, AudioItem audioitem) {
    super();
    audio = audio0;
    item = audioitem;
}

@Override
public final void run() {
    audio.removeDialog(3);
    audio.stopRefreshAnimation();
    // The seek bar refresh comes before the field writes here.
    audio.updateSeekBar();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshList();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
}
}
