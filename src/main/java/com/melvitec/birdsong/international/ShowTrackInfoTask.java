/*
 * A Runnable that shows the owner's track-info dialog from the AudioItem alone. It fills in only
 * the title and description, clears the artist, album, year and shoutcast fields, refreshes the
 * playlist view, and shows dialog 2 after removing dialog 3.
 */
package com.melvitec.birdsong.international;

final class ShowTrackInfoTask implements Runnable {
	
	private final Audio233727 owner;
	private final AudioItem item;
	
	ShowTrackInfoTask(final Audio233727 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
	
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.updateSeekBar();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
