package com.melvitec.birdsong.international;

final class Audio233714$17
	implements TrackInfoListener {

		final Audio233714 owner;
		final AudioItem item;
		
		@Override
		public final void taskTerminated(TrackInfo trackInfo) {
			
			// The fields are filled before showTrackInfo and showDialog(2) read them. A null
			// trackInfo gives empty name, details and notes rather than null.
			owner.removeDialog(3);
			owner.stopWaitingForTrackInfo();
			owner.trackTitle = item.title;
										
			if (trackInfo != null) {
				owner.trackName = trackInfo.name;
				owner.trackDetails = trackInfo.details;				
				owner.trackNotes = trackInfo.notes;
			} else {
				owner.trackName = "";
				owner.trackDetails = "";
				owner.trackNotes = "";
			}
			owner.trackComment = "";
			
			owner.trackDescription = item.description;
			
			owner.setAlbumArt();
			owner.trackInfoLoaded = true;
			owner.showTrackInfo();
			owner.showDialog(2);
						
		}
				
		Audio233714$17(Audio233714 audio233714, AudioItem audioitem)
		{
			owner = audio233714;
			item = audioitem;
		}
}
