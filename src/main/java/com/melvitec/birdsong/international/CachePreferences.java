package com.melvitec.birdsong.international;

/**
 * The app's cache settings. The app has no settings screen for them, so they are fixed: remote
 * tracks are cached, and queued downloads are only started on request.
 */
public final class CachePreferences {

	private CachePreferences()
	{
	}

	static boolean isCacheEnabled()
	{
		return true;
	}

	static boolean isAutoDownloadEnabled()
	{
		return false;
	}
}
