package com.melvitec.birdsong.international;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvitec.birdsong.international.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per URL. It travels between AudioCacheService and its
 * loader and saver as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {

	/** A map that holds nothing, for a service that has no cache yet. */
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/** The folder of the cached files, set by AudioCacheService when it starts. */
	static String cachePath = "";

	/** The items, keyed by URL. */
	final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	private CacheListener listener;

	/** The item of the URL, added when the URL has none yet. */
	private CacheItem item(String url)
	{
		CacheItem item = items.get(url);
		if (item == null)
		{
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public CacheItem getItem(String url)
	{
		final CacheItem item = items.get(url);
		return (item != null ? item : CacheItem.empty());
	}

	@Override
	public boolean hasItem(String url)
	{
		return items.containsKey(url);
	}

	@Override
	public boolean isCached(String url)
	{
		final CacheItem item = items.get(url);
		return item != null && (item.complete || item.state == CacheState.QUEUED
				|| item.state == CacheState.DOWNLOADING);
	}

	@Override
	public CacheState getStatus(String url)
	{
		return getItem(url).state;
	}

	@Override
	public String getFilePath(String url)
	{
		final String path = getItem(url).path;
		return (path != null ? path : "");
	}

	@Override
	public String getFileName(String url)
	{
		final String fileName = getItem(url).fileName;
		return (fileName != null ? fileName : "");
	}

	@Override
	public String getCachePath()
	{
		return cachePath;
	}

	@Override
	public void setProgressAndStatus(String url, int progress, CacheState status)
	{
		item(url).progress = progress;
		setStatus(url, status);
	}

	@Override
	public void setProgress(String url, int progress)
	{
		item(url).progress = progress;
	}

	@Override
	public void setComplete(String url, boolean complete)
	{
		item(url).complete = complete;
	}

	@Override
	public void setStatus(String url, CacheState status)
	{
		final CacheItem item = item(url);
		if (item.state != status)
		{
			item.state = status;
			if (listener != null)
			{
				listener.onStatusChanged(url, status);
			}
		}
	}

	@Override
	public void setPath(String url, String path)
	{
		final CacheItem item = item(url);
		item.path = path;
		item.fileName = new File(path).getName();
	}

	/**
	 * The path in the cache folder for the file of a URL: a hash of the whole URL keeps two files
	 * of the same name apart, and the URL's own file name keeps its extension.
	 */
	@Override
	public String createFilePath(String url)
	{
		final String name = Uri.parse(url).getLastPathSegment();
		return new File(cachePath, Integer.toHexString(url.hashCode()) + "_"
				+ (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "")).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			dest.writeString(entry.getKey());
			entry.getValue().writeToParcel(dest, flags);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			final AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--)
			{
				final String url = in.readString();
				map.items.put(url, CacheItem.CREATOR.createFromParcel(in));
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
