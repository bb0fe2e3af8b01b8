/*
 * Serves playlist requests in the background: LOAD reads a playlist file and rejects it when older
 * than a maximum age, EXPAND builds a new playlist from the current one plus tracks from
 * string-array resources and may save it, and SAVE writes the current playlist to a file. Requests
 * run in turn on the IntentService worker thread, while CANCEL is caught on the main thread in
 * onStartCommand and sets volatile flags the worker checks. Progress is persisted by setStatus in
 * private shared preferences for the static query helpers, and outcomes are broadcast, with the
 * result kept in a static current playlist.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233684_PlaylistManager extends IntentService
{
  /**
   * Replaced for each load and save; volatile because the main thread marks it CANCELLED while the
   * worker uses it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Last value given to setStatus; error and not-loaded broadcasts copy its name, so it must be
   * set before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written true by onStartCommand on a CANCEL intent and read by the worker between steps.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it is shared by every instance and survives the service being destroyed within the
   * process.
   */
  private static Playlist currentPlaylist = null;

  public Audio233684_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio233684_PlaylistManager");
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        // Taken before loading so the age reflects the request time, not the time the read
        // finished.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // Zero or negative maxAgeMillis disables the check; a future timestamp or one older than
          // the limit gives STALE and a null result, e.g. age 90000000 against 86400000.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        // Caught before IOException, its superclass, so a missing file is NOT_FOUND rather than
        // ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Mode 0 is MODE_PRIVATE; UNKNOWN is returned until setStatus has written the STATUS key.
    SharedPreferences preferences = context.getSharedPreferences("com.melvitec.birdsong.international.Audio233684.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // Only a non-null playlist with a non-empty filename is written; every other case, and an
    // IOException, ends in ERROR_SAVING below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        // Status is persisted before the broadcast so receivers calling getStatus see SAVED.
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Set before broadcastError, which copies the status into its STATUS extra.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.Audio233684.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        // commit is synchronous, so the stored status is current before the caller continues.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    // The status is always sent; filename and playlist id only when non-null.
    errorIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      errorIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    // The status is read once so both comparisons see the same value.
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING ) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A loader busy loading or saving is marked CANCELLED unless the status is SAVING, in which
    // case the save is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
        && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Worker-thread handler; requests are processed one after another, never in parallel.
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.melvitec.birdsong.international.Audio233684.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
      // Default maximum age is one day
      long maxAge = intent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

      // A null or empty filename skips loading and reports ERROR_LOADING.
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // A cancel that landed during the load overrides its result, so the playlist is not
        // stored.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Stored before the broadcast so receivers reading getCurrentPlaylist get it.
            setCurrentPlaylist(playlist);
            loadedIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(loadedIntent);
          }
        }
        else
        {
          // The STATUS extra carries why nothing was loaded, e.g. STALE or NOT_FOUND, as set
          // inside loadPlaylist.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(notLoadedIntent);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    }
    else if ("com.melvitec.birdsong.international.Audio233684.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      boolean save = false;
      Playlist playlist = getCurrentPlaylist();
      // Expansion needs a playlist from an earlier load or expansion.
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Kept so later broadcasts can name the source playlist.
      String playlistID = playlist.id;

      int filesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int mimetypesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
      // A null filename also passes this test and later makes savePlaylist report ERROR_SAVING.
      if (!"".equals(filename))
        save = intent.getBooleanExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      Playlist expandedPlaylist = null;
      // A cancel that arrived before this point returns before any resources are read.
      if (!cancelled)
      {
        if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The builder starts from the source id and title; creator, annotation, info and image
            // are copied below.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] mimeTypes = resources.getStringArray(mimetypesResId);
              Playlist.PlaylistBuilder builder = expander;
              builder.creator = playlist.creator;
              builder.annotation = playlist.annotation;
              builder.info = playlist.info;
              builder.image = playlist.image;
              // Resource ids default to 0 when their extras are missing; the four arrays are
              // passed to addTracks together.
              expandedPlaylist = builder.addTracks(files, titles, descriptions, mimeTypes).build();
            }
          }

        }

      }
      else
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      // After build, cancellation is read from the builder, which onStartCommand and onDestroy
      // cancel through this field; each cancel path returns, so one CANCELLED_EXPANDING broadcast
      // goes out.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistID);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        // Stored before broadcasting so receivers can fetch the expanded playlist by reading the
        // current one.
        setCurrentPlaylist(expandedPlaylist);
        expandedIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        sendBroadcast(expandedIntent);

        // The save runs after the EXPANDED broadcast, so its own result broadcast follows.
        if (save)
          savePlaylist(expandedPlaylist, filename);
      }
      else
      {
        // A null result, as when getResources returned null, is reported as ERROR_EXPANDING.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistID);
      }
    }
    else if ("com.melvitec.birdsong.international.Audio233684.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist reports ERROR_SAVING if no playlist is current or the filename is missing.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.melvitec.birdsong.international.Audio233684.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand()
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL reaches a request the
    // worker is still handling.
    if ((intent != null) && ("com.melvitec.birdsong.international.Audio233684.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf asks for the service to stop; onDestroy then cancels any pending or running work.
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
