/*
 * Fills the Audio233723 track info fields from the tags read for an item and opens dialog 2, after
 * removing dialog 3 and stopping the refresh animation. Title and description come from the item,
 * and a null info gives empty artist, album and year. The list and seek bar are refreshed before
 * the dialog shows.
 */
package com.melvitec.birdsong.international;

final class Audio233723TrackInfoListener implements TrackInfoListener {
final Audio233723 audio;
final AudioItem item;

Audio233723TrackInfoListener(Audio233723 audio0, AudioItem audioitem) {
    super();
    audio = audio0;
    item = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo) {
    audio.removeDialog(3);
    audio.stopRefreshAnimation();
    audio.trackInfoTitle = item.title;
    if ( trackinfo != null )
    {
        audio.trackInfoArtist = trackinfo.artist;
        audio.trackInfoAlbum= trackinfo.album;
        audio.trackInfoYear = trackinfo.year;
    }
    else
    {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshList();
    audio.showingTrackInfo = true;
    audio.updateSeekBar();
    audio.showDialog(2);
}
}
