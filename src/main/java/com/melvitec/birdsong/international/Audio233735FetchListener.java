package com.melvitec.birdsong.international;

/*package*/ final class Audio233735FetchListener implements MetadataFetchTask.FetchListener {
	final AudioItem item;
	final Audio233735 audio;

	Audio233735FetchListener(Audio233735 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetchError(String html, int track) {
		// Only codes -3 and -1 record the HTML in mLastBadHtml; every other code is ignored.
		switch (track) {
			case -3: // falling through
			case -1:
				audio.mLastBadHtml = html;

			default:
				break;
		}
	}

	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
}
