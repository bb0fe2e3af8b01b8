/*
 * Wraps AudioManager's focus calls for one listener. That listener receives every later focus
 * change, and it must be the same object when focus is given back.
 */
package com.melvitec.birdsong.international;

import android.content.Context;
import android.media.AudioManager;

/** Asks the system for audio focus and gives it back; focus changes go to the listener. */
class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    boolean requestFocus(int streamType) {
        // Asks for lasting focus on the given stream. Only a GRANTED result gives true, and a
        // refused request gives false.
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(listener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
