package com.melvitec.birdsong.international;

import com.melvitec.birdsong.international.CacheItem.CacheState;

/**
 * Told of each status change of an item in the audio cache.
 */
public interface CacheListener {

	void onStatusChanged(String url, CacheState status);
}
