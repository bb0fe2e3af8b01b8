/*
 * Runs as a background IntentService that loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, and saves it, handling one queued request at a
 * time on a worker thread. onHandleIntent dispatches on the intent action. Each step records
 * progress through setStatus, which sets the field and persists the name in shared preferences so
 * the static getStatus helpers can report it elsewhere. Results go out as broadcasts, and the
 * result playlist is kept in a static field. A CANCEL request is caught on the main thread in
 * onStartCommand, which sets flags the worker checks between steps.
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
 * An {@link IntentService} to load, expand, and save playlists.
 */
public class Audio233682_PlaylistManager extends IntentService {
    /**
     * A PlaylistBuilder to expand the current playlist
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * A PlaylistLoader to load and save playlists
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * State of a playlist load or expansion
     * 
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag to indicate a load or expansion has been cancelled
     */
    private volatile boolean cancelled;

    /**
     * The currently loaded playlist
     */
     private static Playlist currentPlaylist = null;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio233682_PlaylistManager() {
        super("Audio233682_PlaylistManager");
    }
    
    /**
     * 
     * @return the playlist currently loaded, or null if no playlist is loaded.
     */
    static Playlist getCurrentPlaylist() {
        // Starts as null until a load or expansion stores a result.
        return currentPlaylist;
    }

    /**
     * Load a playlist from an external file. If the playlist is older than a given age, the playlist
     * will not be loaded.
     * 
     * @param filename
     *            the playlist filename to load
     * @param maxAgeMillis
     *            the maximum age of the playlist file, in milliseconds
     * @return the loaded playlist, or null if it was not loaded
     */
     private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // started rather than after a slow read.
                long currentDate = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here and leaves playlist null, so the
                // status stays as the caller last set it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = currentDate - loader.timestamp;

                    // A maxAgeMillis of zero or less turns the age check off. Otherwise a
                    // timestamp in the future (negative age) or older than the limit is stale:
                    // with the default 86400000 and a file stamped 90000000 ms ago, the age
                    // exceeds the limit, status becomes STALE and null is returned.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch precedes the IOException one because FileNotFoundException is its
                // subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the PlaylistManager's state
     * 
     * @param context
     *            a reference to the Android context
     * @return the PlaylistManager's state
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the value setStatus persisted, so any component with a context can query progress
        // without talking to the service; UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.melvitec.birdsong.international.Audio233682.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf needs the stored text to be an exact PlaylistStatus constant name, as
            // written by setStatus through name().
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Store a new value for the currently expanded playlist.
     * 
     * @param playlist
     *            the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist.
     * 
     * @param playlist
     *            the playlist to save
     * @param filename
     *            the filename for the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename and an IOException from save all fall through
        // to the ERROR_SAVING report at the end; only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL in onStartCommand targets this save;
            // onDestroy leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Status is written before the broadcast so a receiver calling getStatus already
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intentSaved = new Intent();
                intentSaved.setAction(
                        "com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentSaved.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intentSaved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Status is set first because broadcastError copies the current status into its STATUS
        // extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the PlaylistManager's state.
     * 
     * @param status
     *            the new PlaylistManager state
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's own broadcasts; the preference serves the static
        // getStatus readers.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.melvitec.birdsong.international.Audio233682.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so the new value is stored
                // before the next step or broadcast runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error to listeners.
     * 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        // Every error broadcast carries the current status name; filename and playlist id are
        // added only when non-null, so receivers must treat both extras as optional.
        Intent intentError = new Intent();
        intentError.setAction("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.ERROR");
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentError.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentError.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intentError);
    }

    /**
     * Check if the PlaylistManager is expanding a playlist.
     * 
     * @param context
     *            a reference to the Android context
     * @return true if the PlaylistManager is expanding a playlist, false if it is not
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the PlaylistManager is loading or expanding a playlist.
     * 
     * @param context
     *            a reference to the Android context
     * @return true if the PlaylistManager is loading or expanding, false if it is not
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // The persisted status is read once so both comparisons test the same value.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the PlaylistManager is saving or expanding a playlist.
     * 
     * @param context
     *            a reference to the Android context
     * @return true if the PlaylistManager is saving or expanding, false if it is not
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Interrupt any load in progress
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING the loader is left to finish; otherwise an active load or
            // save is marked CANCELLED.
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // Only a builder that is pending or running is cancelled; a finished one is left as it
            // is.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // IntentService.onDestroy stops the worker's message loop, so the cancel marks are set
        // before calling it.
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap within one instance; a null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.melvitec.birdsong.international.Audio233682.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                long maxAge = intent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns because a CANCEL from
                    // onStartCommand can arrive at any point; it wins over any result, so a
                    // playlist loaded just before the cancel is not stored.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        boolean playlistLoaded = playlist != null;
                        if (playlistLoaded)
                        {
                            if (playlist != null) {
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast so receivers that
                                // call getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                intentLoaded.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intentLoaded);
                            }
                        } else {
                            // Reached for outcomes such as STALE, NOT_FOUND or ERROR_LOADING; the
                            // STATUS extra tells which, taken from the field loadPlaylist set.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }

            } else if ("com.melvitec.birdsong.international.Audio233682.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;

                // Expansion works on whatever playlist the last load or expansion stored; with
                // none, it reports ERROR_EXPANDING without a filename or id.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;

                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept outside the build branch so the cancel and error broadcasts below can
                    // name the playlist.
                    playlistId = playlist.id;
                    
                    // Each resource id defaults to 0 when its extra is absent; the four ids select
                    // the string arrays handed to addTracks.
                    int filesResId = intent.getIntExtra(
                            "com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int mimetypesResId = intent.getIntExtra(
                            "com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
                    // The save flag is read only when the filename is not the empty string; a null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived before this point stops the request before the builder
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the source playlist's id and title, and the
                                // lines below copy its creator, annotation, info and image before
                                // the tracks are added.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    String[] mimeTypes = resources.getStringArray(mimetypesResId);

                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.creator = playlist.creator;
                                    builder.annotation = playlist.annotation;
                                    builder.info = playlist.info;
                                    builder.image = playlist.image;
                                    // build runs on this worker thread; meanwhile onStartCommand
                                    // or onDestroy can cancel the builder through the expander
                                    // field.
                                    expandedPlaylist = builder
                                            .addTracks(files, titles, descriptions, mimeTypes).build();
                                }
                            }
                        }
                    }

                    // Checked again because a cancel may land during build; the status test keeps
                    // to one CANCELLED_EXPANDING broadcast when the earlier check already sent
                    // one.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent intentExpanded = new Intent();
                                intentExpanded
                                        .setAction("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers can read the expanded
                                // playlist; only its id travels in the intent.
                                setCurrentPlaylist(expandedPlaylist);
                                intentExpanded.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                                sendBroadcast(intentExpanded);
                            }
                            // Saving runs after the EXPANDED broadcast on the same worker thread,
                            // so its SAVED or ERROR_SAVING broadcast follows it.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // A null result, as when getResources returned null, is reported as
                            // ERROR_EXPANDING.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }

            } else if ("com.melvitec.birdsong.international.Audio233682.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; savePlaylist reports ERROR_SAVING if
                // there is none or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME"));
            } else if ("com.melvitec.birdsong.international.Audio233682.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it for the
        // worker, so a CANCEL takes effect while an earlier request is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.Audio233682.PlaylistManager.action.CANCEL".equals(action)) {
                // This flag and the loader and builder marks below are what the worker checks
                // after loading and around expansion.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks for the service to stop; onDestroy then cancels anything still
                // pending or running.
                stopSelf();

            }
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
