/*
 * An IntentService that loads, expands and saves one shared playlist in response to LOAD, EXPAND,
 * SAVE and CANCEL intent actions. onHandleIntent runs LOAD, EXPAND and SAVE one at a time on the
 * service's worker thread. onStartCommand sees CANCEL on the main thread before the intent is
 * queued, and sets flags and loader or builder state that the worker checks afterwards. The result
 * lives in the static currentPlaylist: LOAD replaces it with a file's contents, EXPAND rebuilds it
 * from string-array resources, and SAVE writes it out. Every stage writes its PlaylistStatus to a
 * shared preference so other components can poll it through readStatus, and each outcome is
 * announced as a broadcast.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233689_PlaylistManager extends IntentService {
	
	/** The current playlist, kept in a static field.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader for the current load or save; volatile because onStartCommand and onDestroy read it
	 * on the main thread and mark it CANCELLED while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Builder used by EXPAND, kept in a field so a CANCEL or onDestroy can reach it while it is
	 * building.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set to true only by a CANCEL action in onStartCommand; LOAD and EXPAND check it after their
	 * work to choose a cancelled outcome.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus; it is sent in the error and not-loaded broadcasts, and
	 * onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio233689_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Audio233689_PlaylistManager");
	}
	
	/** Return the current playlist.  There is only one and it is stored in a
	 * static field.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	/** Load a single playlist file.
	 * 
	 * @param filename The filename from which to load the playlist
	 * @param maxageMillisecs The maximum age of the file, or 0 or less for no limit
	 */	
	private Playlist loadPlaylist(String filename, long maxageMillisecs) {
		Playlist result = null;
		// A fresh loader is published in playlistFile before load() runs, so a CANCEL arriving
		// during the load can mark it cancelled.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so age is measured from the start of this
				// call.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On cancel or failure the result stays null and the status is not changed here,
				// so it remains LOADING as set by the caller.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Nothing loaded; the caller checks the loader's state.
				} else {
					// Example: a timestamp one hour old gives an age of 3,600,000 ms, which the
					// default limit of 86,400,000 accepts. A timestamp later than now gives a
					// negative age, which is treated as STALE unless the limit is 0 or less.
					long age = now - playlistFile.timestamp;
					if (maxageMillisecs <= 0 || (age >= 0 && age <= maxageMillisecs)) {
						// Only a file within the age limit yields a playlist; a STALE file loads
						// but the method still returns null.
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null means nothing usable was loaded; the stored status tells why.
		return result;
	}
	
	/** Read the status stored by setStatus(). */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This uses the same preference file name and "STATUS" key that setStatus writes; mode 0
		// is private mode.
		SharedPreferences sp = context.getSharedPreferences("com.melvitec.birdsong.international.Audio233689.PlaylistManager", 0);
		if (sp != null) {
			
			if (sp.contains("STATUS")) {
				String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a constant
				// name; in this class the value is only written by setStatus using name().
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		// UNKNOWN is returned when no status has been stored yet.
		return result;
	}
	
	/** Set the current playlist.
	 * 
	 * @param p The new current playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		// Replaces the playlist that later EXPAND and SAVE actions use, without changing the
		// status or sending a broadcast.
		currentPlaylist = p;
	}
	
	/** Save a playlist to a file.
	 * 
	 * @param p The playlist to save
	 * @param filename The filename to which to write the playlist
	 */
	private void savePlaylist(Playlist p, String filename) {
		// The do/while(false) lets each failure break to the shared ERROR_SAVING tail, while
		// success returns early.
		do {
			// A null playlist or a null or empty filename goes straight to ERROR_SAVING without
			// attempting a write.
			if (p == null || filename == null || "".equals(filename)) {
				break;
			}	
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in playlistFile, but onDestroy leaves it alone while the status
			// is SAVING, so a write in progress is not cancelled.
			playlistFile = new Playlist.PlaylistLoader(p);
			if (playlistFile == null) {
				return;
			}
			try {
				// SAVED and the PLAYLIST_SAVED broadcast follow only if save() returns without an
				// exception.
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.melvitec.birdsong.international.Audio233689.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				// An IOException falls out of the loop to the error tail below.
				e.printStackTrace();
			}
		} while(false);
		
		// control arrives here if there was an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries ERROR_SAVING and the filename, which is omitted when it is
		// null.
		broadcastError(filename, null);
	}
	
	/** Set the playlist status and make it available in a shared preference
	 * for other components to examine.
	 * 
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, so broadcasts built right after this call carry the new
		// value.
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.melvitec.birdsong.international.Audio233689.PlaylistManager", 0);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus call in another component right
				// afterwards sees this value.
				spe.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR action with the current status name. The filename and playlist id extras are
	 * added only when non-null, so receivers must test whether they are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melvitec.birdsong.international.Audio233689.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/** Is a loaded playlist currently being expanded?
	 * 
	 * @param context Used to query the status
	 * @return true if a playlist is being expanded, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// The status is read from the persisted preference rather than the instance field, so any
		// component with a Context can call this.
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/** Is a playlist currently being loaded or expanded?
	 * 
	 * @param context Used to query the status
	 * @return true if a playlist is being loaded or expanded, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// LOADING covers the whole LOAD action until loadPlaylist sets FRESH, STALE, NOT_FOUND or
		// ERROR_LOADING.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/** Is a playlist currently being saved or expanded?
	 * 
	 * @param context Used to query the status
	 * @return true if a playlist is being saved or expanded, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// SAVING is set by the SAVE action and by savePlaylist, and lasts until SAVED or
		// ERROR_SAVING.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		// Adds nothing beyond IntentService's own setup.
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only while it is loading or saving and the status is not SAVING,
		// so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			// Cancel the loader unless a save is in progress.
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The builder is cancelled only if it is still pending or running.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}	
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// This runs on the worker thread, one queued intent at a time in arrival order.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.melvitec.birdsong.international.Audio233689.PlaylistManager.action.LOAD".equals(action)) {
				// Load Playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
				// The default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which
				// fits in an int before being widened to long.
				long maxageMillisecs = intent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				// A missing or empty filename reports ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxageMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING even if it also failed. The builder check can reflect a
					// builder left over from an earlier EXPAND.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);							
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.melvitec.birdsong.international.Audio233689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra explains the null result: NOT_FOUND, STALE or
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melvitec.birdsong.international.Audio233689.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful, fresh load replaces the shared playlist; the
							// status stays FRESH.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.melvitec.birdsong.international.Audio233689.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveNeeded = false;
				Playlist playlist = null;
				// The static field is read once, so this run works on that snapshot even if
				// setCurrentPlaylist is called meanwhile.
				Playlist rawPlaylist = currentPlaylist;
				String currentPlaylistId = null;
				if (rawPlaylist != null) {
					currentPlaylistId = rawPlaylist.id;
					// Resource ids of four string arrays that supply the parallel track data for
					// the builder.
					int filesResID = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving after the expansion; savePlaylist rejects
					// a null one later.
					if (!"".equals(filename)) {
						saveNeeded = intent.getBooleanExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// The do/while(false) lets each early break reach the outcome checks below
					// with playlist still null.
					do {
						if (cancelled) {
							break;
						} else if (rawPlaylist == null) {
							break;
						}
						Resources res = getResources();
						if (res == null) {
							break;
						}
						// The builder is stored in the field before building so that CANCEL can
						// stop it; it starts from the raw playlist's id and title.
						playlistExpander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.title);
						if (playlistExpander == null) {
							break;
						}
						String[] sources = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						Playlist.PlaylistBuilder expander = playlistExpander;
						// The creator, annotation, info and image are copied from the raw
						// playlist; tracks are then added from the four resource arrays.
						expander.creator = rawPlaylist.creator;
						expander.annotation = rawPlaylist.annotation;
						expander.info = rawPlaylist.info;
						expander.image = rawPlaylist.image;
						// A null result from build() is reported as ERROR_EXPANDING below.
						playlist = expander.addTracks(sources, titles, descriptions, trackTypes).build();
					} while (false);
					// Cancellation takes precedence over failure; both outcomes report the raw
					// playlist's id.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melvitec.birdsong.international.Audio233689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// goes out with its id.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveNeeded) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melvitec.birdsong.international.Audio233689.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE sets SAVING before savePlaylist checks its arguments, which may turn the
				// status into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.melvitec.birdsong.international.Audio233689.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand() handles this action.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before super queues it, so a CANCEL
		// takes effect while the worker is busy with a long job.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.melvitec.birdsong.international.Audio233689.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					// The loader's state is set directly, and the worker's isCancelled checks
					// report it afterwards.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any loader or builder that is
				// still active.
				stopSelf();
			}
		}
		// A CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
