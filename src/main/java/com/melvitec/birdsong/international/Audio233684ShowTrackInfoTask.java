package com.melvitec.birdsong.international;

/**
 * Shows the track info dialog for one item with only the title and description. All other fields
 * are empty.
 */
final class Audio233684ShowTrackInfoTask implements Runnable {
    final Audio233684 outer;
    final AudioItem item;

    Audio233684ShowTrackInfoTask(Audio233684 audio233684, AudioItem audioitem) {
        outer = audio233684;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideRefreshSpinner();
        // Unlike Audio233684TrackInfoListener, updateSeekBar is called here before the fields are filled and
        // before showingTrackInfo is set.
        outer.updateSeekBar();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
