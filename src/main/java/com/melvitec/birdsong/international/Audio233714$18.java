package com.melvitec.birdsong.international;

final class Audio233714$18
	implements Runnable { 
		
		final Audio233714 owner;
		final AudioItem item;
		
		@Override
		public final void run() {
			
			// Fallback without track info: name, details, notes and comment are cleared, and title
			// and description come from the item.
			owner.removeDialog(3);
			owner.stopWaitingForTrackInfo();
			owner.showTrackInfo();
			owner.trackTitle = item.title;
			owner.trackName = "";
			owner.trackDetails = "";
			owner.trackNotes = "";
			owner.trackComment = "";
			owner.trackDescription = item.description;
			owner.setAlbumArt();
			owner.trackInfoLoaded = true;
			owner.showDialog(2);
		
		}
		
		Audio233714$18(Audio233714 audio233714, AudioItem audioitem)
		{
			owner = audio233714;
			item = audioitem;
		}
}
