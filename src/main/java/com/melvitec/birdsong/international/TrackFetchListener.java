package com.melvitec.birdsong.international;

// A MetadataFetchTask.FetchListener for the metadata associated with a track.
final class TrackFetchListener implements
		MetadataFetchTask.FetchListener {
	
	final Audio233727 owner;
	final AudioItem item;
	
	TrackFetchListener(final Audio233727 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void onFetchError(String errorMsg, int errorCode) {
		// Only codes -3 and -1 store the message in owner.lastTrackInfoHtml. All other codes are
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastTrackInfoHtml = errorMsg;
			break;
		}
	}

	@Override
	public final void onMetadataFetched(TrackMetadata result) {
		// Passes the result to the owner together with the item this listener was created for.
		owner.showTrackInfo(item, result);
	}
}
