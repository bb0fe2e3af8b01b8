package com.melvitec.birdsong.international;

final class Audio233714TrackInfoListener
	implements TrackInfoListener {

		final Audio233714 owner;
		final AudioItem item;
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			
			// The fields are filled before refreshSeekBar and showDialog(2) run. A null
			// trackInfo gives empty artist, album and year rather than null.
			owner.removeDialog(3);
			owner.stopRefreshAnimation();
			owner.trackInfoTitle = item.title;
										
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;				
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			
			owner.trackInfoDescription = item.description;
			
			owner.refreshTrackList();
			owner.showingTrackInfo = true;
			owner.refreshSeekBar();
			owner.showDialog(2);
						
		}
				
		Audio233714TrackInfoListener(Audio233714 audio233714, AudioItem audioitem)
		{
			owner = audio233714;
			item = audioitem;
		}
}
