/*
 * Takes playlist commands as intents and works through them one at a time on an IntentService
 * worker thread, announcing each result by broadcast. LOAD reads a stored playlist through a
 * Playlist.PlaylistLoader and keeps it only if it is recent enough. EXPAND makes a new playlist
 * from the current one and four string-array resources through a Playlist.PlaylistBuilder, and can
 * save it afterwards. SAVE writes the current playlist to a named file. The static currentPlaylist
 * links these steps, since LOAD and EXPAND replace it while EXPAND and SAVE use it. Each status is
 * held in a field and persisted in private preferences for the static readers, and CANCEL is acted
 * on in onStartCommand on the main thread, alongside the worker.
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
 * Audio233709_PlaylistManager.java
 *
 * Service to receive playlist-related commands in an IntentService.
 */

public class Audio233709_PlaylistManager extends IntentService {
    /**
     * Static, so it survives the service being destroyed and is shared by every instance in the
     * process until setCurrentPlaylist or a later LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Builder from the latest EXPAND, kept in a field so onStartCommand and onDestroy, on the main
     * thread, can cancel it while the worker is building.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Loader from the latest load or save; loadPlaylist and savePlaylist each replace it with a
     * fresh instance.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Written only by onStartCommand, and only to true; volatile so the worker thread sees it
     * without locking.
     */
    private volatile boolean cancelled;

