/*
 * Runnable that closes dialog 3 on Audio233686 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233686UnableToGetInfoTask implements Runnable {
    final Audio233686 audio;

    Audio233686UnableToGetInfoTask(final Audio233686 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
