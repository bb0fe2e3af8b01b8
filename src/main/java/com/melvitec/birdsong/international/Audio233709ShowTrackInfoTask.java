/*
 * Removes dialog 3, stops the refresh animation and calls updatePlaybackUi before any field is
 * set. It then clears artist, album, year and shoutcast to empty strings, refreshes the track
 * list, and sets showingTrackInfo before calling showDialog(2).
 */
package com.melvitec.birdsong.international;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio233709ShowTrackInfoTask implements Runnable {
	final Audio233709 activity;
	final AudioItem item;

	Audio233709ShowTrackInfoTask(Audio233709 activity , AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.updatePlaybackUi();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
