/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched. The duration
 * argument 1 is Toast.LENGTH_LONG.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233712UnableToGetInfoTask implements Runnable {
    private final Audio233712 audio;

    Audio233712UnableToGetInfoTask(Audio233712 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
