package com.melvitec.birdsong.international;

import android.widget.Toast;

/** Removes the track info dialog and tells the user that no track info was found.
 */
final class Audio233689UnableToGetInfoTask implements Runnable {
	final Audio233689 audio;

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, as on the other track info paths.
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	Audio233689UnableToGetInfoTask(Audio233689 radio) {
		super();
		audio = radio;
	}
}
