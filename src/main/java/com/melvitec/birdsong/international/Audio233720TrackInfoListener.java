/*
 * Fills the Audio233720 track info fields from the tags read for an item and opens dialog 2, after
 * removing dialog 3 and hiding the refresh action. Title and description come from the item, and a
 * null info gives empty artist, album and year. The playlist view and seek bar are refreshed
 * before the dialog shows.
 */
package com.melvitec.birdsong.international;

final class Audio233720TrackInfoListener implements TrackInfoListener {
final Audio233720 audio;
final AudioItem item;

Audio233720TrackInfoListener(Audio233720 audio0, AudioItem item) {
    super();
    audio = audio0;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.hideRefreshAction();
    audio.trackInfoTitle = item.title;
    if ( trackInfo != null )
    {
        audio.trackInfoArtist = trackInfo.artist;
        audio.trackInfoAlbum= trackInfo.album;
        audio.trackInfoYear = trackInfo.year;
    }
    else
    {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshPlaylistView();
    audio.showingTrackInfo = true;
    audio.updateSeekBar();
    audio.showDialog(2);
}
}
