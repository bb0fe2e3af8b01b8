/*
 * Runnable that shows track info for one AudioItem in Audio233732 from only the item's title and
 * description. It clears dialog 3, the refresh animation and the seek bar state, blanks the other
 * fields, refreshes the playlist and shows dialog 2.
 */
package com.melvitec.birdsong.international;

/*package*/ final class Audio233732ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio233732 audio;

	Audio233732ShowTrackInfoTask(Audio233732 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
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
}
