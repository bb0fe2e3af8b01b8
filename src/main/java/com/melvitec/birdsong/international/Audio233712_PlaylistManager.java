/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome by broadcast. onStartCommand checks each request on the main thread first:
 * a CANCEL request sets the cancelled flag, cancels the active loader or builder and stops the
 * service. All other requests are queued for onHandleIntent. Every step records its progress
 * through setStatus, which keeps the status in memory and also in shared preferences, so the
 * static readStatus helpers can query it from elsewhere. The loaded or expanded playlist lives in
 * the static current-playlist field, which EXPAND and SAVE then read.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio233712_PlaylistManager extends IntentService {

	/**
	 * IntentService uses the passed name for its worker thread.
	 */
	public Audio233712_PlaylistManager() {
		super(Audio233712_PlaylistManager.class.getSimpleName());
		
	}
	
	/**
	 * Static, so it is shared by every instance and by callers of the static getter and setter.
	 * LOAD and EXPAND replace it, while EXPAND and SAVE read it. Unless a playlist was loaded or
	 * set first, EXPAND and SAVE can only fail.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL request sets this, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
	
		// Load the stored playlist and accept it only if its age is
		// acceptable, i.e. not more than maxAgeMillis. An age limit of
		// zero or less is ignored.
		
		loader = new Playlist.PlaylistLoader();
				
		if (loader != null) {
			
			try {
			
				// The time is taken before loading, so slow file reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);			
			
				// If the loader fails or is cancelled without throwing, no status is set here, so
				// the caller's LOADING stays, and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The stored playlist has been loaded. Return it to client code
					// if its age is acceptable, otherwise return null.
					long age = now - loader.timestamp;
					// Example with maxAgeMillis 86400000: a timestamp 1000 ms before now gives age
					// 1000, which is accepted as FRESH. A timestamp in the future gives a negative
					// age and is STALE. With maxAgeMillis 0, any age, even a negative one, is
					// accepted.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} 
				
			} catch (FileNotFoundException e) {
				// There's no stored playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
		
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. A stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in setStatus, or readers see only UNKNOWN.
		SharedPreferences sharedpreferences = contextWrapper.getSharedPreferences("com.melvitec.birdsong.international.Audio233712.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedpreferences != null) {
			if (sharedpreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast. A successful save returns early, so the error path runs only after that skip or
	 * after an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return; 
							
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.melvitec.birdsong.international.Audio233712.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
		
	}
	
	/**
	 * commit writes synchronously, so the status can be read from preferences as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences sharedpreferences = getSharedPreferences("com.melvitec.birdsong.international.Audio233712.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current status field, so callers must call setStatus before
	 * this method. The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.melvitec.birdsong.international.Audio233712.PlaylistManager.broadcast.ERROR");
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
	
	/**
	 * These helpers read the stored status, not the instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper packageContext) {
		return (readStatus(packageContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
		PlaylistStatus status = readStatus(packageContext); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper packageContext) {
		PlaylistStatus status = readStatus(packageContext); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {	
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, a running save is left alone so it can finish writing. In
		// any other status, an active load or save is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isSaving() || loader.isLoading())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.melvitec.birdsong.international.Audio233712.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
				// Without the extra, the age limit is 86400000 ms (24 hours). A value of zero or
				// less turns the limit off.
				final long maxAge = intent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
				if (filename != null && !"".equals(filename)) {
					
					final Playlist playlist = loadPlaylist(filename, maxAge);
							
					// Cancellation is detected through the flag, the loader's own state, or an
					// expander left on this instance by an earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					
					} else if (playlist != null) {
										
						if (playlist != null) {
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melvitec.birdsong.international.Audio233712.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
							// The current playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							
							broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
						
					} else {
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.melvitec.birdsong.international.Audio233712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra gives the reason: NOT_FOUND, STALE, ERROR_LOADING, or
						// LOADING if the loader failed without an exception.
						broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
						
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.melvitec.birdsong.international.Audio233712.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist suppliedPlaylist = getCurrentPlaylist();
				if (suppliedPlaylist != null) {				
										
					String playlistId = suppliedPlaylist.id;
					
					// A missing extra gives resource id 0, and getStringArray cannot resolve that
					// id.
					final int resIdArrOfFilenames = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resIdArrOfTitles = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resIdOfArrayOfDescriptions = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);					
					final int resIdOfArrayOfTrackTypes = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because it is not equal to "". The save
					// can then run and end in ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
					
					Playlist expandedPlaylist = null;
					
					// This branch does not return. It falls through to the result checks below
					// with expandedPlaylist still null.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, suppliedPlaylist.id);
					
					} else if (suppliedPlaylist != null) {
							
						Resources resources = getResources();						
						if (resources != null) {
						
							// A new builder is made for each expand and kept in the field, so
							// onStartCommand and onDestroy can cancel it mid-build.
							expander = new Playlist.PlaylistBuilder(suppliedPlaylist.id, suppliedPlaylist.title);
							
							if (expander != null) {
								
								// Get the resources to expand to (that are packaged with the build/apk)
	
								String[] filenames = resources.getStringArray(resIdArrOfFilenames);
								String[] titles = resources.getStringArray(resIdArrOfTitles);
								String[] descriptions = resources.getStringArray(resIdOfArrayOfDescriptions);
								String[] types = resources.getStringArray(resIdOfArrayOfTrackTypes);
								
								// Expand the playlist to the new set of resources
			
								Playlist.PlaylistBuilder builder = expander;
								// Metadata is copied from the current playlist before the new
								// tracks are added and the playlist is built.
								builder.title = suppliedPlaylist.title;
								builder.annotation = suppliedPlaylist.annotation;
								builder.info = suppliedPlaylist.info;
								builder.image = suppliedPlaylist.image;
								expandedPlaylist = builder
										.addTracks(filenames, titles, descriptions, types)
										.build();
													
							}
						}
					}
					
					// The builder can be cancelled from the main thread while it is building, so
					// its state is checked before any result is used.
					if (expander != null && expander.isCancelled()) {
					
						// Async task cancelled
												
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						
					} else if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
							
						if (expandedPlaylist != null) {
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melvitec.birdsong.international.Audio233712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
							// The expanded playlist replaces the current one before the broadcast,
							// as the LOAD path does.
							setCurrentPlaylist(expandedPlaylist);
							
							broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// savePlaylist sends its own SAVED or ERROR broadcast and overwrites the
						// EXPANDED status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						
						// After the cancelled branch above, the status is already
						// CANCELLED_EXPANDING, so this check stops a second error broadcast.
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, playlistId);
						}
					}
					
				} else {
				
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, null);
				}
			
			} else if ("com.melvitec.birdsong.international.Audio233712.PlaylistManager.action.SAVE".equals(action)) {
				
				// savePlaylist sets SAVING again only when its arguments are valid. Otherwise the
				// status moves to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			
			} else if ("com.melvitec.birdsong.international.Audio233712.PlaylistManager.action.CANCEL".equals(action)) {
			
				// Cancellation is handled in onStartCommand
			}
		}
					
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while onHandleIntent is busy with an earlier request,
		// so a cancel takes effect at once.
		if (intent != null && "com.melvitec.birdsong.international.Audio233712.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}		
		// super still queues the CANCEL intent, and the CANCEL branch in onHandleIntent ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
