/*
 * Routes the result of a metadata fetch for one stored item back to Audio233712. Success calls
 * showTrackInfo with the item and the metadata. Error codes -3 and -1 store the returned html in
 * lastErrorHtml, and every other code returns without effect.
 */
package com.melvitec.birdsong.international;

final class Audio233712FetchListener implements MetadataFetchTask.FetchListener {
    private final Audio233712 audio;
    private final AudioItem item;

    Audio233712FetchListener(Audio233712 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.melvitec.birdsong.international.MetadataFetchTask.FetchListener
    public final void onMetadataFetched(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override // com.melvitec.birdsong.international.MetadataFetchTask.FetchListener
    public final void onFetchError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastErrorHtml = html;
                return;
            default:
                return;
        }
    }
}
