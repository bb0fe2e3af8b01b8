/*
 * Runnable that fills the track info fields of Audio233689 from the AudioItem alone, leaving
 * artist, album, year and shoutcast empty, then refreshes the playlist view and opens dialog 2.
 */
package com.melvitec.birdsong.international;

final class Audio233689ShowTrackInfoTask implements Runnable {

	final Audio233689 audio;
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.stopRefreshAnimation();

		// Unlike the listener, the seek bar is updated before the fields are filled.
		audio.updateSeekBar();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio233689ShowTrackInfoTask(Audio233689 radio, AudioItem item) {
		super();
		audio = radio;
		this.item = item;
	}
}
