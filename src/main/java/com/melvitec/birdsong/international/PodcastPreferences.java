package com.melvitec.birdsong.international;

import android.content.Context;

/** The player preferences the screens read when they start. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type: the app has no setting for it and one type, STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
