/*
 * Runs as an Android service that keeps a map from audio URLs to files on disk and hands the slow
 * work to other services: loading or saving the map as a cache file, downloading audio, and
 * deleting files. Work is started with intents, and results come back as broadcasts to three inner
 * receivers that onCreate registers. The receivers update the map and send AudioCache-level
 * broadcasts that activities listen for. The loading, saving and pending file names coordinate a
 * switch of cache file: the current map is saved first, and the new file is loaded once that save
 * ends in any way. The CacheLoadTask methods forward to the current map, which a finished load may
 * replace, and fall back to neutral values once onDestroy has cleared it.
 */
package com.melvitec.birdsong.international;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melvitec.birdsong.international.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoadTask {

	/**
	 * Name of the cache file whose contents are in cacheMap; empty until a LOADED broadcast for
	 * the expected file arrives, and requestFile treats empty as nothing loaded.
	 */
	private String loadedFileName = "";
	/**
	 * File that AudioCacheLoader is reading now; loader broadcasts for any other name are dropped,
	 * and loadCache refuses a second load of the same name until this is reset to empty.
	 */
	private String loadingFileName;
	/**
	 * File that AudioCacheSaver is writing now; saver broadcasts are accepted only for this name,
	 * and it is reset to empty when the save ends.
	 */
	private String savingFileName;
	/**
	 * Cache file waiting for the current save to finish; set by requestFile, consumed by the saver
	 * receiver, and cleared once its load starts.
	 */
	private String pendingFileName = "";

	/**
	 * Set true when a load or save service is started and false when it ends or its receiver is
	 * registered or unregistered.
	 */
	private boolean loading;
	private boolean saving;

	/** The audio cache, keyed by the URL of each file. */
	private CacheLoadTask cacheMap = new AudioCacheMap();

	private final Handler handler = new Handler();

	/**
	 * Optional outside listener; each status change in the map is broadcast first and then passed
	 * here.
	 */
	private CacheListener listener;

	/**
	 * Kept so onDestroy can unregister exactly what onCreate registered; a null field also stops
	 * onCreate from registering a second time.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Start loading the cache from the given file in a separate service, unless
	 * that file is already being loaded.
	 * 
	 * @param filename
	 *            the cache file to load
	 */
	final void loadCache(String filename)
	{
		// Null or empty names are ignored, as is a name already loading, so repeated requests for
		// one file start only one AudioCacheLoader.
		if (filename != null && filename.length() > 0 && cacheMap != null &&
		// not re-loading
				!filename.equals(loadingFileName))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.melvitec.birdsong.international.extra.FILENAME", filename);
			// State is recorded before the service starts so its result broadcast will match
			// loadingFileName in AudioCacheLoaderReceiver and be accepted.
			loading = true;
			loadingFileName = filename;
			startService(loadIntent);
			// If this is the file that requestFile queued behind a save, clear the pending name so
			// the saver receiver does not load it a second time.
			if (filename.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}

	/**
	 * Broadcast status changed event.
	 * 
	 * @param filename
	 *            the file (URL) whose status changed
	 * @param status
	 *            CacheState
	 */
	final void broadcastStatus(final String filename, final CacheState status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so a receiver can turn it back with
		// CacheState.valueOf; the file extra is the URL key of the item.
		broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FILE", filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast generic error.
	 */
	final void broadcastError() {
		// Signal error
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The file extra is empty, so receivers can't tell which item failed; deleteFile and the
		// downloader receiver build their own ERROR intent when they have a file and message.
		broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast that loading or saving a cache file was cancelled.
	 * 
	 * @param filename
	 *            the file that was cancelled
	 */
	final void broadcastCancelled(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}


	/**
	 * Save the cache to the given file in a separate service.
	 * 
	 * @param filename
	 *            the cache file to write
	 */
	private void saveCache(String filename) {
		// Skips null or empty names and a save already running under the same name; a save under a
		// different name is still started while another runs.
		if (filename == null || filename.length() <= 0 || cacheMap == null ||
				// already saving the same filename
				filename.equals(savingFileName))
		{
			return;
		}
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// The cast holds because every assignment to cacheMap in this class is an AudioCacheMap or
		// null, and null was rejected above.
		saveIntent.putExtra("com.melvitec.birdsong.international.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
		saveIntent.putExtra("com.melvitec.birdsong.international.extra.FILENAME", filename);
		saving = true;
		savingFileName = filename;
		startService(saveIntent);
	}

	
	/**
	 * Download and save an audio file into the cache.
	 * 
	 * @param url
	 *            AudioFile.url to download
	 * @param overwrite
	 *            whether to restart downloading if already downloaded
	 * @param autoplay
	 *            passed on with the broadcasts about this file
	 * @return true if the file is already in the cache or its download was started
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay) {
		// Returns false with no side effects when the map is gone or the URL is null or empty.
		if (cacheMap == null || url == null || url.length() <= 0)
		{
			return false;
		}

		// Unless overwrite is set, an item the map counts as cached is answered from disk; if its
		// file has vanished the code falls through and downloads it again.
		if ( ! overwrite && cacheMap.isCached(url))
		{
			// the file has been downloaded or is downloading
			final String filePath = cacheMap.getFilePath(url);

			// check that the file exists (it may have been deleted)
			if (new File(filePath).exists())
			{
				// let the activity know that the item is in the cache
				cacheMap.setStatus(url, CacheState.READY);
				// ALREADY_IN_CACHE carries the same FROM_URI, TO_PATH and AUTOPLAY extras as the
				// DOWNLOADED broadcast, so a listener can handle both the same way.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", url);
				broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.TO_PATH", filePath);
				broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", autoplay);
				sendBroadcast(broadcastIntent);
				return true;
			}
		}
		// if the cache is disabled then return
		if ( ! CachePreferences.isCacheEnabled())
		{
			// With the cache disabled nothing is queued, though a file already on disk was still
			// reported above.
			return false;
		}
		// QUEUED marks an item whose download has been asked for but not yet reported as
		// DOWNLOADING by the downloader.
		cacheMap.setStatus(url, CacheState.QUEUED);
		// set up to save the filepath of the downloaded file against the
		// filename in the hash table before pre-loading the item
		final File cacheDir = new File(cacheMap.getCachePath());
		// Creates the cache directory and its parents before the downloader writes into it; the
		// result is not checked.
		cacheDir.mkdirs();
		final String filePath = cacheMap.createFilePath(url);
		
		// The path is stored against the URL before the download starts, so TO_PATH below is read
		// back from the map and getFilePath finds the file while it is still downloading.
		cacheMap.setPath(url, filePath);

		// Start a service to download the AudioFile into the cache
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", url);
		i.putExtra("com.melvitec.birdsong.international.extra.TO_PATH", cacheMap.getFilePath(url));
		i.putExtra("com.melvitec.birdsong.international.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", autoplay);
		// The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
		// whether the cached copy above is reused.
		i.putExtra("com.melvitec.birdsong.international.extra.OVERWRITE", false);
		final ArrayList<String> unacceptable = new ArrayList<String>();
		// when sent an HTML error
		unacceptable.add("text/html");
		// has to be an ArrayList, not a list
		i.putStringArrayListExtra("com.melvitec.birdsong.international.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptable);
		// Returns true once the service is started; the outcome arrives later through
		// FileDownloaderReceiver.
		startService(i);
		return true;
	}

	/**
	 * Sends a CANCEL request to FileDownloader, keyed by URL, only for an item in DOWNLOADING
	 * state; QUEUED and all other states are left as they are. The downloader's CANCELLED
	 * broadcast then marks the item CANCELLED in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String filename)
	{
		if (cacheMap == null || filename == null || filename.length() <= 0)
		{
			return;
		}
		final CacheState status = cacheMap.getStatus(filename);
		if (status != CacheState.QUEUED)
		{
			// in progress or downloading
			if (status == CacheState.DOWNLOADING)
			{
				// cancel the download
				Intent i = new Intent("com.melvitec.birdsong.international.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				i.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", filename);
				startService(i);
			}
		}
	}

	/**
	 * Delete an item from the cache.
	 * 
	 * @param filename the name of the file (URL)
	 * @return true (false if an item not in the cache is given)
	 */
	public final boolean deleteFile(String filename)
	{
		// Returns false for a missing URL, a disabled cache or an item the map does not count as
		// cached; every later path returns true, even if the delete then fails.
		if (cacheMap == null || filename == null || filename.length() <= 0 ||
				// cache must be enabled
				! CachePreferences.isCacheEnabled() ||
				// file must be in the cache (i.e. downloading or already
				// downloaded)
				! cacheMap.isCached(filename))
		{
			return false;
		}
		// get the filepath from the cache if it is cached
		String path = cacheMap.getFilePath(filename);
		
		// An item cached without a path has nothing on disk to remove, so it counts as done.
		if (path == null || path.length() <= 0)
		{
			return true;
		}
		// check the file exists
		if ( ! new File(path).exists())
		{
			// file doesn't really exist
			cacheMap.setComplete(filename, false);
			cacheMap.setStatus(filename, CacheState.READY);
			return true;
		}
		// delete the absolute path
		new DeleteFileTask(new DeleteFileTask.DeleteCallback() {

			@Override
			public void onDeleted(boolean success)
			{
				// Runs when DeleteFileTask reports; on success the item stays in the map, marked
				// incomplete and READY so it can be downloaded again, and DELETED is broadcast
				// with the URL and the removed path.
				if (success)
				{
					cacheMap.setComplete(filename, false);
					cacheMap.setStatus(filename, CacheState.READY);
					// Broadcast that the file has been deleted
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCache.broadcast.DELETED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", filename);
					broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.TO_PATH", path);
					sendBroadcast(broadcastIntent);
				} else
				{
					// Signal error
					final Intent broadcastIntent = new Intent();
					// On failure the map is left unchanged and the error message names the path
					// that could not be removed.
					broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE",
							getString(R.string.unable_to_delete_file, path));
					broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FILE", filename);
					sendBroadcast(broadcastIntent);
				}
			}}).execute(path);
			// Returns before the delete finishes; the outcome is known only from the DELETED or
			// ERROR broadcast.
			return true;
	}

	/**
	 * Keeps a single outside listener; a new call replaces the old one and null removes it.
	 */
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	/**
	 * This and the getters and setters below forward to whatever map is current; once it is null,
	 * queries give an empty item, false, NONE or an empty string and setters do nothing.
	 */
	@Override
	public final CacheItem getItem(String filename)
	{
		return (cacheMap != null ? cacheMap.getItem(filename) : CacheItem.empty());
	}

	@Override
	public final boolean hasItem(String filename)
	{
		return (cacheMap != null ? cacheMap.hasItem(filename) : false);
	}

	@Override
	public final boolean isCached(String filename)
	{
		return (cacheMap != null ? cacheMap.isCached(filename) : false);
	}

	@Override
	public final CacheState getStatus(String filename)
	{
		return (cacheMap != null ? cacheMap.getStatus(filename) : CacheState.NONE);
	}

	@Override
	public final String getFilePath(String filename)
	{
		return (cacheMap != null ? cacheMap.getFilePath(filename) : "");
	}

	@Override
	public final String getFileName(String filename)
	{
		return (cacheMap != null ? cacheMap.getFileName(filename) : "");
	}

	@Override
	public final String getCachePath()
	{
		return (cacheMap != null ? cacheMap.getCachePath() : "");
	}

	@Override
	public final void setProgressAndStatus(String filePath, int progress, CacheState status)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgressAndStatus(filePath, progress, status);
		}
	}

	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setComplete(String fromUri, boolean b)
	{
		if (cacheMap != null)
		{
			cacheMap.setComplete(fromUri, b);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheState status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setPath(String fromUri, String filePath)
	{
		if (cacheMap != null)
		{
			cacheMap.setPath(fromUri, filePath);
		}
	}

	/**
	 * Only builds a path; download stores it against the URL with setPath in a separate step.
	 */
	@Override
	public final String createFilePath(String fileName)
	{
		return (cacheMap != null ? cacheMap.createFilePath(fileName) : "");
	}

	/**
	 * Switches the cache file: with none loaded the file loads at once; with a different one
	 * loaded, the current map is saved under its own name and the new name waits in
	 * pendingFileName. Example: with a.dat loaded, requestFile(b.dat) saves a.dat, and the saver's
	 * SAVED broadcast then calls loadCache(b.dat). Asking for the loaded file clears any queued
	 * switch.
	 */
	public final void requestFile(String filename)
	{
		if (filename.length() <= 0)
		{
			return;
		}
		// if no cached file
		if (loadedFileName == null || loadedFileName.length() == 0)
		{
			loadCache(filename);

		} else if ( ! filename.equals(loadedFileName))
		{
			// save this file name for once the save operation is complete
			pendingFileName = filename;
			// If a save of loadedFileName is already running, saveCache returns early and the
			// pending name waits for that save's result instead.
			saveCache(loadedFileName);
		} else {
			// already loaded
			pendingFileName = "";
		}
	}

	/**
	 * The exported flag exists from TIRAMISU on; RECEIVER_NOT_EXPORTED keeps other apps from
	 * delivering to these receivers, and older versions use the two-argument call.
	 */
	static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else
		{
			context.registerReceiver(receiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding hands clients a ServiceBinder around this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate()
	{
		// Sets the static cache directory of AudioCacheMap to an audio folder under the app's
		// cache dir before any file path is created.
		AudioCacheMap.cachePath = new File(getCacheDir(), "audio").getPath();
		// Ensure the cache is initialised
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE)
		{
			// A null map or the shared EMPTY_CACHE instance is replaced with a fresh map, so the
			// listener and later setters act on a map of this service's own.
			cacheMap = new AudioCacheMap();
		}
		// Status changes become STATUS_CHANGE broadcasts and then go to the outside listener; the
		// loader receiver installs the same kind of listener on each map it receives.
		cacheMap.setListener(new CacheListener() {

			@Override
			public void onStatusChanged(String filename, CacheState status)
			{
				// broadcast status change
				broadcastStatus(filename, status);
				
				if (listener != null)
				{
					listener.onStatusChanged(filename, status);
				}
			}
		});

		// Each receiver is created and registered only while its field is null, and onDestroy
		// unregisters it and sets the field back to null.
		if (downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.melvitec.birdsong.international.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.melvitec.birdsong.international.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.melvitec.birdsong.international.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerAppReceiver(this, downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.melvitec.birdsong.international.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.melvitec.birdsong.international.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(this, saverReceiver, filter);
				// Save tracking starts from an empty name, which no request can equal because
				// saveCache rejects empty names.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.melvitec.birdsong.international.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.melvitec.birdsong.international.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(this, loaderReceiver, filter);
				// Load tracking is reset the same way, so the first loadCache of any name is
				// accepted.
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no loader, saver or downloader results reach this
		// instance once it is being destroyed.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFileName here means the final save of loadedFileName below is not
			// refused as a duplicate, even though its SAVED broadcast will find no receiver here.
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// save the cache
		saveCache(loadedFileName);
		
		// clean up
		if (cacheMap != null)
		{
			// Detaching the listener stops any later status change on this map from broadcasting
			// through this service or reaching the outside listener.
			cacheMap.setListener((CacheListener) null);
		}
		// With no map, loading, saving, downloading and deleting all do nothing and queries return
		// their fallback values.
		cacheMap = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent's action; START and SET_ITEM do no work here.
		final String action = intent.getAction();
		if (action.equals("com.melvitec.birdsong.international.AudioCache.action.START"))
		{
			
		} else
		if (action.equals("com.melvitec.birdsong.international.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// A save request without a file name uses the default cache file name.
				filename = "com.melvitec.birdsong.international_cache.dat";
			}
			saveCache(filename);
		} else
		if (action.equals("com.melvitec.birdsong.international.AudioCache.action.LOAD_CACHE")) {
			// loads a cache file in a separate service
			String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// A load request without a file name falls back to the same default name as a
				// save.
				filename = "com.melvitec.birdsong.international_cache.dat";
			}
			loadCache(filename);
		} else
		if (action.equals("com.melvitec.birdsong.international.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else
		if (action.equals("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.melvitec.birdsong.international.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.melvitec.birdsong.international.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
			// The boolean result is dropped; senders of this action learn the outcome only from
			// broadcasts.
			this.download(url, overwrite, autoplay);
		} else
		if (action.equals("com.melvitec.birdsong.international.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.melvitec.birdsong.international.extra.FROM_URI");
			this.deleteFile(url);
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted without a
		// pending intent.
		return START_NOT_STICKY;
	}

	/**
	 * Class to handle AudioCacheLoader broadcast messages.
	 * 
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			if ("com.melvitec.birdsong.international.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FILENAME");
				// Only a result for the name in loadingFileName is handled; results for other
				// files, or ones arriving after loading was reset, are dropped.
				if (filename == null || ! filename.equals(loadingFileName))
				{
					// not our message
					return;
				}
				loadedFileName = filename;
				// Retrieve the cache from the intent
				cacheMap = (AudioCacheMap)intent.getParcelableExtra("com.melvitec.birdsong.international.extra.AUDIO_CACHE");
				if (filename.equals(pendingFileName))
				{
					pendingFileName = "";
				}
				cacheMap.setListener(new CacheListener() {

					@Override
					public void onStatusChanged(String filename,
							CacheState status)
					{
						// broadcast status change
						broadcastStatus(filename, status);
						
						if (listener != null)
						{
							listener.onStatusChanged(filename, status);
						}
					}
				});
				// notify listening activities that a new cache is available
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCache.broadcast.LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Clearing the loading state lets a later loadCache of the same file start a fresh
				// load.
				loading = false;
				loadingFileName = "";
			} else 
			if ("com.melvitec.birdsong.international.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FILENAME");
				if (filename == null || ! filename.equals(loadingFileName))
				{
					// not our message
					return;
				}
				// A cancelled load leaves the current map and loadedFileName unchanged; only the
				// loading state is cleared.
				broadcastCancelled(filename);
				loading = false;
				loadingFileName = "";

			} else
			if ("com.melvitec.birdsong.international.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FILENAME");
				if (filename == null || ! filename.equals(loadingFileName))
				{
					// not our message
					return;
				}
				// A failed load also keeps the current map; the generic ERROR broadcast carries an
				// empty file extra.
				broadcastError();
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Class to handle messages broadcast by an AudioCacheSaver.
	 * 
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.melvitec.birdsong.international.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FILENAME");
				// Saver results are matched against savingFileName in the same way that loader
				// results are matched against loadingFileName.
				if (filename == null || ! filename.equals(savingFileName))
				{
					// not our message
					return;
				}
				// The cache has been saved; broadcast its file name
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCache.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				saving = false;
				savingFileName = "";
				// Each outcome of a save, whether SAVED, CANCELLED or ERROR, starts the pending
				// load, so a failed save does not block a switch of cache file.
				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					// start loading the next file
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			} else
			if ("com.melvitec.birdsong.international.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FILENAME");
				if (filename == null || ! filename.equals(savingFileName))
				{
					// not our message
					return;
				}
				// A cancelled save is reported with the file name, and the queued load still goes
				// ahead.
				broadcastCancelled(filename);
				saving = false;
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					// start loading the next file
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			} else
			if ("com.melvitec.birdsong.international.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FILENAME");
				if (filename == null || ! filename.equals(savingFileName))
				{
					// not our message
					return;
				}
				// A failed save sends the generic error, then still loads the pending file.
				broadcastError();
				saving = false;
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					// start loading the next file
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			}
		}

	}

	/**
	 * Class to handle broadcasts sent by FileDownloader.
	 * 
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			final String action = intent.getAction();
			// Each branch acts only on a URL the current map holds, so results for URLs from a map
			// that a load replaced are ignored.
			if ("com.melvitec.birdsong.international.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && cacheMap.hasItem(filename))
				{
					final String path = intent.getStringExtra("com.melvitec.birdsong.international.extra.TO_PATH");
					cacheMap.setStatus(filename, CacheState.DOWNLOADING);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", filename);
					broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.TO_PATH", path);
					sendBroadcast(broadcastIntent);
				}
			}
			if ("com.melvitec.birdsong.international.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && cacheMap.hasItem(filename))
				{
					final String path = intent.getStringExtra("com.melvitec.birdsong.international.extra.TO_PATH");
					// download completed
					cacheMap.setComplete(filename, true);
					cacheMap.setStatus(filename, CacheState.DOWNLOADED);

					// AUTOPLAY is passed back from the downloader's broadcast, where download put
					// the caller's value.
					final boolean autoplay = intent.getBooleanExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCache.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", filename);
					broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.TO_PATH", path);
					broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);
				}

			} else 
			if ("com.melvitec.birdsong.international.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && cacheMap.hasItem(filename))
				{
					// mark it as cancelled
					cacheMap.setStatus(filename, CacheState.CANCELLED);
				}
			} else 
			if ("com.melvitec.birdsong.international.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && cacheMap.hasItem(filename))
				{
					cacheMap.setStatus(filename, CacheState.ERROR);
					final String message = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
					// Without a message from the downloader the generic error with an empty file
					// is sent; with one, the error names the URL and carries the message.
					if (message == null || message.length() == 0)
					{
						broadcastError();
					} else {
						// Signal error to any listening activities
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.melvitec.birdsong.international.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE", message);
						broadcastIntent.putExtra("com.melvitec.birdsong.international.extra.FILE", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
		}

	}

}
