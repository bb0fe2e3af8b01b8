/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233706UnableToGetInfoTask implements Runnable {
    final Audio233706 audio;

    Audio233706UnableToGetInfoTask(Audio233706 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
