package com.melvitec.birdsong.international;

/**
 * Bound to one owner and item. A successful fetch shows that item with the fetched metadata.
 */
final class Audio233714FetchListener
	implements MetadataFetchTask.FetchListener {
		
		final Audio233714 owner;
		final AudioItem item;
		
		@Override
		public final void onMetadataFetched(TrackMetadata trackMetadata) {
		
			owner.showTrackInfo(item, trackMetadata);
		
		}
		
		@Override
		public final void onFetchError(String error, int status) {
		
			// Keep the error message for these status codes only
			switch(status) {
			
				case(-3):
				case(-1):
					owner.lastErrorHtml = error;
					break;
				// Other codes leave any earlier lastErrorHtml unchanged.
				default:
					break;
			
			}
		
		}
		
		Audio233714FetchListener(Audio233714 audio233714, AudioItem audioitem)
		{
			owner = audio233714;
			item = audioitem;
		}
}
