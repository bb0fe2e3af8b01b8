package com.melvitec.birdsong.international;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The players' track-info fetch: a background task that finds a track's {@link TrackMetadata} and
 * hands it on the main thread to a {@link FetchListener}, or its tags to a {@link TrackInfoListener}.
 * The live-stream, asset and remote-file tasks extend it; a player keeps the one running, to cancel.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    /** Gets the result: TrackMetadata.empty() when nothing was found, after onFetchError for a failure. */
    public interface FetchListener {
        void onMetadataFetched(TrackMetadata m);

        /**
         * A failed fetch: html is the address whose page failed (players keep it as the last bad
         * 7.html and skip it later); code -1 bad page, -2 network failure, -3 unparsable page.
         */
        default void onFetchError(String html, int code) {
        }
    }

    private final FetchListener fetchListener;
    private final TrackInfoListener trackInfoListener;
    private String errorHtml;
    private int errorCode;

    public TrackInfoTask(FetchListener listener) {
        fetchListener = listener;
        trackInfoListener = null;
    }

    public TrackInfoTask(TrackInfoListener listener) {
        fetchListener = null;
        trackInfoListener = listener;
    }

    /** Notes a failure for the listener; returns null, the task's result for it. */
    protected TrackMetadata fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return null;
    }

    /** A file's tags, from a retriever that has its data source. */
    protected static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata tags = new TrackMetadata();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // released all the same
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (fetchListener != null) {
            if (errorCode != 0) {
                fetchListener.onFetchError(errorHtml, errorCode);
            }
            fetchListener.onMetadataFetched(metadata != null ? metadata : TrackMetadata.empty());
        } else if (trackInfoListener != null) {
            TrackInfo info = null;
            if (metadata != null) {
                info = new TrackInfo();
                info.artist = metadata.artist;
                info.album = metadata.album;
                info.year = metadata.year;
            }
            trackInfoListener.onTrackInfo(info);
        }
    }
}
