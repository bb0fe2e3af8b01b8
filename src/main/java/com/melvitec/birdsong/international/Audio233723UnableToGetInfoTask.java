/*
 * Runnable bound to one activity that reports a failed track info lookup with a toast, leaving
 * track info fields and flags unchanged.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233723UnableToGetInfoTask implements Runnable {
	final Audio233723 audio;

	Audio233723UnableToGetInfoTask(Audio233723 audio0) {
		super();
		audio = audio0;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is closed first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
