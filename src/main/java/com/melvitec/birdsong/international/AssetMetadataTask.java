package com.melvitec.birdsong.international;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track bundled as an asset, from its opened file descriptor. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(FetchListener listener) {
        super(listener);
    }

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return fail(null, -3);
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException ignored) {
                // nothing more to read from it
            }
        }
    }
}
