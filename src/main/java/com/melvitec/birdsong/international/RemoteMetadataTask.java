/*
 * Opens the URL with MediaMetadataRetriever and reads its tags in the background.
 */
package com.melvitec.birdsong.international;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track file at a URL. */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(FetchListener listener) {
        super(listener);
    }

    public RemoteMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is sent with the request.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A URL the retriever can't open ends in code -2.
            return fail(urls[0], -2);
        } finally {
            // The retriever is released on success and on failure alike.
            release(retriever);
        }
    }
}