    /**
     * The STATUS extra of error and not-loaded broadcasts is taken from here, which is why every
     * such broadcast is preceded by a writeStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Compares the persisted value, not the field, so callers outside the service get an answer.
     * After a crash or kill mid-task, the last written status remains.
     */
    static boolean isExpanding(final ContextWrapper parent) {
        return (readStatus(parent) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper parent) {
        final PlaylistStatus status = readStatus(parent);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper parent) {
        final PlaylistStatus status = readStatus(parent);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio233709_PlaylistManager() {
        super("Audio233709_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels a loader still loading or saving, except while status is SAVING, so a save in
        // progress is allowed to finish.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled only while it is running or still pending; a finished one is
        // left as is.
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; a null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD reads FILENAME, which must be non-empty, and MAX_AGE_MILLISECS, which defaults
            // to 86,400,000 ms (24 hours); a value of 0 or less turns the age check off.
            if ("com.melvitec.birdsong.international.Audio233709.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                        "com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any cancellation signal, including a cancelled builder left from an earlier
                    // EXPAND, reports CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled
                            || (playlistStore != null && playlistStore
                            .isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent
                                    .setAction("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);
                            playlistLoadedIntent.putExtra(
                                    "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // loadPlaylist has returned null here, so STATUS explains why: STALE,
                        // NOT_FOUND or ERROR_LOADING. If the loader failed without throwing, it is
                        // still LOADING from the start of this branch.
                        final Intent playlistLoadStoppedIntent = new Intent();
                        playlistLoadStoppedIntent
                                .setAction("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistLoadStoppedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        playlistLoadStoppedIntent
                                .putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS",
                                        status.name());
                        playlistLoadStoppedIntent.putExtra(
                                "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(playlistLoadStoppedIntent);
                    }


                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.melvitec.birdsong.international.Audio233709.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a playlist already in currentPlaylist; when there is none, the
                // result is ERROR_EXPANDING with neither filename nor ID in the broadcast.
                writeStatus(PlaylistStatus.EXPANDING);
                final Playlist original = currentPlaylist;
                if (original != null) {

                    final String playlistId = original.id;
                    // Each of the four resource ID extras must name a string-array resource; they
                    // default to 0.
                    final int filesResId = intent.getIntExtra(
                            "com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent
                            .getIntExtra(
                                    "com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int typesResId = intent.getIntExtra(
                            "com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent
                            .getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME extra is null, so the empty-string test still passes and
                    // doSave follows SAVE_AFTER_EXPANDING; savePlaylist then fails with
                    // ERROR_SAVING.
                    final boolean doSave = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    Playlist playlist = null;
                    // Read once, so the skip branch here and the empty branch further down test
                    // the same value. A CANCEL arriving during the build is left to the
                    // playlistExpander.isCancelled() check, since onStartCommand calls cancel() on
                    // the builder.
                    final boolean cancelledAtStart = cancelled;

                    if (cancelledAtStart) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, original.id);
                    } else if (original != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Only id and title go into the constructor; creator, annotation, info
                            // and image are copied below, so metadata carries over and only the
                            // tracks come from resources.
                            playlistExpander = new Playlist.PlaylistBuilder(original.id,
                                    original.title);
                            if (playlistExpander != null) {
                                final String[] urls = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] types = resources
                                        .getStringArray(typesResId);
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.creator = original.creator;
                                expander.annotation = original.annotation;
                                expander.info = original.info;
                                expander.image = original.image;
                                // build() runs on this worker thread, so this is the window in
                                // which a CANCEL from onStartCommand can reach the builder.
                                playlist = expander.addTracks(urls, titles, descriptions, types).build();
                            }
                        }
                    }

                    if (cancelledAtStart) {
                        // Already reported as cancelled above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (playlist != null) {
                        // Status becomes EXPANDED before the broadcast and before any save, so a
                        // receiver reading the status sees EXPANDED.
                        writeStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent
                                    .setAction("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);
                            playlistExpandedIntent
                                    .putExtra(
                                            "com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            this.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saves the freshly built playlist, which is also currentPlaylist by now;
                        // the save reports its own SAVED or ERROR_SAVING afterwards.
                        if (doSave) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        // Reached when getResources() returned null or build() produced no
                        // playlist.
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }

            } else if ("com.melvitec.birdsong.international.Audio233709.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist writes SAVING again only when its arguments pass, so with bad
                // arguments SAVING is followed directly by ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME"));

            } else if ("com.melvitec.birdsong.international.Audio233709.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this on the main thread for each start, before queuing the intent,
        // so a CANCEL takes effect while the worker is still busy with an earlier command.
        if (intent != null
                && "com.melvitec.birdsong.international.Audio233709.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Flag the cancellation and stop any running load, save or expansion
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // Queues the intent, CANCEL included, and returns IntentService's start mode;
        // onHandleIntent ignores the queued CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only on a successful, recent-enough load, writing FRESH; all other
     * outcomes return null. STALE, NOT_FOUND or ERROR_LOADING is written, except when the loader
     * reports cancelled or failed without throwing, where no status is written here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistStore != null) {
            try {
                // The time is taken before loading starts, so a slow load does not push the
                // playlist over maxAge.
                final long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    // Example: maxAge 3,600,000, timestamp 10,000,000 and now 12,000,000 give age
                    // 2,000,000, so the playlist is FRESH. With now at 14,000,000, age 4,000,000
                    // exceeds maxAge and it is STALE. A timestamp of 15,000,000 gives age
                    // -3,000,000, also STALE.
                    final long age = currentTime - playlistStore.timestamp;
                    // A stored playlist older than maxAge, or dated in the future, is stale
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                // Caught ahead of IOException so a missing file is reported as NOT_FOUND rather
                // than a general load error.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the preferences hold no STATUS yet. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper parent) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE; the file name has to stay identical to the one in writeStatus
        // for readers to see updates.
        final SharedPreferences prefs = parent.getSharedPreferences(
                "com.melvitec.birdsong.international.Audio233709.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            returnValue = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return returnValue;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND builds on and the next SAVE writes; callers on
     * other threads may race with the worker, which sets it too.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename, sending PLAYLIST_SAVED with
     * the filename. Bad arguments or an IOException fall through to ERROR_SAVING and an error
     * broadcast, with filename included only if it is not null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // The new loader replaces playlistStore, so CANCEL can mark this save cancelled, while
            // onDestroy skips it because status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                if (false) {
                    throw (IOException) null;
                }
                playlistStore.save(this, filename);
                // SAVED is written before the broadcast, so receivers checking readStatus see the
                // finished state.
                writeStatus(PlaylistStatus.SAVED);

                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent
                        .putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(playlistSavedIntent);

                // Returning here is the only way to skip the failure tail below.
                return;

            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field before persisting it, and commit() blocks until the preferences are written,
     * so the static readers see the new name once this returns.
     */
    private void writeStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.melvitec.birdsong.international.Audio233709.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                prefEditor.commit();
            }
        }

        return;
    }

    /**
     * Always carries the current status name as STATUS; receivers should treat FILENAME and
     * PLAYLIST_ID as optional, since each is added only when it is non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        this.sendBroadcast(playlistErrorIntent);

    }

}
