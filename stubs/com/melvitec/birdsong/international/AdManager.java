package com.melvitec.birdsong.international;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network (not rebuilt): it shows no ad. The app calls it at start, around
 * interstitials, when a player screen is created and when it restarts; each call does nothing.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void initialize() {
	}

	public static void c() {
	}

	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
	}

	public static void onActivityRestart() {
	}
}
