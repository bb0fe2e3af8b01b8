/*
 * Passes fetched metadata and the stored item to Audio233709.showTrackInfo. On error codes -3 or
 * -1 the html is kept in lastHtml, and other codes change nothing.
 */
package com.melvitec.birdsong.international;

final class Audio233709FetchListener implements MetadataFetchTask.FetchListener {
	final Audio233709 activity;
	final AudioItem item;

	Audio233709FetchListener(Audio233709 activity , AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item , trackMetadata);
	}

	@Override
	public final void onFetchError(String html , int errCode) {
		switch (errCode) {
			case -3:
			case -1:
				activity.lastHtml = html;
				break;
			default:
				break;
		}
	}
}
