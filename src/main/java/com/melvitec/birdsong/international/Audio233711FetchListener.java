/*
 * Routes the result of a metadata fetch for one stored AudioItem back to Audio233711. Success
 * calls showTrackInfoDialog with the item, and error codes -3 and -1 keep the returned html in
 * lastBadHtml.
 */
package com.melvitec.birdsong.international;

final class Audio233711FetchListener implements MetadataFetchTask.FetchListener {
    private final Audio233711 audio;
    private final AudioItem item;

    Audio233711FetchListener(Audio233711 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.melvitec.birdsong.international.MetadataFetchTask.FetchListener
    public final void onMetadataFetched(TrackMetadata trackMetadata) {
        this.audio.showTrackInfoDialog(this.item, trackMetadata);
    }

    @Override // com.melvitec.birdsong.international.MetadataFetchTask.FetchListener
    public final void onFetchError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                return;
            // Every other error code reaches this label, falls through to the end of the method
            // and is ignored.
            default:
        }
    }
}
