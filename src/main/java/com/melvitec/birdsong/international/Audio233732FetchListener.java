/*
 * Receives metadata fetch callbacks for one AudioItem on behalf of Audio233732. A fetched
 * TrackMetadata goes to showTrackInfo, and error codes -3 and -1 store the returned HTML in
 * lastBadHtml.
 */
package com.melvitec.birdsong.international;

/*package*/ final class Audio233732FetchListener implements MetadataFetchTask.FetchListener {
	final AudioItem item;
	final Audio233732 audio;

	Audio233732FetchListener(Audio233732 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetchError(String html, int track) {
		switch (track) {
			case -3: // falling through
			case -1:
				audio.lastBadHtml = html;

			default:
				break;
		}
	}

	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
}
