package com.melvitec.birdsong.international;

import com.melvitec.birdsong.international.CacheItem.CacheState;

/**
 * The audio cache as AudioCacheService and AudioCacheMap offer it: one CacheItem per URL.
 */
public interface CacheLoadTask {

	void setListener(CacheListener listener);

	CacheItem getItem(String url);

	boolean hasItem(String url);

	/** True while the file is queued or downloading, and once it is downloaded. */
	boolean isCached(String url);

	CacheState getStatus(String url);

	String getFilePath(String url);

	String getFileName(String url);

	String getCachePath();

	void setProgressAndStatus(String url, int progress, CacheState status);

	void setProgress(String url, int progress);

	void setComplete(String url, boolean complete);

	void setStatus(String url, CacheState status);

	void setPath(String url, String path);

	String createFilePath(String url);
}
