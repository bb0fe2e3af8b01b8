/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each outcome
 * through broadcasts and a status name kept in shared preferences. onHandleIntent dispatches LOAD,
 * EXPAND and SAVE intents on the worker thread: LOAD goes through loadPlaylist, SAVE through
 * savePlaylist, and EXPAND builds a larger playlist from string-array resources and may save it
 * afterwards. Each step records its progress with setStatus, so the static helpers readStatus,
 * isLoading, isSaving and isExpanding can answer from any component. The static currentPlaylist is
 * the hand-off point: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it, so a
 * LOAD must succeed before those can work. CANCEL is caught in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233685_PlaylistManager extends IntentService {
    /**
     * Name of the shared-preferences file that holds the single "STATUS" key written by setStatus
     * and read by readStatus.
     */
    private static final String PERSISTANT_VALUES = "com.melvitec.birdsong.international.Audio233685.PlaylistManager";
    /**
     * Static, so the playlist outlives each service instance and is visible to other classes
     * through the getter and setter; it is null until a LOAD succeeds or setCurrentPlaylist is
     * called.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread. Once cancelled is set, it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio233685_PlaylistManager() {
        super("Audio233685_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it loaded without cancel or failure and is fresh. Otherwise
     * it returns null, leaving a status that the LOAD branch forwards in its PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // On cancel or failure no status is set here, so the caller's LOADING status stays
                // in place.
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    boolean fresh = true;
                    long age = now - this.loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. A timestamp in the
                    // future gives a negative age, which counts as stale. With the default of
                    // 86400000 ms, a file saved 90000000 ms ago is stale, and one saved 3600000 ms
                    // ago is fresh.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        fresh = false;
                    }
                    if (fresh) {
                        // A stale playlist is never taken from the loader, so the caller receives
                        // null together with STALE.
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the preferences or the key are missing. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PERSISTANT_VALUES, MODE_PRIVATE);
        if (settings == null || !settings.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty or missing filename is reported as ERROR_SAVING without touching
     * the loader. On success it sends PLAYLIST_SAVED with the filename; on an IOException it sends
     * the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be stored before the save starts, because onDestroy checks it to leave a
        // running save alone.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory copy, which the broadcasts read, and the persisted copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PERSISTANT_VALUES, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current status, so callers must call setStatus before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as saving, because an expansion rebuilds the current
     * playlist and may finish by saving it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An active load or save is cancelled by setting the loader state directly, except when
        // the status is SAVING, so a save in progress is never interrupted here.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isLoading() && !this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it is pending or running, not after it has
        // finished.
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            String filename;
            Playlist expandedPlaylist;
            Intent responseIntent;
            Resources resources;
            String exportFilename;
            String[] recItems;
            String[] recLabels;
            String[] recDescriptions;
            String[] recTrackTypes;
            if ("com.melvitec.birdsong.international.Audio233685.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 86400000 ms, when the sender gives no maximum age.
                long maxAgeMillis = intent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Blocks the worker thread until loading ends; any queued CANCEL is handled
                // meanwhile by onStartCommand.
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that loaded while
                // CANCEL arrived is discarded and not published.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        responseIntent = new Intent();
                        responseIntent.setAction("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        responseIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast, so receivers can
                        // read it with getCurrentPlaylist as soon as they hear PLAYLIST_LOADED.
                        currentPlaylist = playlist;
                        responseIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(responseIntent);
                    }
                } else {
                    // Covers stale, missing, failed and read-error outcomes; receivers tell them
                    // apart by the STATUS extra, which is LOADING when the loader failed without
                    // throwing.
                    responseIntent = new Intent();
                    responseIntent.setAction("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    responseIntent.addCategory("android.intent.category.DEFAULT");
                    responseIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", this.status.name());
                    responseIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(responseIntent);
                }
            } else if ("com.melvitec.birdsong.international.Audio233685.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion starts from currentPlaylist, so it needs an earlier successful LOAD or
                // setCurrentPlaylist; without one it ends with ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    exportFilename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A missing filename still passes this test; savePlaylist then reports
                    // ERROR_SAVING after the expansion has already been published.
                    if (!"".equals(exportFilename) && intent.getBooleanExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the id and title of the current one, and the
                            // copies below carry over its creator, annotation, info and image.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.expander != null) {
                                recItems = resources.getStringArray(filesResId);
                                recLabels = resources.getStringArray(titlesResId);
                                recDescriptions = resources.getStringArray(descriptionsResId);
                                recTrackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.creator = playlist.creator;
                                this.expander.annotation = playlist.annotation;
                                this.expander.info = playlist.info;
                                this.expander.image = playlist.image;
                                // The four arrays are passed side by side as tracks: file, title,
                                // description and track type.
                                expandedPlaylist = this.expander.addTracks(recItems, recLabels, recDescriptions, recTrackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // The expander can be cancelled from onStartCommand or onDestroy while
                    // addTracks runs, so its flag is checked before the result is used.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            responseIntent = new Intent();
                            responseIntent.setAction("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            responseIntent.addCategory("android.intent.category.DEFAULT");
                            // The current playlist is swapped for the expanded one only on
                            // success; on error or cancel the loaded playlist stays current.
                            currentPlaylist = expandedPlaylist;
                            responseIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(responseIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, exportFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else {
                // Saves whatever currentPlaylist holds at the time; if it is null, savePlaylist
                // sends ERROR_SAVING.
                if ("com.melvitec.birdsong.international.Audio233685.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME"));
                } else {
                    // Cancelling is handled in onStartCommand.
                    if ("com.melvitec.birdsong.international.Audio233685.PlaylistManager.action.CANCEL".equals(action)) {
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents other than CANCEL go straight to the worker queue. CANCEL is handled here
        // because IntentService runs queued intents one at a time, so a queued CANCEL would only
        // be seen after the job it should stop.
        if (intent == null || !"com.melvitec.birdsong.international.Audio233685.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Sets the flag first so that the worker's checks after loadPlaylist and before building
        // the expansion see it even when no loader or expander exists yet.
        this.cancelled = true;
        if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
            this.expander.cancel();
        }
        // The CANCEL intent is still passed to super below, which queues it; onHandleIntent treats
        // it as a no-op.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
