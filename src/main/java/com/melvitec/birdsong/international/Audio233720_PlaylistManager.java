/*
 * Runs playlist jobs on an IntentService worker thread: loading a saved playlist with an age
 * check, expanding the current playlist with tracks from resource string arrays, and saving a
 * playlist to a file. onHandleIntent picks the job from the intent action. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static query methods
 * can read it from any context, and results go out as broadcasts with the default category. The
 * static currentPlaylist holds the last loaded or expanded playlist; expansion starts from it, so
 * a load or setCurrentPlaylist must come before an expand. Cancel requests are acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233720_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; successful loads and expansions set it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread assigns it; the same field holds the loader for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Kept in a field so that a cancel intent or onDestroy can reach the builder of an expansion
     * that is still running.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrors the last value passed to setStatus; onDestroy and both broadcast paths read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared here, so every later load or expand on this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancel or failure. In the cancel and failure cases no status is written, so the caller's
     * LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the call
                // began.
                long currentMillis = System.currentTimeMillis();
                playlistLoader.load(Audio233720_PlaylistManager.this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageInMillis = currentMillis - playlistLoader.timestamp;
                    // A max age of zero or less turns the check off. A timestamp in the future
                    // counts as stale. Example: with a max of 86,400,000 ms and a file saved 25
                    // hours ago, the age is 90,000,000 ms, so STALE is set and null is returned.
                    if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Only the stack trace is printed; callers learn of the error through the
                // ERROR_LOADING status.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it works without a running service instance; it returns
     * UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in setStatus; mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.melvitec.birdsong.international.Audio233720.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets a caller supply the base for an expand without loading a file first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    public Audio233720_PlaylistManager() {
        // The name given to the superclass is used for its worker thread.
        super(Audio233720_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (Audio233720_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader state is written directly; the loader has to observe it to stop.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping here leads to onDestroy, which cancels the loader and builder again if
                // they are still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save that is in progress is left to finish; a load, or a save the status no longer
        // marks as SAVING, is cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)) {
            if (playlistLoader.isLoading() || (playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled only while it is running or pending.
        if ((playlistExpander != null)
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so loads, expansions and saves
        // never overlap within one instance.
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so observers see the job
                // start even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked after the load. Any cancel flag gives
                    // CANCELLED_LOADING and leaves currentPlaylist unchanged, even if a playlist
                    // was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                        ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a load that succeeded and
                                // was not cancelled.
                                currentPlaylist = playlist;
                                broadcast.putExtra(
                                        EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The status sent here comes from loadPlaylist: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reported failure.
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename counts as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a concurrent setCurrentPlaylist cannot change the
                // base during expansion.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    // Kept so that error broadcasts can name the playlist after the builder has
                    // run.
                    String playlistId = basePlaylist.id;
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty. A
                    // null filename still reads the flag, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename))
                            ? intent
                                    .getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING,
                                            false) : false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else {
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the base id and title; the creator,
                                // annotation, info and image are copied below before the resource
                                // tracks are added.
                                playlistExpander = new Playlist.PlaylistBuilder(
                                        basePlaylist.id, basePlaylist.title);
                                if (playlistExpander != null) {
                                    // The four arrays are passed to addTracks in this order:
                                    // files, titles, descriptions, track types.
                                    String[] urls = resources
                                            .getStringArray(filesResId),
                                    names = resources
                                            .getStringArray(titlesResId),
                                    descriptions = resources
                                            .getStringArray(descriptionsResId),
                                    trackTypes = resources
                                            .getStringArray(trackTypesResId);
                                    Playlist.PlaylistBuilder playlistBuilder = playlistExpander;
                                    playlistBuilder.creator = basePlaylist.creator;
                                    playlistBuilder.annotation = basePlaylist.annotation;
                                    playlistBuilder.info = basePlaylist.info;
                                    playlistBuilder.image = basePlaylist.image;
                                    playlist = playlistBuilder
                                            .addTracks(urls, names, descriptions,
                                                    trackTypes).build();
                                }
                            }
                        }
                    }
                    // The outcome is decided in order: service cancelled, builder cancelled,
                    // playlist built, otherwise an error.
                    if (cancelled) {
                        // Status and error broadcast were already sent in the branch above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast, so receivers that
                            // call getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even when currentPlaylist is null, so that case passes through
                // SAVING and then ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Needs a non-null playlist and a non-empty filename. If either is missing, or the save
        // throws IOException, control falls to the error tail below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any earlier loader; onDestroy leaves it running while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(Audio233720_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning here skips the ERROR_SAVING tail that every failed path reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is written first, so broadcasts read the new value. commit() writes synchronously,
     * so getStatus elsewhere sees the new status once this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.melvitec.birdsong.international.Audio233720.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must be called before this; the filename
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast
                .setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
    
    /**
     * Action strings and extra keys use different prefixes; senders must use each string exactly.
     */
    private static final String ACTION_LOAD = "com.melvitec.birdsong.international.Audio233720.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.melvitec.birdsong.international.Audio233720.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_SAVE = "com.melvitec.birdsong.international.Audio233720.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.melvitec.birdsong.international.Audio233720.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_STATUS = "com.melvitec.birdsong.international.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast events

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries the status and the filename of a load that returned no playlist.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries the status and, when known, the filename or the playlist id.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.ERROR";
}
