/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if its timestamp is within a maximum age, EXPAND rebuilds the current playlist with tracks
 * from four string-array resources, and SAVE writes the current playlist to a file. The loaded or
 * expanded playlist is kept in a static field that other code reads and sets through static
 * accessors. Each step records a PlaylistStatus in a field and in shared preferences, so the
 * static query methods can read progress from any context. Outcomes are announced by broadcasts,
 * and a CANCEL intent is handled in onStartCommand on the main thread by flagging the loader and
 * builder.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233716_PlaylistManager extends IntentService {
  
  /**
   * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
   * hence volatile; each load or save replaces it with a new loader.
   */
  private volatile      Playlist.PlaylistLoader   store;
  private volatile      Playlist.PlaylistBuilder  expander;
  /**
   * Last status set, mirrored in shared preferences by setStatus; broadcastError and the
   * not-loaded broadcast send its name.
   */
  private volatile      PlaylistStatus status;
  /**
   * Once a CANCEL intent sets this, later LOAD and EXPAND handling in this instance reports
   * cancellation instead of a result.
   */
  private volatile boolean cancelled;
  
  /**
   * Shared across instances; LOAD and EXPAND replace it only on success, and EXPAND and SAVE use
   * it as their input.
   */
  private static Playlist currentPlaylist;
  
  public Audio233716_PlaylistManager() {
    super("Audio233716_PlaylistManager");
    status=PlaylistStatus.UNKNOWN;
  }
  
  static Playlist getCurrentPlaylist() {return currentPlaylist;}
  
  /**
   * Returns the playlist only when loading succeeded and the file is young enough. The clock is
   * read before load, so load time does not count toward the age. Example: with the default max
   * age of 86400000 ms and a timestamp two hours old, the age is 7200000, giving FRESH; a
   * timestamp in the future gives a negative age and STALE. If the loader reports cancelled or
   * failed, it returns null without changing the status, which stays LOADING.
   */
  private Playlist loadPlaylist(String filename,long maxAgeMillis) {
    store=new Playlist.PlaylistLoader();
    if (store != null) {
    try  {
    long now=System.currentTimeMillis();
    store.load(this,filename);
    if (!store.isCancelled() && !store.hasFailed()) {
      long age=now - store.timestamp;
      // a non-positive maximum age accepts a file of any age
      if ((maxAgeMillis <= 0) || ((-1 < age) && (age <= maxAgeMillis))) {
        Playlist playlist=store.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        return playlist;
      }
      setStatus(PlaylistStatus.STALE);
      return null;
    }
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return null;
    }
    }
    return null;
  }
  
  /**
   * Reads the status last committed by setStatus under the key STATUS, and falls back to UNKNOWN
   * when nothing is stored; the stored string is turned back into the enum by its name.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper context) {
    PlaylistStatus storedStatus=PlaylistStatus.UNKNOWN;
    SharedPreferences prefs=context.getSharedPreferences("com.melvitec.birdsong.international.Audio233716.PlaylistManager",0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      storedStatus=PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {currentPlaylist=playlist;}
  
  /**
   * A missing playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
   * Otherwise a loader wrapping the playlist writes the file, and PLAYLIST_SAVED carries the
   * filename.
   */
  private void savePlaylist(Playlist playlist,String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,(String)null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    store=new Playlist.PlaylistLoader(playlist);
    if (store == null) {return;}
    try  {
    store.save(this,filename);
    setStatus(PlaylistStatus.SAVED);
    Intent broadcast=new Intent();
    broadcast.setAction("com.melvitec.birdsong.international.Audio233716.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",filename);
    sendBroadcast(broadcast);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,(String)null);
    }
  }
  
  /**
   * Updates the field first, then commits the name synchronously to the same preferences file that
   * getStoredStatus reads, so a query made right after sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status=newStatus;
    SharedPreferences prefs=getSharedPreferences("com.melvitec.birdsong.international.Audio233716.PlaylistManager",0);
    if (prefs != null) {
      SharedPreferences.Editor editor=prefs.edit();
      if (editor != null) {
        editor.putString("STATUS",newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status name, which callers set just before, plus whichever of filename and
   * playlist id are non-null.
   */
  private void broadcastError(String filename,String playlistId) {
    Intent broadcast=new Intent();
    broadcast.setAction("com.melvitec.birdsong.international.Audio233716.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS",status.name());
    if (filename != null) {
      broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID",playlistId);
    }
    sendBroadcast(broadcast);
  }
  
  /**
   * These checks read the stored status rather than the field, so they work from components that
   * hold no reference to the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus storedStatus=getStoredStatus(context);
    return ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus storedStatus=getStoredStatus(context);
    return ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING));
  }
  
  @Override
  public void onCreate() {super.onCreate();}
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (store != null) {
        if ((store.isSaving()) || (store.isLoading())) {
          store.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String  action=intent.getAction();
      // LOAD: the max age defaults to one day in milliseconds when the extra is absent, and a
      // value of zero or less accepts any age.
      if ("com.melvitec.birdsong.international.Audio233716.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String  filename=intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
        final long maxAgeMillis=intent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,(String)null);
          return;
        }
        
        final Playlist rv = loadPlaylist(filename,maxAgeMillis);
        
        // Cancellation is checked after the load returns, so a cancelled run reports
        // CANCELLED_LOADING even if a playlist came back, and that playlist is not made current.
        if ((cancelled) || (((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled())))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename,(String)null);
          return;
        }
        // Only on success does the loaded playlist become current; the not-loaded broadcast
        // carries the status loadPlaylist left, such as STALE or NOT_FOUND.
        if (rv != null) {
          Intent broadcast=new Intent();
          broadcast.setAction("com.melvitec.birdsong.international.Audio233716.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          currentPlaylist=rv;
          broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",filename);
          sendBroadcast(broadcast);
        }
        else {
          Intent broadcast=new Intent();
          broadcast.setAction("com.melvitec.birdsong.international.Audio233716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS",status.name());
          broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",filename);
          sendBroadcast(broadcast);
        }
      }
      else if ("com.melvitec.birdsong.international.Audio233716.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist  playlist=null;
        Playlist  current=currentPlaylist;
        if (current == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null,(String)null);
          return;
        }
        // The id is captured before building so that cancellation and error broadcasts can name
        // the playlist even when no new one was built.
        final String  playlistId=current.id;
        // Each resource id defaults to 0 when its extra is missing.
        final int filesResId=intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID",0);
        final int titlesResId=intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID",0);
        final int descriptionsResId=intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
        final int trackTypesResId=intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
        final String  filename=intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding=false;
        // Saving follows only when the flag is set and the filename is not empty. A null filename
        // still passes this test, and savePlaylist then reports ERROR_SAVING.
        if ( !(("".equals(filename))) && (intent.getBooleanExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false))) {
          saveAfterExpanding=true;
        }
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null,current.id);
          return;
        }
        else do  {
        Resources resources=getResources();
        if ((current == null) || (resources == null)) {
          playlist=null;
          break;
        }
        // The builder starts from the current id and title and copies creator, annotation, info
        // and image, so only the tracks come from the resource arrays.
        expander=new Playlist.PlaylistBuilder(current.id,current.title);
        if (expander == null) {
          playlist=null;
          break;
        }
        final String[]  files=resources.getStringArray(filesResId);
        final String[]  titles=resources.getStringArray(titlesResId);
        final String[]  descriptions=resources.getStringArray(descriptionsResId);
        final String[]  trackTypes=resources.getStringArray(trackTypesResId);
        expander.creator=current.creator;
        expander.annotation=current.annotation;
        expander.info=current.info;
        expander.image=current.image;
        playlist=expander.addTracks(files,titles,descriptions,trackTypes).build();
        }
        while (false);
        
        // A cancel that arrives while the builder runs takes precedence over its result.
        if ((expander != null) && (expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null,playlistId);
          return;
        }
        // The expanded playlist replaces the current one before the broadcast is sent, and a
        // requested save follows the EXPANDED broadcast.
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          if (playlist != null) {
            Intent broadcast=new Intent();
            broadcast.setAction("com.melvitec.birdsong.international.Audio233716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist=playlist;
            broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
            sendBroadcast(broadcast);
          }
          if (saveAfterExpanding) {
            savePlaylist(playlist,filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null,playlistId);
        }
      }
      else if ("com.melvitec.birdsong.international.Audio233716.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE writes whatever playlist is current; a null one is reported as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String  filename=intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist,filename);
      }
      else if ("com.melvitec.birdsong.international.Audio233716.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent intent,int flags,int startId) {
    // Runs on the main thread, so a CANCEL reaches the loader and builder while the worker is
    // still busy with an earlier intent. The intent is then still passed on to the superclass.
    if ((intent != null) && ("com.melvitec.birdsong.international.Audio233716.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      cancelled=true;
      if (store != null) {
        store.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {expander.cancel();}
      stopSelf();
    }
    return super.onStartCommand(intent,flags,startId);
  }
}
