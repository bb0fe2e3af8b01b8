package com.melvitec.birdsong.international;

import android.util.Log;

/** The analytics listener set at start (AndromoApplication). */
class FlurrySetupListener implements com.flurry.android.a.Listener {

	@Override
	public void onSessionStarted() {
		Log.i("FlurrySetup", "analytics session started");
	}
}
