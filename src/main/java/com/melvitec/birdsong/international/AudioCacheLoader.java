/*
 * Loads an audio cache index from app-private storage on the IntentService worker thread and
 * reports the result by broadcast. onHandleIntent passes the named file to read, which parses a
 * JSON object keyed by URL into CacheItems. Success sends LOADED with the map, and a read or parse
 * failure sends ERROR.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.Intent;

import com.melvitec.birdsong.international.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * An {@link IntentService} that reads an audio cache index from the app's files (as AudioCacheSaver
 * wrote it) and broadcasts it as an AudioCacheMap: empty while no file of that name exists yet.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FILENAME");
		final Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename is set before the try so that ERROR broadcasts carry it too, and receivers
		// can match either outcome to their request.
		broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FILENAME", filename);
		try
		{
			final AudioCacheMap map = read(getFileStreamPath(filename));
			broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCacheLoader.broadcast.LOADED");
			broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.AUDIO_CACHE", map);
		} catch (IOException | JSONException e)
		{
			e.printStackTrace();
			broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Read an index written by AudioCacheSaver: a JSON object with one object per URL.
	 */
	private static AudioCacheMap read(File file) throws IOException, JSONException
	{
		final AudioCacheMap map = new AudioCacheMap();
		if ( ! file.exists())
		{
			return map;
		}
		final byte[] bytes = new byte[(int) file.length()];
		final DataInputStream in = new DataInputStream(new FileInputStream(file));
		try
		{
			// readFully either fills the whole array or throws EOFException, an IOException that
			// ends in the ERROR broadcast.
			in.readFully(bytes);
		} finally
		{
			// Closing in finally releases the stream even when readFully throws.
			in.close();
		}
		final JSONObject index = new JSONObject(new String(bytes, "UTF-8"));
		for (Iterator<String> urls = index.keys(); urls.hasNext();)
		{
			final String url = urls.next();
			final JSONObject entry = index.getJSONObject(url);
			final CacheItem item = new CacheItem();
			// getString, getBoolean and getInt throw JSONException on a missing key, so one
			// incomplete entry turns the whole load into ERROR.
			item.state = CacheState.valueOf(entry.getString("state"));
			item.complete = entry.getBoolean("complete");
			// A missing path or fileName stays null here, and AudioCacheMap's getters later report
			// it as "".
			item.path = entry.optString("path", null);
			item.progress = entry.getInt("progress");
			item.fileName = entry.optString("fileName", null);
			map.items.put(url, item);
		}
		return map;
	}
}
