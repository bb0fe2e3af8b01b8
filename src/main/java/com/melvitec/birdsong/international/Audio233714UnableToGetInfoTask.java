/*
 * Runnable that removes dialog 3 from its Audio233714 owner and then shows a long toast saying
 * track info could not be got.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233714UnableToGetInfoTask
	implements Runnable {
		
		final Audio233714 owner;
		
		@Override
		public final void run() {
			
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
		}
		
		Audio233714UnableToGetInfoTask(Audio233714 audio233714)
		{
			owner = audio233714;
		}
}
