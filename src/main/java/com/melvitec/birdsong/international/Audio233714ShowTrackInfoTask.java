package com.melvitec.birdsong.international;

final class Audio233714ShowTrackInfoTask
	implements Runnable { 
		
		final Audio233714 owner;
		final AudioItem item;
		
		@Override
		public final void run() {
			
			// Fallback without track info: artist, album, year and shoutcast are cleared, and title
			// and description come from the item.
			owner.removeDialog(3);
			owner.stopRefreshAnimation();
			owner.refreshSeekBar();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshTrackList();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		
		}
		
		Audio233714ShowTrackInfoTask(Audio233714 audio233714, AudioItem audioitem)
		{
			owner = audio233714;
			item = audioitem;
		}
}
