/*
 * Runnable that removes Audio233732's dialog 3 and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

/*package*/ final class Audio233732UnableToGetInfoTask implements Runnable {
	final Audio233732 audio;

	Audio233732UnableToGetInfoTask(Audio233732 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
