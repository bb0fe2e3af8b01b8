/*
 * Fills the owner's track-info fields from the item's title and description and from the
 * TrackInfo's artist, album and year, then refreshes the views and shows dialog 2.
 */
package com.melvitec.birdsong.international;

// Shows the track info dialog once the track information is available.
final class TrackInfoReadyListener implements TrackInfoListener {
	
	private final Audio233727 owner;
	private final AudioItem item;
	
	TrackInfoReadyListener (Audio233727 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshAction();
				
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year set to empty
		// strings so no values from an earlier track remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.updateSeekBar();

		owner.showDialog(2);
	}
}
