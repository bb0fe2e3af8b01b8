/*
 * Runs as a queued background service that loads, expands and saves a single process-wide
 * playlist, and reports each outcome through broadcast intents. Load, expand and save requests are
 * handled one at a time in onHandleIntent. Loading and saving go through a
 * Playlist.PlaylistLoader, and expanding goes through a Playlist.PlaylistBuilder. Every step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can poll
 * it through the static getStatus helpers. A CANCEL request is caught in onStartCommand, which
 * sets flags that the running handler checks after each long step.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233706_PlaylistManager extends IntentService {
    private static final String PREF_FILENAME = "com.melvitec.birdsong.international.Audio233706.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Shared by every instance of this service and by any caller in the process: LOAD and EXPAND
     * replace it on success, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL request and never cleared, so it stays set for the life of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these objects
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder = null;
    /**
     * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
     * read this field, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null whenever no usable playlist was read, and records why in the status: STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader ends cancelled or failed, the status is left as
     * the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        long lastLoadDateTime = 0;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is captured before loading, so the age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    lastLoadDateTime = this.loader.timestamp;
                    long ageMillisecs = now - lastLoadDateTime;
                    // A maxAge of zero or less turns the age check off. A negative age means the
                    // stored timestamp is in the future, and that also counts as stale. Example:
                    // with the default 86400000 ms, a file saved 25 hours earlier has an age of
                    // 90000000 ms, which is stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
     * Writes the status to the field first, then persists its enum name; commit writes
     * synchronously, so the stored value is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string must be a PlaylistStatus
     * constant name, because valueOf throws for any other value.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREF_FILENAME, 0);
        if (prefs == null || !prefs.contains(PREF_KEY_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, skips straight to ERROR_SAVING. The saved flag
     * lets both that case and an IOException share one error report.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                Intent saved_broadcast = new Intent();
                saved_broadcast.setAction("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved_broadcast.addCategory("android.intent.category.DEFAULT");
                saved_broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(saved_broadcast);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The extras carry this.status, so callers must call setStatus before this method for the
     * broadcast to report the right state.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error_broadcast = new Intent();
        error_broadcast.setAction("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.ERROR");
        error_broadcast.addCategory("android.intent.category.DEFAULT");
        error_broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            error_broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error_broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error_broadcast);
    }

    public Audio233706_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio233706_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time, so the
     * actions here never run concurrently with each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            String action = intent.getAction();
            Intent loaded_broadcast;
            Playlist resultPlaylist;
            Intent not_loaded_broadcast;
            if ("com.melvitec.birdsong.international.Audio233706.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String loadfilename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
                // If the caller gives no max age, the default is one day (86400000 ms).
                long maxageMillisecs = intent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (loadfilename == null || "".equals(loadfilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadfilename, null);
                } else {
                    playlist = loadPlaylist(loadfilename, maxageMillisecs);
                    // This also checks a builder left over from an earlier EXPAND in this service
                    // instance, so a cancelled expand also marks a later load as cancelled.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadfilename, null);
                    } else if (playlist != null) {
                        resultPlaylist = playlist;
                        if (resultPlaylist != null) {
                            loaded_broadcast = new Intent();
                            loaded_broadcast.setAction("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded_broadcast.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers can read it through getCurrentPlaylist as soon as they are
                            // notified.
                            setCurrentPlaylist(resultPlaylist);
                            loaded_broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", loadfilename);
                            sendBroadcast(loaded_broadcast);
                        }
                    } else {
                        not_loaded_broadcast = new Intent();
                        not_loaded_broadcast.setAction("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        not_loaded_broadcast.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why nothing was loaded; it may still read
                        // LOADING if the loader failed or cancelled without throwing.
                        not_loaded_broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", this.status.name());
                        not_loaded_broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", loadfilename);
                        sendBroadcast(not_loaded_broadcast);
                    }
                }
            } else if ("com.melvitec.birdsong.international.Audio233706.PlaylistManager.action.EXPAND".equals(action)) {
                playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds a new playlist from the current one, so a successful LOAD or an
                // earlier setCurrentPlaylist must come first; otherwise the request reports
                // ERROR_EXPANDING with no id.
                Playlist source_playlist = getCurrentPlaylist();
                if (source_playlist != null) {
                    boolean save_after_expanding = false;
                    String expand_playlist_id = source_playlist.id;
                    // Each of the four array ids must be supplied, because 0 is never a valid
                    // resource id and getStringArray throws for it.
                    int files_res_id = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypes_res_id = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savefilename = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
                    // A missing filename (null) passes this check, so saving is still requested.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(savefilename) && intent.getBooleanExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save_after_expanding = true;
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source_playlist.id);
                    } else if (source_playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.builder = new Playlist.PlaylistBuilder(source_playlist.id, source_playlist.title);
                            if (this.builder != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] trackTypes = res.getStringArray(trackTypes_res_id);
                                Playlist.PlaylistBuilder playlistBuilder = this.builder;
                                // The track list comes from the resource arrays, and the metadata
                                // fields are copied from the source playlist.
                                playlistBuilder.creator = source_playlist.creator;
                                playlistBuilder.info = source_playlist.info;
                                playlistBuilder.annotation = source_playlist.annotation;
                                playlistBuilder.image = source_playlist.image;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // When the service-wide flag is set, this block sends nothing more. The cancel
                    // message is sent earlier, before building starts.
                    if (!this.cancelled && (this.builder == null || !this.builder.isCancelled())) {
                        resultPlaylist = playlist;
                        if (resultPlaylist != null) {
                            // On success, EXPANDED is broadcast before any save is attempted, so
                            // receivers see the expanded result even if the save fails afterwards.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (resultPlaylist != null) {
                                loaded_broadcast = new Intent();
                                loaded_broadcast.setAction("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                loaded_broadcast.addCategory("android.intent.category.DEFAULT");
                                setCurrentPlaylist(resultPlaylist);
                                loaded_broadcast.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                                sendBroadcast(loaded_broadcast);
                            }
                            if (save_after_expanding) {
                                savePlaylist(resultPlaylist, savefilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expand_playlist_id);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expand_playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.melvitec.birdsong.international.Audio233706.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The filename may be null or empty, and savePlaylist then reports ERROR_SAVING. A
                // null current playlist is reported the same way.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancellation is handled in onStartCommand.
                "com.melvitec.birdsong.international.Audio233706.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING. Otherwise a load or save still in
        // progress is marked cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isLoading() || this.loader.isSaving()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Only a builder that is pending or still running is cancelled; a finished builder is left
        // unchanged.
        if (!(this.builder == null || !(this.builder.isPending() || this.builder.isRunning()))) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can take effect while the
     * worker is still busy with an earlier request. The CANCEL intent itself is still queued by
     * the super call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!(intent == null || !"com.melvitec.birdsong.international.Audio233706.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // These flags are the signals that onHandleIntent reads after loading or building;
            // marking the loader state and cancelling the builder lets those objects see the
            // cancel as well.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            // Asks the service to stop, and onDestroy then runs its own cleanup of the loader and
            // builder.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
