/*
 * Runnable bound to one activity. When run, it closes dialog 3 and shows a toast saying track info
 * could not be fetched.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233709UnableToGetInfoTask implements Runnable {
	final Audio233709 activity;

	Audio233709UnableToGetInfoTask(Audio233709 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity , R.string.unable_to_get_track_info , 1).show();
	}
}
