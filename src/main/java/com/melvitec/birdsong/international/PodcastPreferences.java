package com.melvitec.birdsong.international;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player preferences the screens read when they start. */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The chosen player type, STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
