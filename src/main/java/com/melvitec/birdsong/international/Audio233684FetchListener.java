package com.melvitec.birdsong.international;

/**
 * Receives download callbacks for one AudioItem and hands them to the outer Audio233684.
 */
final class Audio233684FetchListener implements MetadataFetchTask.FetchListener {
    final Audio233684 outer;
    final AudioItem item;

    Audio233684FetchListener(Audio233684 audio233684, AudioItem audioitem) {
        outer = audio233684;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackresult) {
        // Passes the item this listener was created for, together with the result.
        outer.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onFetchError(String s, int i) {
        // Codes -3 and -1 both store the message in lastBadHtml. Any other code is ignored.
        switch (i) {
            case -3:
                // fall through
            case -1:
                outer.lastBadHtml = s;
                //$FALL-THROUGH$
            default:
                break;
        }
    }
}
