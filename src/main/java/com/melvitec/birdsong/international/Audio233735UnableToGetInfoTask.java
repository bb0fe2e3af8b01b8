/*
 * Runnable that removes Audio233735's dialog 3 and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

/*package*/ final class Audio233735UnableToGetInfoTask implements Runnable {
	final Audio233735 audio;

	Audio233735UnableToGetInfoTask(Audio233735 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
