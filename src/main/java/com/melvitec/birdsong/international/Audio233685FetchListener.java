package com.melvitec.birdsong.international;

/**
 * Passes the metadata fetch result for one item back to Audio233685.
 */
final class Audio233685FetchListener implements MetadataFetchTask.FetchListener {
    final Audio233685 audio;
    final AudioItem item;

    Audio233685FetchListener(final Audio233685 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onFetchError(String error, int code) {
        // Only codes -3 and -1 keep the error text in lastBadHtml; every other code is dropped
        // with no effect.
        switch (code) {
            case -3:
                this.audio.lastBadHtml = error;
                return;
            case -1:
                this.audio.lastBadHtml = error;
                return;
            default:
                return;
        }
    }
}
