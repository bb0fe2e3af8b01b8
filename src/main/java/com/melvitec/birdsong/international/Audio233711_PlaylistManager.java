/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist from a file and
 * accepts it only if its timestamp is within a maximum age. EXPAND rebuilds the shared playlist
 * with tracks from four string-array resources and can save it afterwards. SAVE writes the shared
 * playlist to a file. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * which the static helpers read, and sends its result as a DEFAULT-category broadcast. CANCEL is
 * intercepted in onStartCommand so it can reach work already running on the worker.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233711_PlaylistManager extends IntentService {
    /**
     * Replaced on every load and save, so the cancel paths in onDestroy and onStartCommand only
     * reach the loader of the latest operation.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by EXPAND; after a build, and in later LOADs, its cancelled state separates a
     * cancelled build from a failed one.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing here resets it, so every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcasts read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist sharedPlaylist = null;

    public Audio233711_PlaylistManager() {
        super("Audio233711_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the age
     * check passes. Otherwise it returns null, leaving the status at STALE, NOT_FOUND,
     * ERROR_LOADING, or LOADING when the loader reported cancel or failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long age = currentTimeMillis - this.playlistLoader.timestamp;
                    // A max age of zero or less skips the check. Example: limit 86400000 and a
                    // timestamp 90000000 ms old gives age 90000000, above the limit, so STALE. A
                    // negative age, meaning a timestamp in the future, is rejected too.
                    if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field is set before the write so broadcasts built afterwards carry the new value. commit
     * writes synchronously, so getStatus called right afterwards sees it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.melvitec.birdsong.international.Audio233711.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Like the two helpers below, reads the status from preferences rather than the field, so any
     * ContextWrapper can query it without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled, except while the status is
        // SAVING, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isLoading() && !this.playlistLoader.isSaving()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled only while it is running or pending; an idle or finished
        // builder is left alone.
        if (!(this.playlistBuilder == null || (!this.playlistBuilder.isRunning() && !this.playlistBuilder.isPending()))) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
     * broadcast. On success it broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist and replaces any earlier one, so cancel requests now
        // target this save.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.melvitec.birdsong.international.Audio233711.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.melvitec.birdsong.international.Audio233711.PlaylistManager", 0);
        return (sharedPreferences != null && sharedPreferences.contains("STATUS"))
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : playlistStatus;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.Audio233711.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
                // The default max age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
                long maxAge = intent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAge);
                // The result is discarded if the service flag, the loader, or a builder left from
                // an earlier EXPAND reports cancellation. That path ends in CANCELLED_LOADING and
                // an ERROR broadcast with the filename.
                if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                    if (loaded != null) {
                        if (!(loaded == null)) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.melvitec.birdsong.international.Audio233711.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is stored before the broadcast goes out, so receivers
                            // that call getPlaylist see the new one.
                            setPlaylist(loaded);
                            loadedIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                            return;
                        }
                        return;
                    }
                    // A null result without cancellation sends PLAYLIST_NOT_LOADED. It carries the
                    // status left by loadPlaylist, such as STALE or NOT_FOUND, so receivers can
                    // tell why.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.melvitec.birdsong.international.Audio233711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if ("com.melvitec.birdsong.international.Audio233711.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or setPlaylist. Without one
                // it ends in ERROR_EXPANDING with neither a filename nor a playlist id.
                Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    Playlist playlist = null;
                    // Missing extras give 0 for each of the four resource ids.
                    int filesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test and still reads the flag; savePlaylist then
                    // rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder copies id, title, creator, info, annotation and image
                            // from the current playlist and adds tracks from the four arrays. The
                            // built playlist replaces the current one rather than changing it in
                            // place.
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.playlistBuilder;
                                builder.creator = currentPlaylist.creator;
                                builder.info = currentPlaylist.info;
                                builder.annotation = currentPlaylist.annotation;
                                builder.image = currentPlaylist.image;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null build result without cancellation yields ERROR_EXPANDING with the
                    // original playlist id.
                    if (this.playlistBuilder == null || !this.playlistBuilder.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (!(playlist == null)) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.melvitec.birdsong.international.Audio233711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                setPlaylist(playlist);
                                expandedIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(expandedIntent);
                            }
                            // The save runs in this same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.melvitec.birdsong.international.Audio233711.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever shared playlist is current at the time this intent is handled,
                // which may have been replaced by a LOAD or EXPAND queued earlier.
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancel requests are handled in onStartCommand
                "com.melvitec.birdsong.international.Audio233711.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * The status is taken from the field; filename and playlist id are added only when non-null,
     * so receivers must check for their presence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.melvitec.birdsong.international.Audio233711.PlaylistManager.broadcast.ERROR");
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

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!(intent == null || !"com.melvitec.birdsong.international.Audio233711.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
