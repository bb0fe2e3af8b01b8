/*
 * Runs playlist work on a background worker thread, driven by LOAD, EXPAND, SAVE and CANCEL intent
 * actions. Each step records a PlaylistStatus both in a volatile field and in SharedPreferences
 * under "STATUS", so other components can query progress through the static is/get helpers without
 * binding to the service. Outcomes go out as broadcasts. A loaded or expanded playlist is kept in
 * a static field that callers read. EXPAND works on that static playlist, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand, on the main thread, so
 * it can flag work that is already running.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233699_PlaylistManager extends IntentService {
  /**
   * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
   * Once set, it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Held in a field, as is expander below, so that onStartCommand and onDestroy can cancel
   * whichever one is running.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistBuilder expander;
  
  /**
   * Static, so it outlives any single service instance and is shared with the package-level getter
   * and setter.
   */
  private static Playlist currentPlaylist;
  
  public Audio233699_PlaylistManager() {
    super("Audio233699_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Returns null for a stale, missing, unreadable, cancelled or failed load. The last two leave
   * the status as LOADING. Example: paramLong 86400000 and a saved timestamp three days ago give
   * an age over the limit, so the status becomes STALE. A timestamp in the future gives a negative
   * age and is also STALE. A paramLong of 0 or less skips the age check.
   */
  private Playlist loadPlaylist(String paramString, long paramLong) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        // Taken before loading, so the age is measured from when the load started.
        long l = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          long l1 = l - this.loader.timestamp;
          if (paramLong > 0L && (l1 < 0L || l1 > paramLong)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          } 
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          return playlist;
        } 
      } catch (FileNotFoundException fileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException iOException) {
        iOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }  
    return playlist;
  }
  
  /**
   * Reads the persisted value rather than a live instance, so it works when the service is not
   * running. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
   * name.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = paramContextWrapper.getSharedPreferences("com.melvitec.birdsong.international.Audio233699.PlaylistManager", 0);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
   * broadcast. Success ends in SAVED and a PLAYLIST_SAVED broadcast that carries the file name.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if (paramPlaylist != null && paramString != null && !"".equals(paramString)) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return; 
      try {
        // keeps the IOException catch valid
        if (false)
          throw (IOException) null; 
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.melvitec.birdsong.international.Audio233699.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(intent);
        return;
      } catch (IOException iOException) {
        iOException.printStackTrace();
      } 
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit writes synchronously, so the new status is stored before any broadcast that follows,
   * and receivers calling getStatus see it.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.melvitec.birdsong.international.Audio233699.PlaylistManager", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", paramPlaylistStatus.name());
        editor.commit();
      } 
    } 
  }
  
  /**
   * Carries the current status name, so a receiver can tell which stage failed. The file name and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String paramString1, String paramString2) {
    Intent intent = new Intent();
    intent.setAction("com.melvitec.birdsong.international.Audio233699.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", paramString1); 
    if (paramString2 != null)
      intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", paramString2); 
    sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    return (getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = getStatus(paramContextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving below.
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = getStatus(paramContextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
    // A running loader is cancelled unless the status is SAVING, which lets a save in progress
    // carry on.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent) {
    // A null intent returns without touching the stored status.
    if (paramIntent == null)
      return; 
    String action = paramIntent.getAction();
    if ("com.melvitec.birdsong.international.Audio233699.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String fileName = paramIntent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
      // The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
      long maxAge = paramIntent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if (fileName != null && !"".equals(fileName)) {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // All three cancel signals are checked after the load, because a CANCEL can arrive while
        // it runs. A cancelled load reports CANCELLED_LOADING even if a playlist came back.
        if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
          if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.melvitec.birdsong.international.Audio233699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // Stored before the broadcast, so receivers that call getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(intent);
          } else {
            Intent intent = new Intent();
            intent.setAction("com.melvitec.birdsong.international.Audio233699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // Passes on whatever loadPlaylist left, such as STALE or NOT_FOUND, or LOADING when
            // the loader failed or was cancelled.
            intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", this.status.name());
            intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(intent);
          } 
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        } 
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      } 
    } else if ("com.melvitec.birdsong.international.Audio233699.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // A local snapshot, so every later read in this branch uses the same playlist even if
      // setCurrentPlaylist runs meanwhile.
      Playlist current = currentPlaylist;
      if (current != null) {
        String playlistId = current.id;
        // A missing extra gives 0, which is then passed to getStringArray, so callers need to
        // supply all four resource ids.
        int filesResId = paramIntent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = paramIntent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = paramIntent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = paramIntent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = paramIntent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null file name passes this check. A later save then ends in ERROR_SAVING.
        if (!"".equals(fileName) && paramIntent.getBooleanExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
          saveAfterExpanding = true; 
        Playlist playlist;
        // Checked before building, so a CANCEL that arrived during an earlier task stops the
        // expansion early.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        } else if (current != null) {
          Resources resources = getResources();
          if (resources != null) {
            this.expander = new Playlist.PlaylistBuilder(current.id, current.title);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The builder copies metadata from the current playlist and adds tracks from the
              // four resource arrays, which are passed in the same order.
              Playlist.PlaylistBuilder builder = this.expander;
              builder.creator = current.creator;
              builder.annotation = current.annotation;
              builder.info = current.info;
              builder.image = current.image;
              playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            } else {
              playlist = null;
            } 
          } else {
            playlist = null;
          } 
        } else {
          playlist = null;
        } 
        // Cancellation is checked first, so a cancelled build reports CANCELLED_EXPANDING even
        // when build returned a playlist.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          Intent intent = new Intent();
          intent.setAction("com.melvitec.birdsong.international.Audio233699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          intent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          sendBroadcast(intent);
          // The save runs after the EXPANDED broadcast, moving the status on to SAVING and then
          // SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(playlist, fileName); 
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } 
      } else {
        // Reached when there is no current playlist, so the error broadcast carries no id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } 
    } else if ("com.melvitec.birdsong.international.Audio233699.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // With no current playlist, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME"));
    } else if ("com.melvitec.birdsong.international.Audio233699.PlaylistManager.action.CANCEL".equals(action)) {
      // cancelling is handled in onStartCommand
    } 
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
    // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
    // thread. Handling CANCEL here makes it take effect at once instead of waiting in the queue.
    // The intent still goes to super and is queued, but onHandleIntent does nothing with it.
    if (paramIntent != null && "com.melvitec.birdsong.international.Audio233699.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
