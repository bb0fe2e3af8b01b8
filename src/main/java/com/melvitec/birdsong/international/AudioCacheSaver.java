/*
 * Turns an AudioCacheMap taken from the intent into one JSON object keyed by the map's keys. Each
 * key holds that CacheItem's state, completeness, path, progress and file name, and the object is
 * written as UTF-8 to a private app file. The outcome is broadcast with a SAVED or ERROR action,
 * and the broadcast carries the file name.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * An {@link IntentService} that writes the AudioCacheMap it is given to an index file in the app's
 * files, for AudioCacheLoader to read back, and broadcasts the outcome.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.melvitec.birdsong.international.extra.AUDIO_CACHE");
		final Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FILENAME", filename);
		try
		{
			final JSONObject index = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : map.items.entrySet())
			{
				final CacheItem item = entry.getValue();
				// A null path or file name leaves that key out, since org.json's put removes the
				// name when the value is null.
				index.put(entry.getKey(), new JSONObject().put("state", item.state.name())
						.put("complete", item.complete).put("path", item.path)
						.put("progress", item.progress).put("fileName", item.fileName));
			}
			final FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try
			{
				out.write(index.toString().getBytes("UTF-8"));
			} finally
			{
				// Closing in finally frees the file even when the write fails, and that
				// IOException still ends in the ERROR broadcast.
				out.close();
			}
			broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCacheSaver.broadcast.SAVED");
		} catch (IOException | JSONException e)
		{
			e.printStackTrace();
			broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCacheSaver.broadcast.ERROR");
		}
		sendBroadcast(broadcastIntent);
	}
}
