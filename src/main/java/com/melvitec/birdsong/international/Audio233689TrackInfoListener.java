/*
 * Copies a TrackInfo result for one AudioItem into the track info fields of Audio233689 and opens
 * dialog 2; a null TrackInfo leaves artist, album and year empty.
 */
package com.melvitec.birdsong.international;

final class Audio233689TrackInfoListener implements TrackInfoListener {

	final Audio233689 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is cleared on both branches, and title and description always come from the
		// item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.updateSeekBar();
		audio.showDialog(2);
	}

	Audio233689TrackInfoListener(Audio233689 radio, AudioItem item) {
		super();
		audio = radio;
		this.item = item;
	}
}
