/*
 * Runs playlist commands one at a time on an IntentService worker thread and reports each outcome
 * by broadcast. LOAD reads a stored playlist through a Playlist.PlaylistLoader and turns it away
 * as stale by age. EXPAND builds a new playlist from the current one plus four string-array
 * resources through a Playlist.PlaylistBuilder. SAVE writes the current playlist back through a
 * loader. The static currentPlaylist is the shared state: LOAD and EXPAND set it, and EXPAND and
 * SAVE read it, so one of the first two (or setCurrentPlaylist) has to run before them. Status
 * changes go both to a field and to a private preferences file, which the static readers consult,
 * and CANCEL is acted on in onStartCommand so it can reach work already running.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio233707_PlaylistManager.java
 * 
 * Service to receive playlist-related commands in an IntentService.
 */
public class Audio233707_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and stays visible to getCurrentPlaylist
	 * callers in the process until it is replaced.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader of the most recent load or save; it is volatile because onStartCommand and onDestroy
	 * reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Builder of the most recent expansion, kept so that a CANCEL or onDestroy can stop it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true, by a CANCEL in onStartCommand; LOAD and EXPAND both consult it.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast copy this value's name into their
	 * STATUS extra, so it must be written before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load succeeds and passes the age check. Otherwise it
	 * returns null after writing STALE, NOT_FOUND or ERROR_LOADING. When the loader reports
	 * cancelled or failed without throwing, it writes nothing.
	 */
	private Playlist loadPlaylist(String filename , long maxAge) {
		playlistStore = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (playlistStore != null) {
			try {
				// The clock is read before the load, so time spent loading does not count toward
				// the age.
				final long currentTime = System.currentTimeMillis();
				playlistStore.load(this , filename);
				if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
					// Example with the default maxAge of 86,400,000: timestamp 1,000 and now
					// 90,000,000 give an age of 89,999,000, which is larger, so the result is
					// STALE and null. A maxAge of 0 or less skips the check entirely.
					final long age = currentTime - playlistStore.timestamp;
					// A stored playlist older than maxAge, or dated in the future, is stale
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						writeStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException fnfe) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets its own status.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * static method to ease reading of status.
	 */
	static PlaylistStatus readStatus(ContextWrapper parent) {
		// Stays UNKNOWN until writeStatus has stored something. valueOf throws
		// IllegalArgumentException if the stored string is not a PlaylistStatus name.
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. This file name must match the one in writeStatus, or readers
		// only ever see UNKNOWN.
		final SharedPreferences prefs = parent.getSharedPreferences(
				"com.melvitec.birdsong.international.Audio233707.PlaylistManager" , 0);
		if (prefs != null && prefs.contains("STATUS")) {
			returnValue = PlaylistStatus.valueOf(prefs.getString(
					"STATUS" , PlaylistStatus.UNKNOWN.name()));
		}

		return returnValue;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast, which carries filename only when it is not null.
	 */
	private void savePlaylist(Playlist playlist , String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// Replaces playlistStore; while status is SAVING, onDestroy leaves this loader alone
			// instead of cancelling it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				if (false) {
					throw (IOException) null;
				}
				playlistStore.save(this , filename);
				writeStatus(PlaylistStatus.SAVED);

				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent
						.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME" , filename);
				this.sendBroadcast(playlistSavedIntent);

				// Returning here skips the shared failure tail below, which every other path
				// through this method reaches.
				return;

			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename , null);
	}

	/**
	 * Sets the field first, then persists the same name; commit() blocks this worker thread until
	 * the write finishes.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.melvitec.birdsong.international.Audio233707.PlaylistManager" , 0);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS" , newStatus.name());
				prefEditor.commit();
			}
		}

		return;
	}

	/**
	 * Filename and playlist ID extras are added only when non-null, so receivers must treat both
	 * as optional.
	 */
	private void broadcastError(final String filename , final String playlistID) {
		final Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS" ,
				status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME" ,
					filename);
		}
		if (playlistID != null) {
			playlistErrorIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID" ,
					playlistID);
		}
		this.sendBroadcast(playlistErrorIntent);

	}

	/**
	 * Reads the persisted status rather than the field, so any component holding a ContextWrapper
	 * can ask. The value stays as last written even after the service is destroyed.
	 */
	static boolean isExpanding(ContextWrapper parent) {
		return (readStatus(parent) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper parent) {
		final PlaylistStatus status = readStatus(parent);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper parent) {
		final PlaylistStatus status = readStatus(parent);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio233707_PlaylistManager() {
		super("Audio233707_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		return;
	}

	@Override
	public void onDestroy() {
		// A loader still working is cancelled, unless status is SAVING, so a save in progress is
		// not cut off.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, handling one intent at a time in the order they arrived.
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD requires a non-empty FILENAME extra; MAX_AGE_MILLISECS defaults to 86,400,000
			// ms, which is 24 hours.
			if ("com.melvitec.birdsong.international.Audio233707.PlaylistManager.action.LOAD".equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
						"com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS" , 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename , maxAge);

					// Cancellation outranks a result: a CANCEL flag, a cancelled loader or a
					// cancelled earlier expander all give CANCELLED_LOADING, even when a playlist
					// came back.
					if (cancelled
							|| (playlistStore != null && playlistStore
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename , null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent
									.setAction("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);
							playlistLoadedIntent.putExtra(
									"com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME" , filename);
							this.sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
						// Reached for a stale, missing or unreadable file, or for a loader that
						// failed without throwing. STATUS then reads STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING for the silent failure.
						final Intent playlistLoadStoppedIntent = new Intent();
						playlistLoadStoppedIntent
								.setAction("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistLoadStoppedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						playlistLoadStoppedIntent
								.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS" ,
										status.name());
						playlistLoadStoppedIntent.putExtra(
								"com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME" , filename);
						this.sendBroadcast(playlistLoadStoppedIntent);
					}

				}
				else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename , null);
				}

			}
			else if ("com.melvitec.birdsong.international.Audio233707.PlaylistManager.action.EXPAND".equals(action)) {
				// Without a currentPlaylist, expansion ends in ERROR_EXPANDING with neither
				// filename nor ID in the broadcast.
				writeStatus(PlaylistStatus.EXPANDING);
				final Playlist original = currentPlaylist;
				if (original != null) {

					final String playlistId = original.id;
					final int filesResId = intent.getIntExtra(
							"com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID" , 0);
					final int titlesResId = intent.getIntExtra(
							"com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID" , 0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ,
									0);
					final int typesResId = intent.getIntExtra(
							"com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0);
					String filename = intent
							.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
					// An absent FILENAME is null, not empty, so doSave can still be true;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean doSave = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ,
									false);

					Playlist playlist = null;

					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null , original.id);
					}
					else if (original != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the original's id and title, and the lines below
							// copy its other metadata, so only the tracks come from resources.
							playlistExpander = new Playlist.PlaylistBuilder(original.id ,
									original.title);
							if (playlistExpander != null) {
								final String[] urls = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] types = resources
										.getStringArray(typesResId);
								final Playlist.PlaylistBuilder expander = playlistExpander;
								expander.creator = original.creator;
								expander.annotation = original.annotation;
								expander.info = original.info;
								expander.image = original.image;
								playlist = expander.addTracks(urls , titles , descriptions , types).build();
							}
						}
					}

					if (cancelled) {
						// Already reported as cancelled when the build was skipped.
					}
					else if (playlistExpander != null && playlistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null , playlistId);
					}
					else if (playlist != null) {
						writeStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent
									.setAction("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);
							playlistExpandedIntent
									.putExtra(
											"com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID" ,
											playlist.id);
							this.sendBroadcast(playlistExpandedIntent);
						}

						// The save runs after the EXPANDED broadcast and writes the new playlist,
						// which is by now also currentPlaylist.
						if (doSave) {
							savePlaylist(playlist , filename);
						}

					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null , playlistId);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null , (String) null);
				}

			}
			else if ("com.melvitec.birdsong.international.Audio233707.PlaylistManager.action.SAVE".equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; with nothing loaded or expanded yet, the
				// save ends in ERROR_SAVING.
				savePlaylist(currentPlaylist , intent
						.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME"));

			}
			else if ("com.melvitec.birdsong.international.Audio233707.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

		return;
	}

	@Override
	public int onStartCommand(Intent intent , int flags , int startId) {
		// Runs on the main thread before the intent is queued, which is what lets the flags set
		// here reach work already running on the worker thread.
		if (intent != null
				&& "com.melvitec.birdsong.international.Audio233707.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Flag the cancellation and stop any running load, save or expansion
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent , flags , startId);
	}

}
