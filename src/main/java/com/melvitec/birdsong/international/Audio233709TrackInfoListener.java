/*
 * Removes dialog 3 and stops the refresh animation, then takes the title and description from the
 * stored item and the artist, album and year from trackInfo. A null trackInfo gives empty strings
 * for those three, and shoutcast is always cleared. updatePlaybackUi runs only after every field
 * is set, just before showDialog(2).
 */
package com.melvitec.birdsong.international;

/**
 * Fills the activity's track info fields and shows the track info dialog.
 */
final class Audio233709TrackInfoListener implements TrackInfoListener {
	final Audio233709 activity;
	final AudioItem item;

	Audio233709TrackInfoListener(Audio233709 activity , AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackList();
		activity.showingTrackInfo = true;
		activity.updatePlaybackUi();
		activity.showDialog(2);
	}
}
