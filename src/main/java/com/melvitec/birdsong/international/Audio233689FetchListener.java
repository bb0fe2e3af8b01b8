/*
 * Forwards a metadata fetch result for one AudioItem to Audio233689.showTrackInfo; on error codes
 * -3 and -1 it stores the given html in lastBadHtml, and other codes are ignored.
 */
package com.melvitec.birdsong.international;

final class Audio233689FetchListener implements MetadataFetchTask.FetchListener {

	final Audio233689 audio;
	final AudioItem item;

	@Override
	public final void onMetadataFetched(TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onFetchError(String html, int error) {
		switch (error) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}

	}

	Audio233689FetchListener(Audio233689 radio, AudioItem item) {
		super();
		audio = radio;
		this.item = item;
	}
}
