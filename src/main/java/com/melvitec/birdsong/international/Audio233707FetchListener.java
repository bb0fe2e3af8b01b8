/*
 * Routes the result of a metadata fetch for one AudioItem back to Audio233707. A successful result
 * goes to onTrackLoaded together with the stored item. Error codes -3 and -1 store the returned
 * html in lastBadHtml, and every other code is ignored.
 */
package com.melvitec.birdsong.international;

final class Audio233707FetchListener implements MetadataFetchTask.FetchListener {
    final Audio233707 audio;
    final AudioItem item;

    Audio233707FetchListener(Audio233707 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata result) {
        this.audio.onTrackLoaded(this.item, result);
    }

    @Override
    public final void onFetchError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
