/*
 * Runs playlist work in the background for LOAD, EXPAND, SAVE and CANCEL intent actions, and
 * reports each outcome by broadcast. onHandleIntent handles queued intents one at a time on a
 * worker thread. onStartCommand runs on the main thread, so CANCEL takes effect at once through
 * the volatile cancelRequested flag and the shared loader and builder. The working playlist is
 * held in the static currentPlaylist: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so
 * EXPAND needs a playlist set first by LOAD or setCurrentPlaylist. Every status change is also
 * committed to a private preferences file, so the static is…Expanding checks work without a
 * service instance.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233723_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is null until a load, expand or explicit set.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three fields are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelRequested;
	
	/**
	 * In-memory copy of the last status written by setStatus. broadcastError and the NOT_LOADED
	 * broadcast read it, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio233723_PlaylistManager() {
		super("Audio233723_PlaylistManager");
		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load finished uncancelled, without failure and within
	 * maxAgeMillis. Every other outcome returns null. Stale, missing and unreadable files record
	 * STALE, NOT_FOUND or ERROR_LOADING, while a cancelled or failed loader leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so the age is measured from when the request
				// started.
				long tm = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && ! loader.hasFailed()) {
					long diff = tm - loader.timestamp;
					// A maxAgeMillis of zero or less disables the check. Otherwise a future
					// timestamp (negative diff) or one older than the limit is stale. With the
					// 86400000 ms default, a file 25 hours old gives diff 90000000, which exceeds
					// the limit, so null is returned with STALE.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN if none is stored; setStatus
	 * writes only enum names, so valueOf maps each back to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.melvitec.birdsong.international.Audio233723.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
	 * broadcast, and nothing is written. A successful save ends as SAVED with a PLAYLIST_SAVED
	 * broadcast carrying the filename; an IOException ends as ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING also stops onDestroy from cancelling this loader while the file is being written.
		setStatus(PlaylistStatus.SAVING);
		
		// The loader field is replaced by one wrapping the playlist, so a CANCEL arriving now
		// targets this save rather than an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent i = new Intent();
			i.setAction("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Uses commit() rather than apply(), so the write is synchronous and a readStatus call from
	 * another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.Audio233723.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current status field, so callers set the failure status first. The
	 * filename and playlistId extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}
	
	/**
	 * These static checks read the persisted status rather than the instance field, so a component
	 * holding only a ContextWrapper can query progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// Cancel the loader or builder if necessary
		if (status != PlaylistStatus.SAVING) {  // no cancelation during save
			// Only a loader that is still loading or saving is marked CANCELLED; a finished one is
			// left alone.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// A running or pending builder is cancelled; the EXPAND branch tests builder.isCancelled()
		// after build returns.
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
			
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.melvitec.birdsong.international.Audio233723.PlaylistManager.action.LOAD".equals(action)) {

			// LOADING is committed first, so isLoadingOrExpanding reports true for the whole
			// request, including the filename check below.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms is 24 hours. Passing 0 or a negative value skips the age
			// check in loadPlaylist.
			long maxAgeMillis = intent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation outranks the result: a playlist that did load is discarded and
				// reported as CANCELLED_LOADING if CANCEL arrived during the load.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so a receiver that
						// calls getCurrentPlaylist gets the new playlist.
						currentPlaylist = playlist;
						i.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
				else {
					
						// This branch is reached when the result is null without cancellation. The
						// STATUS extra tells receivers why, for example STALE, NOT_FOUND or
						// ERROR_LOADING as set by loadPlaylist.
						Intent i = new Intent();
						i.setAction("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
				}
			}
		}
		else if ("com.melvitec.birdsong.international.Audio233723.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			Resources res = null;
			String playlistId = "";
			// The current playlist is captured once, so a setCurrentPlaylist call during the build
			// does not change which playlist is expanded.
			final Playlist incompletePlaylist = currentPlaylist;
			boolean saveAfterExpanding = false;
			String filename = "";
		
			if (incompletePlaylist != null) {
				playlistId = incompletePlaylist.id;

				// Read values from the intent
				int filesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
				// A null filename also passes this test, so the flag is still read, and
				// savePlaylist then rejects the null with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				// A CANCEL that arrived before this intent was dequeued stops the expand before
				// any builder is made.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (incompletePlaylist != null) {
						res = this.getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.title);
							if (builder != null) {
								String files[] = null;
								String titles[] = null;
								String desc[] = null;
								String types[] = null;
								// The four resource ids come from the intent with a default of 0,
								// so callers supply all four. The arrays reach addTracks in the
								// order files, titles, descriptions, types.
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								desc = res.getStringArray(descriptionsResId);
								types = res.getStringArray(trackTypesResId);
								// For a playlist, the name and playlistId come from the incompletePlaylist object.
								builder.creator = incompletePlaylist.creator;
								builder.repeatMode = incompletePlaylist.repeatMode;
								builder.shuffleMode = incompletePlaylist.shuffleMode;
								builder.image = incompletePlaylist.image;
								// The builder starts from the incomplete playlist's id and title
								// and copies its creator, repeat and shuffle modes and image, so
								// only the tracks come from resources.
								playlist = builder.addTracks(files, titles, desc, types).build();

							}
						}
					}
				}
			
				// This test reads the status field, which nothing between the earlier cancel check
				// and here overwrites.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// Already reported above, before any builder was created.
				}
				else if (builder != null && builder.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist points at the expanded playlist before
							// PLAYLIST_EXPANDED goes out, so receivers and a later SAVE see the
							// full track list.
							currentPlaylist = playlist;
							i.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(i);
						}
					
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so receivers learn of
							// the expansion even if the save fails with its own error broadcast.
							// The status then moves through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else {
				// With no current playlist there is nothing to expand, so the error broadcast
				// carries neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.melvitec.birdsong.international.Audio233723.PlaylistManager.action.SAVE".equals(action)) {
			
			// SAVE writes whatever currentPlaylist holds at this moment, such as the result of an
			// earlier LOAD or EXPAND.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(
					currentPlaylist, 
					intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.melvitec.birdsong.international.Audio233723.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel the loader or builder if necessary
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent would only see
			// it after the running load or expand had finished.
			if ("com.melvitec.birdsong.international.Audio233723.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel the long-running operation if necessary
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy running its own cancellation
				// checks.
				stopSelf();
			}
		}
		// super still queues the intent, so CANCEL also reaches onHandleIntent, where its branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
