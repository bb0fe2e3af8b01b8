package com.melvitec.birdsong.international;

/**
 * Fills the outer track info fields for one item from a lookup result, then shows dialog 2 in
 * place of dialog 3.
 */
final class Audio233684TrackInfoListener implements TrackInfoListener {
    final Audio233684 outer;
    final AudioItem item;

    Audio233684TrackInfoListener(Audio233684 audio233684, AudioItem audioitem) {
        outer = audio233684;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3);
        outer.hideRefreshSpinner();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an item lookup.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.updateSeekBar();
        outer.showDialog(2);
    }
}
