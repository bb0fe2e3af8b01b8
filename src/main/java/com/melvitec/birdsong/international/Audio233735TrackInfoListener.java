/*
 * Receives track info for one AudioItem and fills Audio233735's track info fields, then shows
 * dialog 2. The title and description always come from the item; artist, album and year come from
 * the TrackInfo.
 */
package com.melvitec.birdsong.international;

/*package*/ final class Audio233735TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio233735 audio;

	Audio233735TrackInfoListener(Audio233735 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideRefreshAction();

		audio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.setupPlaybackControls();
		audio.showDialog(2);
	}
}
