/*
 * Runnable that shows track info for one AudioItem in Audio233735 from only the item's title and
 * description. It removes dialog 3, hides the refresh action, sets up playback controls, blanks
 * the other fields, refreshes the list and shows dialog 2.
 */
package com.melvitec.birdsong.international;

/*package*/ final class Audio233735ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio233735 audio;

	Audio233735ShowTrackInfoTask(Audio233735 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.setupPlaybackControls();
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
