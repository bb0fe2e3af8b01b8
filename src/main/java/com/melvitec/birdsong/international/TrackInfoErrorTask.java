/*
 * A Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string; Toast needs a thread with a Looper, such as the UI thread.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	private final Audio233727 owner;
	
	TrackInfoErrorTask(final Audio233727 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
