/*
 * Runs playlist work on a background queue: it loads a playlist from a file, expands it with
 * tracks from resource string arrays, and saves it back, announcing each outcome with a broadcast
 * intent. Each step records a status both in a field and in private shared preferences, so other
 * components can poll progress through the static helpers without binding to the service. The
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests read.
 * CANCEL is handled in onStartCommand on the main thread, which sets a volatile flag and cancels
 * the active loader or builder while the worker thread checks them after each step.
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

public class Audio233735_PlaylistManager extends IntentService
{
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it for their STATUS extra, so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Once set it stays true for this instance, so a later LOAD or EXPAND handled by the same
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so the playlist stays reachable through getCurrentPlaylist after this service
	 * instance is destroyed, for as long as the class stays loaded.
	 */
	private static Playlist currentPlaylist;
	
	public Audio233735_PlaylistManager()
	{
		super("Audio233735_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio233735_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns null unless loading succeeds and the age check passes. For example, with a one-day
	 * limit (86400000) and a file stamped 25 hours ago, the age is 90000000, which is above the
	 * limit, so the status becomes STALE and nothing is returned. A negative age also counts as
	 * stale, and a limit of zero or less turns the check off. If the loader reports cancelled or
	 * failed without throwing, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maximumLastModified)
	{
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can cancel it while the load runs.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long lastModified = now - playlistStore.timestamp; 
					if (maximumLastModified > 0 && (lastModified < 0 || lastModified > maximumLastModified))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException exception)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when no STATUS key has been
	 * written yet. It needs only a context, so callers outside the service can query progress.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.melvitec.birdsong.international.Audio233735.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}	
		
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves only with a non-null playlist and a non-empty filename. On success it sets SAVED,
	 * broadcasts PLAYLIST_SAVED with the filename, and returns early. Invalid arguments or an
	 * IOException fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}

			try
			{
				playlistStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);						

				Intent intent = new Intent();
				intent.setAction("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);		
	}

	/**
	 * commit writes synchronously, so the status is already stored when a following broadcast
	 * reaches a receiver that calls getSavedStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences("com.melvitec.birdsong.international.Audio233735.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}	

	/**
	 * Any other stored status, including UNKNOWN, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getSavedStatus(contextWrapper);
		
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getSavedStatus(contextWrapper);
		
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is left alone while status is SAVING. Otherwise an unfinished load or save is
		// marked cancelled, and a pending or running expansion is stopped.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.melvitec.birdsong.international.Audio233735.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
				// Defaults to one day in milliseconds when the extra is absent.
				final long maximumLastModified = intent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);					
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maximumLastModified);

					// Cancellation is checked after the load returns and takes priority, so a
					// playlist that did load is discarded.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else
					{
						if (playlist == null)
						{
							// The STATUS extra tells receivers why no playlist came back, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
						else
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before sending, so a receiver that calls getCurrentPlaylist
								// sees the new playlist.
								currentPlaylist = playlist;
								
								broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if ("com.melvitec.birdsong.international.Audio233735.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a local copy, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;

					int filesResourceId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a filename that is not empty. A missing
					// filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean doSave = (!"".equals(filename) && intent.getBooleanExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expanded = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);							
						return;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							// Stored in the field so CANCEL can stop it. The new playlist keeps
							// the source's id, title and metadata, but its tracks come only from
							// the four arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.creator = playlist.creator;
								builder.annotation = playlist.annotation;
								builder.info = playlist.info;
								builder.image = playlist.image;
								expanded = builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();							
							}
						}
					}
					
					// Checked after build, so a cancellation overrides a playlist that was built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);							
					}
					else if (expanded == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, as in LOAD.
							currentPlaylist = expanded;
							
							broadcastIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcastIntent);
						}

						if (doSave)
						{
							// The status then moves from EXPANDED to SAVING and on to SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if ("com.melvitec.birdsong.international.Audio233735.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again only when its arguments are valid; otherwise it
				// overwrites this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.melvitec.birdsong.international.Audio233735.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
    	// effect while an earlier request is still being handled. The CANCEL intent is still
    	// passed to super, so it is queued and later reaches onHandleIntent, where it does
    	// nothing.
    	if (intent != null && "com.melvitec.birdsong.international.Audio233735.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    	{
    		cancelled = true;
    		
    		if (playlistStore != null)
    		{
    			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}

    		if (playlistExpander != null)
    		{
    			playlistExpander.cancel();
    		}

    		// Stopping triggers onDestroy, which repeats the loader and builder cancellation when
    		// they are still active.
    		stopSelf();
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }
}
