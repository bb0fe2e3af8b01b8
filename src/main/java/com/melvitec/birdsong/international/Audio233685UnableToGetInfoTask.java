package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233685UnableToGetInfoTask implements Runnable {
    final Audio233685 audio;

    Audio233685UnableToGetInfoTask(final Audio233685 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so the toast is not left under it.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
