/*
 * Runs queued playlist load, expand and save requests in order on the IntentService worker thread
 * and announces each result by broadcast. writeStatus keeps every status change in the volatile
 * status field and in a private SharedPreferences entry, and the static readStatus and is… helpers
 * read that entry from any context. Loads and expands publish their result in the static
 * currentPlaylist, which is what expand and save start from, so a load or setCurrentPlaylist must
 * come first. Cancel intents take effect in onStartCommand on the main thread by marking the
 * loader and builder that the worker holds.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233719_PlaylistManager extends IntentService {
  private static final String TAG = "Audio233719_PlaylistManager";
  /**
   * Names the preferences file that stores only the latest status; the prefix ties the stored
   * value to this service.
   */
  private static final String KEY_PREFS = "com.melvitec.birdsong.international.Audio233719.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  private static final String ACTION_LOAD = "com.melvitec.birdsong.international.Audio233719.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.melvitec.birdsong.international.Audio233719.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.melvitec.birdsong.international.Audio233719.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.melvitec.birdsong.international.Audio233719.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.ERROR";

  /**
   * These extra keys have no per-class prefix, unlike the actions and broadcasts.
   */
  private static final String EXTRA_FILENAME = "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.melvitec.birdsong.international.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * One day in milliseconds (86,400,000); the default max age for loads.
   */
  private static final long AGE_ONE_DAY = 86400000L;

  /**
   * Shared across service instances and with the static getter and setter, so a playlist loaded by
   * one instance is available to the next.
   */
  private static Playlist currentPlaylist;
  /**
   * Latest status of this instance; the error and not-loaded broadcasts report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The fields let main-thread callbacks reach work running on the worker thread. The loader
   * serves both loading and saving, and volatile makes each new assignment visible to
   * onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistLoader  loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Only ever set to true, so after one cancel every later load in this instance, and every later
   * expand that has a current playlist, ends as cancelled.
   */
  private volatile boolean cancelRequested;


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Falls back to UNKNOWN when the preferences are unavailable or hold no status; since the entry
   * persists, the last status from an earlier run is returned until a new one is written.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(KEY_PREFS, 0);
    if (sp != null && sp.contains(KEY_STATUS)) {
      // valueOf requires a PlaylistStatus name, matching the name() text that writeStatus stores.
      status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  public Audio233719_PlaylistManager() {
    // IntentService names its worker thread after this string.
    super(TAG);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // onDestroy does not interrupt a save: the loader is cancelled only while the status is not
    // SAVING, while a builder that is running or pending is always cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here, on the main thread and ahead of the queue, so the cancel takes effect while
      // the worker is still inside load, save or build; onHandleIntent later receives the same
      // intent and ignores it.
      if (ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      // nothing to do
      return;
    }

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      writeStatus(PlaylistStatus.LOADING);

      final String filename    = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day when absent; zero or a negative value disables the age check in
      // loadPlaylist.
      final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AGE_ONE_DAY);
      if (filename == null || "".equals(filename)) {
        writeStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
        // Evaluated after loading finishes, so a cancel that arrives during the load discards even
        // a fresh result and reports CANCELLED_LOADING; a builder still marked cancelled from an
        // earlier expand also triggers this branch.
        if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          writeStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (playlist != null) {
            final Intent notificationIntent = new Intent();
            notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets the playlist
            // just loaded.
            currentPlaylist = playlist;
            notificationIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(notificationIntent);
          } else {
            final Intent notificationIntent = new Intent();
            notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
            // the loader reported failure without throwing.
            notificationIntent.putExtra(EXTRA_STATUS, status.name());
            notificationIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(notificationIntent);
          }
        }
      }
    } else
    if (ACTION_EXPAND.equals(action)) {
      writeStatus(PlaylistStatus.EXPANDING);

      // Taken once, so the builder is based on the playlist as it was when the expand began.
      final Playlist initialCatalog = currentPlaylist;
      if (initialCatalog == null) {
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } else {
        final String catalogId = initialCatalog.id;
        // A missing extra yields 0, so all four string-array resource ids must be supplied by the
        // caller.
        int fileArrayId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descArrayId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

        int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // For example, when the filename is absent, null is not equal to "", so sync follows the
        // flag and savePlaylist then reports ERROR_SAVING.
        final boolean sync = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        Playlist mergedCatalog = null;
        // A cancel that came before the build is reported here, and the return skips the outcome
        // checks below so that it is reported only once.
        if (cancelRequested) {
          writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, initialCatalog.id);
          return;
        } else
        if (initialCatalog != null) {
          final Resources res = getResources();
          if (res != null) {
            // Stored in the field before the build so that a cancel intent can reach it; it takes
            // the current playlist's id, title, creator, annotation, info and image, and addTracks
            // adds tracks from the four resource arrays.
            expander = new Playlist.PlaylistBuilder(initialCatalog.id, initialCatalog.title);
            if (expander != null) {
              expander.creator = initialCatalog.creator;
              expander.annotation = initialCatalog.annotation;
              expander.info = initialCatalog.info;
              expander.image = initialCatalog.image;
              mergedCatalog = expander
                                      .addTracks(res.getStringArray(fileArrayId), res.getStringArray(titleArrayId),
                                         res.getStringArray(descArrayId), res.getStringArray(trackTypeArrayId))
                                      .build();
            }
          }
        }
  
        // A cancel during the build takes precedence over a built catalog, which is then
        // discarded.
        if (expander != null && expander.isCancelled()) {
          writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, catalogId);
        } else
        if (mergedCatalog != null) {
          writeStatus(PlaylistStatus.EXPANDED);

          // send broadcast of messages to any registered receivers
          final Intent notificationIntent = new Intent();
          notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaced before the broadcast so receivers see the expanded playlist.
          currentPlaylist = mergedCatalog;
          notificationIntent.putExtra(EXTRA_PLAYLIST_ID, mergedCatalog.id);
          sendBroadcast(notificationIntent);
          
          // save the expanded playlist if requested
          if (sync) {
            // Runs after the expanded broadcast, so a later PLAYLIST_SAVED or error follows it.
            savePlaylist(mergedCatalog, filename);
          }
        } else {
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, catalogId);
        }
      }
    } else
    if (ACTION_SAVE.equals(action)) {
      writeStatus(PlaylistStatus.SAVING);

      // Uses the playlist held at this moment; if none is set, the save reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else
    if (ACTION_CANCEL.equals(action)) {
      // nothing to do: cancelling is handled in onStartCommand
    }
  }

  // run on background thread
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      // The FileNotFoundException catch has to come before IOException, its superclass; a missing
      // file is reported as NOT_FOUND and other read failures as ERROR_LOADING.
      try {
        // Measured before load, so the load's own duration does not inflate the age.
        final long loadStarted = System.currentTimeMillis();

        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long catalogAge = loadStarted - loader.timestamp;
          // With maxAge 86,400,000, a playlist stamped 100,000,000 ms before loadStarted is STALE
          // and null is returned; a timestamp after loadStarted gives a negative age, which is
          // also stale. Only a FRESH result is fetched with getPlaylist.
          if (maxAge > 0 && (catalogAge < 0 || catalogAge > maxAge)) {
            writeStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            writeStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        writeStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  // run on background thread
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      writeStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // Set again because an expand calls this method while the status is EXPANDED.
      writeStatus(PlaylistStatus.SAVING);

      // The new loader replaces the field, so cancel intents now target the save, while onDestroy
      // skips it because the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        writeStatus(PlaylistStatus.SAVED);

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void writeStatus(PlaylistStatus status) {
    // write synchronously into this status variable to be read by this instance of IntentService
    this.status = status;

    // Mode 0 equals Context.MODE_PRIVATE.
    SharedPreferences sp = getSharedPreferences(KEY_PREFS, 0);
    if (sp != null) {
      SharedPreferences.Editor edit = sp.edit();
      if (edit != null) {
        edit.putString(KEY_STATUS, status.name());
        // commit is synchronous, so any broadcast sent after this call matches the status that
        // readStatus returns.
        edit.commit();
      }
    }
  }

  private void broadcastError(String filename, String catalogId) {
    final Intent notificationIntent = new Intent();
    notificationIntent.setAction(BROADCAST_ERROR);
    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers read the cause from this status; the filename and playlist id are added only when
    // they are non-null.
    notificationIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      notificationIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (catalogId != null) {
      notificationIntent.putExtra(EXTRA_PLAYLIST_ID, catalogId);
    }
    sendBroadcast(notificationIntent);
  }
}
