package com.melvitec.birdsong.international;

import android.media.MediaPlayer;

/** The media player of {@link AudioService}: a live stream can't seek. */
class AudioPlayer extends MediaPlayer {
    enum Operation {
        SEEK_TO
    }

    private final boolean liveStream;

    AudioPlayer(boolean liveStream) {
        this.liveStream = liveStream;
    }

    boolean supports(Operation operation) {
        return !liveStream;
    }
}
