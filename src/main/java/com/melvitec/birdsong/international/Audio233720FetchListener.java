package com.melvitec.birdsong.international;

/**
 * Listener tied to one activity and one item, so a late result still refers to the item it was
 * requested for.
 */
final class Audio233720FetchListener implements MetadataFetchTask.FetchListener {
    final Audio233720 audio;
    final AudioItem item;

    Audio233720FetchListener(Audio233720 audio0, AudioItem item) {
        super();
        audio = audio0;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    /**
     * Keeps the HTML for the error codes -3 and -1.
     *
     * @param html the fetched HTML
     * @param code the error code
     */
    @Override
    public final void onFetchError(String html, int code) {
        // Any other code is ignored, and the HTML kept from an earlier -3 or -1 error stays as it
        // was.
        switch(code) {
        case -3:
        case -1:
            audio.lastTrackInfoHtml = html;
            break;
        }
    }
}
