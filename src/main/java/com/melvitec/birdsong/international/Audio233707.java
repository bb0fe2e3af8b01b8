/*
 * Displays a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, driving a bound AudioService by sending it action intents through startService. The
 * playlist is built straight from resource arrays, or, when it is expandable, by
 * Audio233707_PlaylistManager, which loads, expands and saves a JSON file, hands the result back
 * through its static current playlist and announces it by broadcast. onStart binds the service and
 * registers the three receivers, and onStop unbinds and unregisters them, so broadcasts only reach
 * the screen between those two calls. AudioServiceReceiver keeps the seek bar, title and buttons
 * in step with playback, and PlaylistManagerReceiver swaps in each playlist the manager delivers.
 * A long-press menu on a track can set it as a ringtone, notification or alarm sound after
 * permission checks, share it, or show its metadata through dialogs 3 (progress) and 2 (result).
 */
package com.melvitec.birdsong.international;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Show a list of tracks.
 */
public class Audio233707 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five audio-service actions. Every branch runs only while
     * isPlayingPlaylist is true, so broadcasts about a playlist other than this screen's leave the
     * controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio233707.this.isPlayingPlaylist()) {
                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
                    intent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE name is ignored.
                    if (stateValue == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(stateValue);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the service's title and the pause button, and resets
                        // progress to 0:00 for the incoming track.
                        case Preparing:
                            if (Audio233707.this.audioService != null) {
                                Audio233707.this.setTrackTitle(Audio233707.this.audioService.getCurrentTitle());
                            }
                            Audio233707.this.updateControls(true);
                            // The blink is stopped and the time view forced back to VISIBLE (0),
                            // because a blink tick may have left it INVISIBLE while the track was
                            // paused.
                            if (!(Audio233707.this.blinkTimer == null || Audio233707.this.currentTimeView == null)) {
                                Audio233707.this.blinkTimer.stop();
                                Audio233707.this.currentTimeView.setVisibility(0);
                            }
                            if (Audio233707.this.seekBar == null) {
                                Audio233707.this.setCurrentTimeText("0:00");
                                break;
                            } else {
                                Audio233707.this.seekBar.setProgress(0);
                                Audio233707.this.setCurrentTimeText("0:00");
                                break;
                            }
                        // Playing re-reads duration and position through updateSeekBar, which also
                        // starts the once-a-second progressRunnable chain.
                        case Playing:
                            Audio233707.this.updateSeekBar();
                            Audio233707.this.updateControls(true);
                            if (!(Audio233707.this.blinkTimer == null || Audio233707.this.currentTimeView == null)) {
                                Audio233707.this.blinkTimer.stop();
                                Audio233707.this.currentTimeView.setVisibility(0);
                            }
                            break;
                        // Paused swaps the pause button back to play and starts flashing the
                        // current time.
                        case Paused:
                            Audio233707.this.updateControls(false);
                            if (Audio233707.this.blinkTimer != null) {
                                Audio233707.this.blinkTimer.start();
                                break;
                            }
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again here before it
                            // is reset.
                            if (Audio233707.this.seekBar == null) {
                                Audio233707.this.seekBar = (SeekBar) Audio233707.this.findViewById(R.id.seekbar);
                            }
                            if (Audio233707.this.seekBar != null) {
                                Audio233707.this.seekBar.setProgress(0);
                            }
                            Audio233707.this.setCurrentTimeText("0:00");
                            Audio233707.this.updateControls(false);
                            if (!(Audio233707.this.blinkTimer == null || Audio233707.this.currentTimeView == null)) {
                                Audio233707.this.blinkTimer.stop();
                                Audio233707.this.currentTimeView.setVisibility(0);
                            }
                            // The title is blanked only when statusText holds something other than
                            // the no_track string, so that placeholder stays on screen after a
                            // stop.
                            if (!(Audio233707.this.statusText == null || Audio233707.this.statusText.equals(Audio233707.this.getString(R.string.no_track)))) {
                                Audio233707.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Runs after every state, including ones the switch ignores, so the list rows
                    // are rebound from the playlist with its new state.
                    RecyclerView.Adapter oldAdapter = Audio233707.this.recyclerView.getAdapter();
                    if (oldAdapter != null) {
                        oldAdapter.notifyDataSetChanged();
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same SEEK_POSITION value (default 0) feeds both the bar and the time
                    // text, so both are in the unit that TimeFormatter.format takes. Without a
                    // seek bar the update is dropped.
                    if (Audio233707.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        Audio233707.this.seekBar.setProgress(seekPosition);
                        Audio233707.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text shows no_track. Non-empty text is replaced by "" when
                    // the service is Stopped and a title other than no_track is showing. For
                    // example, if the service is stopped, statusText is "Robin" and "Wren"
                    // arrives, the title becomes "".
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio233707.this.getString(R.string.no_track);
                    } else if (!(Audio233707.this.audioService == null || Audio233707.this.audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || Audio233707.this.statusText == null || Audio233707.this.statusText.equals(Audio233707.this.getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                    Audio233707.this.setTrackTitle(nowPlaying);
                } else if (!"com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(action)) {
                    // A TRACK_CHANGED broadcast fails the negated test above and is not acted on,
                    // so only ERROR reaches this check.
                    if ("com.melvitec.birdsong.international.broadcast.ERROR".equals(action)) {
                        // The error message takes the place of the track title; a null message
                        // leaves the title as it is.
                        String error = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                        if (error != null) {
                            Audio233707.this.setTrackTitle(error);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from Audio233707_PlaylistManager. The playlist itself is never in the
     * intent: it is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean newTrackInfo = true;
            String action = intent.getAction();
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            boolean playing;
            if ("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced. It is true when the service is bound
                // and either has no playlist or is playing this screen's old playlist, and decides
                // whether the service gets the new one below.
                playing = Audio233707.this.audioService != null && (Audio233707.this.audioService.getPlaylist() == null || Audio233707.this.audioService.getPlaylist().isSamePlaylist(Audio233707.this.playlist));
                // The modes are read from preferences before the loaded playlist is adopted, so
                // the user's saved shuffle and repeat choices override whatever the file carried.
                repeat = Audio233707.this.getRepeatMode();
                shuffle = Audio233707.this.getShuffleMode();
                loadedPlaylist = Audio233707_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio233707.this.playlist = loadedPlaylist;
                    Audio233707.this.playlist.repeatMode = repeat;
                    Audio233707.this.playlist.shuffleMode = shuffle;
                    // syncServicePlaylist copies the service's current track index and playback
                    // state into the new playlist before it is shown, so the playing row stays
                    // marked after a reload.
                    Audio233707.this.syncServicePlaylist(Audio233707.this.playlist);
                    Audio233707.this.refreshPlaylistView();
                    Audio233707.this.updateShuffleIndicator(Audio233707.this.getShuffleMode());
                    Audio233707.this.updateRepeatIndicator(Audio233707.this.getRepeatMode());
                    // Writes the adopted playlist back through the manager, publishing it as the
                    // manager's current playlist first.
                    Audio233707.this.savePlaylistState();
                    // Only when the service had no playlist or already played this one does it get
                    // the new instance; a different playlist it is playing is left alone.
                    if (playing) {
                        Audio233707.this.audioService.setPlaylist(Audio233707.this.playlist);
                        Audio233707.this.audioService.startIndex = 0;
                    }
                    Audio233707.this.updateSeekBar();
                    // The service is paused on this playlist, so the current-time blink is
                    // restarted for the new view.
                    if (!(Audio233707.this.audioService == null || !Audio233707.this.isPlayingPlaylist() || Audio233707.this.audioService.getPlaybackState() != AudioService.PlaybackState.Paused || Audio233707.this.blinkTimer == null)) {
                        Audio233707.this.blinkTimer.start();
                    }
                }
            } else if ("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays
                // instead.
                Audio233707.this.expandPlaylist();
            } else if ("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // newTrackInfo is reused as the playing flag. It is false when there is no
                    // service or the service plays a different non-null playlist, which matches
                    // the playing test in the LOADED branch.
                    if (Audio233707.this.audioService == null || (Audio233707.this.audioService.getPlaylist() != null && !Audio233707.this.audioService.getPlaylist().isSamePlaylist(Audio233707.this.playlist))) {
                        newTrackInfo = false;
                    }
                    playing = newTrackInfo;
                    repeat = Audio233707.this.getRepeatMode();
                    shuffle = Audio233707.this.getShuffleMode();
                    // Unlike the LOADED branch, savePlaylistState is not called here;
                    // expandPlaylist already asks the manager to save through
                    // SAVE_AFTER_EXPANDING.
                    loadedPlaylist = Audio233707_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        Audio233707.this.playlist = loadedPlaylist;
                        Audio233707.this.playlist.repeatMode = repeat;
                        Audio233707.this.playlist.shuffleMode = shuffle;
                        Audio233707.this.syncServicePlaylist(Audio233707.this.playlist);
                        Audio233707.this.refreshPlaylistView();
                        Audio233707.this.updateShuffleIndicator(Audio233707.this.getShuffleMode());
                        Audio233707.this.updateRepeatIndicator(Audio233707.this.getRepeatMode());
                        if (playing) {
                            Audio233707.this.audioService.setPlaylist(Audio233707.this.playlist);
                            Audio233707.this.audioService.startIndex = 0;
                        }
                    }
                    // Runs whether or not a playlist came back, so the refresh spinner always ends
                    // on an expand reply.
                    Audio233707.this.stopRefreshing();
                } else if ("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING stops
                    // the spinner; every other status is ignored.
                    String statusString = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_EXPANDING:
                                Audio233707.this.stopRefreshing();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action) && !"com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's per-URL entries with the playlist and the current playback
     * state on a background thread. It returns a Boolean telling whether any entry changed, and
     * onPostExecute uses it to decide whether the list needs redrawing.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it without a null check.
         */
        Audio233707 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean cacheChanged = false;
            AudioItem currentTrack;
            int i;
            AudioItem playlistTrack;
            String fileUri;
            // Without both a playlist and a cache service nothing is examined and the result stays
            // false.
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.cacheService;
                }
            } else {
                // Both preferences are read once per run, so changing them mid-run affects only
                // the next run.
                boolean deleteOnClear = CachePreferences.isCacheEnabled();
                boolean queueOnAdd = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When this playlist is not the one playing, AudioItem.empty() stands in for
                    // the current track. In that case isCurrentTrack has no effect below, because
                    // every test that uses it also requires playlistIsPlaying.
                    boolean playlistIsPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    currentTrack = playlistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks2 = this.activity.playlist.size();
                    i = 0;
                    // isCancelled is checked before each track, so onStop's cancel(true) ends the
                    // loop between tracks.
                    while (i < numTracks2 && !isCancelled()) {
                        playlistTrack = this.activity.playlist.getItem(i);
                        if (playlistTrack != null) {
                            fileUri = playlistTrack.url;
                            boolean isCurrentTrack = playlistTrack.isSameTrack(currentTrack);
                            if (this.activity.cacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(fileUri);
                                // A complete entry is marked incomplete when deleteOnClear is off,
                                // the URL is empty, or the file at getFilePath no longer exists.
                                // For example, with deleteOnClear on and the file present, the
                                // entry stays complete; with deleteOnClear off it is always
                                // cleared.
                                if (cacheItem.complete && (!deleteOnClear || this.activity.cacheService == null || fileUri == null || fileUri.length() <= 0 || !new File(this.activity.cacheService.getFilePath(fileUri)).exists())) {
                                    this.activity.cacheService.setComplete(fileUri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not a live stream.
                                if (queueOnAdd && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistTrack.isDownloadable() && !playlistTrack.type.isLiveStream()) {
                                        this.activity.cacheService.download(playlistTrack.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING marker left on any track other than
                                    // the current one of the playing playlist is reset to STOPPED,
                                    // so stale markers from earlier tracks are cleared.
                                    this.activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track then gets STREAMING, PLAYING or PAUSED from the
                            // service. A service that is neither playing nor paused leaves the
                            // entry's status as it was.
                            if (playlistIsPlaying && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        this.activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without an audio service only completeness is checked; the play markers are
                    // left untouched.
                    int numTracks3 = this.activity.playlist.size();
                    i = 0;
                    while (i < numTracks3 && !isCancelled()) {
                        playlistTrack = this.activity.playlist.getItem(i);
                        if (playlistTrack != null) {
                            fileUri = playlistTrack.url;
                            if (this.activity.cacheService.hasItem(fileUri) && this.activity.cacheService.getItem(fileUri).complete && (!deleteOnClear || this.activity.cacheService == null || fileUri == null || fileUri.length() <= 0 || !new File(this.activity.cacheService.getFilePath(fileUri)).exists())) {
                                this.activity.cacheService.setComplete(fileUri, false);
                                cacheChanged = true;
                            }
                        }
                        i++;
                    }
                }
            }
            // Boxed because the raw AsyncTask passes an Object to onPostExecute, which casts it
            // back.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean cacheChanged = (Boolean) resultObj;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && cacheChanged.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter oldAdapter = this.activity.recyclerView.getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is saved only while that
     * dialog shows and reapplied in onPrepareDialog after layout.
     */
    int scrollY;
    /**
     * True while dialog 2 is up. Its OK button and its cancel clear it, and it survives recreation
     * through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are what dialog 2 displays. onTrackLoaded fills them, and a null or
     * empty value hides that row's heading, divider and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * The running metadata task. It is cancelled when dialog 3 is cancelled and in onDestroy, and
     * onTrackLoaded clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These enabled flags decide which entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean alarmEnabled;
    private int inactiveColor;
    private boolean ringtoneEnabled;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing. It is saved
     * across recreation and compared against the no_track string.
     */
    private String statusText;
    /**
     * -1 means "not resolved yet"; onCreate resolves it once.
     */
    int defaultColor;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears the
     * flag.
     */
    private boolean pendingTrackSync;
    private boolean shareEnabled;
    private final Handler handler;
    private View trackInfoView;
    private int activeColor;
    private int lastRotation;
    /**
     * serviceBound is set on connection; serviceBinding is set when bindService is called. Either
     * one makes onStop unbind, and onStart binds only when both are false.
     */
    private boolean serviceBound;
    private TextView currentTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private Playlist playlist;
    private PlayerType playerType;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * A single Toast reused by showToast, so a new message replaces the one showing instead of
     * queuing behind it.
     */
    private Toast toast;
    /**
     * pendingType is the context-menu group (1 ringtone, 2 notification, 3 alarm) and pendingIndex
     * the track that waits on a permission answer; -1 in either means nothing is pending.
     */
    private int pendingType;
    private int pendingIndex;
    /**
     * A stream URL for which isNewTrackUrl answers false, so no metadata fetch is started for it.
     * volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Null until the options menu is built, and also when the refresh entry was removed;
     * startRefreshing and stopRefreshing check it.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist comes from the manager (loaded or expanded) instead of straight from
     * resources.
     */
    private boolean playlistExpandable;
    private boolean notificationEnabled;
    private boolean retainingInstance;
    private CacheLoadTask savedPlaylistState;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private boolean shareOptionEnabled;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The track whose info dialog 3 is fetching. It is kept in the saved state so a recreated
     * activity still knows the request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Phase of the blink; each BlinkTimer tick shows or hides the time and then flips it.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    private boolean serviceBinding;
    private ServiceConnection serviceConnection;
    /**
     * Self-reposting poll of the playback position, started by updateSeekBar.
     */
    private Runnable progressRunnable;
    private int toolbarColor;
    private ServiceConnection cacheConnection;

     {
        // -1 is the "unset" value for defaultColor, pendingType, pendingIndex and lastRotation.
        defaultColor = -1;
        pendingType = -1;
        pendingIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Tint used until applyColors finds a themed text colour; if the theme attribute is
        // missing, the initial value stays.
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareOptionEnabled = true;
        blinkVisible = false;
        // Created while the activity is constructed on the main thread, so every post to it runs
        // on the main thread.
        handler = new Handler();
        lastRotation = -1;
        serviceConnection = new ServiceConnection() {
            // Takes the service from the binder's serviceReference, then brings the seek bar,
            // blink and shuffle and repeat indicators in line with what the service is doing.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Audio233707.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio233707.this.serviceBound = true;
                Audio233707.this.updateSeekBar();
                // Reconnecting to a paused service restores the flashing time display.
                if (Audio233707.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio233707.this.blinkTimer != null) {
                        Audio233707.this.blinkTimer.start();
                    }
                }
                if (!(Audio233707.this.playlist == null || Audio233707.this.audioService == null)) {
                    Playlist audioPlaylist = Audio233707.this.audioService.getPlaylist();
                    // An empty service gets this playlist without autoplay. If the service already
                    // plays the same playlist, this screen adopts the service's instance so the
                    // current index and state are shared, and the adapter is pointed at it. A
                    // different non-empty playlist in the service is left alone.
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        Audio233707.this.audioService.setPlaylist(Audio233707.this.playlist);
                        Audio233707.this.audioService.startIndex = 0;
                        Audio233707.this.audioService.setAutoPlay(false);
                    } else if (Audio233707.this.playlist.isSamePlaylist(audioPlaylist)) {
                        Audio233707.this.playlist = audioPlaylist;
                        Audio233707.this.audioService.startIndex = 0;
                        Audio233707.this.audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = Audio233707.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(audioPlaylist);
                        }
                    }
                    // A play request recorded while the service was unavailable is carried out
                    // now, once the playlist has been handed over.
                    if (Audio233707.this.pendingTrackSync) {
                        Audio233707.this.playTrack(0);
                        Audio233707.this.pendingTrackSync = false;
                    }
                }
                Audio233707.this.updateShuffleIndicator(Audio233707.this.getShuffleMode());
                Audio233707.this.updateRepeatIndicator(Audio233707.this.getRepeatMode());
            }

            // Clears only serviceBound. serviceBinding stays true, so onStop still unbinds the
            // connection, which Android keeps until unbindService is called.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio233707.this.serviceBound = false;
            }
        };
        // Keeps cacheService and cacheBound in step with the cache service binding.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Audio233707.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio233707.this.cacheBound = true;
                // Asks the newly connected cache service for the data file named for this screen.
                Audio233707.this.cacheService.requestFile("Audio233707_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // The saved state object is dropped along with the binding.
                Audio233707.this.cacheBound = false;
                Audio233707.this.savedPlaylistState = null;
            }
        };
        // On each tick the time view shows the current phase and then flips it. Because
        // blinkVisible starts false, the first tick hides the time and the next shows it.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio233707.this.currentTimeView != null) {
                    if (Audio233707.this.blinkVisible) {
                        Audio233707.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio233707.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio233707.this.blinkVisible = !Audio233707.this.blinkVisible;
                }
            }
        });
        // Moves the seek bar and time text once a second. It reposts itself only while the service
        // reports isPlaying, so the chain ends by itself on pause or stop, and it does nothing
        // after the seek bar reference has been cleared.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio233707.this.audioService == null) {
                    return;
                }
                if (Audio233707.this.seekBar != null) {
                    int currentPosition = Audio233707.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the text then shows 0:00.
                    if (currentPosition != -1) {
                        Audio233707.this.seekBar.setProgress(currentPosition);
                        Audio233707.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio233707.this.seekBar.setProgress(currentPosition);
                        Audio233707.this.setCurrentTimeText("0:00");
                    }
                    if (Audio233707.this.audioService.isPlaying()) {
                        Audio233707.this.seekBar.postDelayed(Audio233707.this.progressRunnable, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text inside the listening_to string, as "title (artist, album, year)"
     * followed by the URL. Empty parts are skipped together with their commas: a title "Robin"
     * with only the album "Garden" gives "Robin (Garden)". An item without a title falls back to
     * its URL, and a null item gives an empty argument.
     */
    private String getShareText(AudioItem trackInfo) {
        String str = "";
        if (trackInfo == null) {
            return getString(R.string.listening_to, str);
        }
        String title = trackInfo.title;
        if (title == null || title.length() <= 0) {
            str = trackInfo.url == null || trackInfo.url.length() <= 0 ? str : trackInfo.url;
            return getString(R.string.listening_to, str);
        } else {
            String artist = trackInfo.artist;
            String album = trackInfo.album;
            String year = trackInfo.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                str = title + " (";
                if (hasArtist) {
                    str = str + artist;
                    if (hasAlbum) {
                        str = str + ", " + album;
                    }
                    if (hasYear) {
                        str = str + ", " + year;
                    }
                } else if (hasAlbum) {
                    str = str + album;
                    if (hasYear) {
                        str = str + ", " + year;
                    }
                } else if (hasYear) {
                    str = str + year;
                }
                str = str + ")";
            } else {
                str = title;
            }
            // The URL is appended only when the item says it can be shared, with a space after any
            // text before it.
            if (trackInfo.hasShareableUrl()) {
                if (str.length() > 0) {
                    str = str + " ";
                }
                str = str + trackInfo.url;
            }
            return getString(R.string.listening_to, str);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is, since the call returns -1), the
     * playlist's playback state name and its current index in this activity's private preferences.
     * refreshPlaylistView scrolls back to that row, and commit writes synchronously.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than maxAge
     * milliseconds. The receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAge) {
        Intent originalIntent = new Intent("com.melvitec.birdsong.international.Audio233707.PlaylistManager.action.LOAD", null, this, Audio233707_PlaylistManager.class);
        originalIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233707_playlist.json");
        originalIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(originalIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233707_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Maps a ringtone type (1, 2 or 4, as setTrackAs receives them) to its display name for
     * toasts. Any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen opened by requestWriteSettings. If the
     * permission is now held, the stored choice resumes through requestSetAs, which may still ask
     * for storage permission; otherwise the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingType == -1 || this.pendingIndex == -1)) {
                    requestSetAs(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            Intent originalIntent;
            int viewId = view.getId();
            // Play hands this playlist to the service and asks it to start at the playlist's
            // current index, or at 0 when there is no playlist. Nothing happens before the service
            // is bound.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    originalIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    originalIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    originalIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    startService(originalIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are plain service actions and need a bound service.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, rewind goes to the service. Otherwise
                // only the local current index moves and the rows redraw, so the next Play starts
                // from the newly selected track.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Each item's id is the track position, which onContextItemSelected reads back. The group says
     * what to do: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid
     * position yields an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when the device has a phone radio.
            if (this.ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 is left to the superclass.
        int index = item.getItemId();
        String webUrl;
        if (index != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs permission to write system settings first. If it is
                // missing, requestWriteSettings stores the choice and onActivityResult resumes it.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(1, index);
                            break;
                        }
                        requestWriteSettings(1, index);
                        break;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(2, index);
                            break;
                        }
                        requestWriteSettings(2, index);
                        break;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(3, index);
                            break;
                        }
                        requestWriteSettings(3, index);
                        break;
                    }
                    break;
                case 4:
                    // The share text comes from getShareText for the chosen track and is sent as a
                    // plain-text SEND intent. A missing playlist or item only shows a toast.
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(index);
                            if (item2 != null) {
                                webUrl = getShareText(item2);
                                if (webUrl.length() == 0) {
                                    webUrl = getString(R.string.listening_to, new Object[]{ColorResolver.resolve(this, this.defaultColor)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", webUrl);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                case 6:
                    // Only records the item and shows dialog 3; the fetch itself starts in
                    // onPrepareDialog for that dialog.
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            this.pendingTrackInfoItem = item2;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    // Downloads the track and asks for autoplay. Without a bound cache service the
                    // request goes to AudioCacheService as a DOWNLOAD intent that carries the URL
                    // and AUTOPLAY true.
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent cacheIntent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
                                cacheIntent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            } else {
                                this.cacheService.download(item2.url, false, true);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    }
                    break;
                // Same as group 11, but without autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent cacheIntent2 = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent2.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
                                cacheIntent2.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                                startService(cacheIntent2);
                                break;
                            }
                            this.cacheService.download(item2.url, false, false);
                            break;
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; otherwise nothing
                    // happens.
                    if (!(this.playlist == null || this.cacheService == null)) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            this.cacheService.cancelDownload(item2.url);
                            break;
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause is sent only when the chosen row is the current track of the playlist
                    // the service is playing.
                    if (this.audioService != null && this.playlist != null) {
                        boolean sameMode;
                        Playlist audioPlaylist = this.audioService.getPlaylist();
                        if (!this.playlist.isSamePlaylist(audioPlaylist) || !this.playlist.isCurrentIndex(index)) {
                            sameMode = false;
                        } else {
                            sameMode = true;
                        }
                        if (sameMode) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                // Stop follows the same current-track rule as pause.
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean sameMode;
                        Playlist audioPlaylist = this.audioService.getPlaylist();
                        if (!this.playlist.isSamePlaylist(audioPlaylist) || !this.playlist.isCurrentIndex(index)) {
                            sameMode = false;
                        } else {
                            sameMode = true;
                        }
                        if (sameMode) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                // Restarting seeks the service to 0 when the row is the current track, and resets
                // the cache's stored progress for its URL whenever the cache service is bound. The
                // rows are redrawn unless nothing could be reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlaylist;
                        boolean progressReset = true;
                        Playlist audioPlaylist = this.audioService.getPlaylist();
                        if (!this.playlist.isSamePlaylist(audioPlaylist) || !this.playlist.isCurrentIndex(index)) {
                            isPlaylist = false;
                        } else {
                            isPlaylist = true;
                        }
                        if (isPlaylist) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUrl(index), 0);
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(index), 0);
                        } else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            // Deletes the cached file, directly when the cache service is bound or
                            // through a DELETE intent otherwise.
                            if (this.cacheService == null) {
                                Intent deleteIntent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
                                startService(deleteIntent);
                                break;
                            }
                            this.cacheService.deleteFile(item2.url);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the item as handled, even when a check inside it
            // prevented any action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores saved state, then picks the playlist source. If the
     * manager is already working it is left alone, an expandable playlist is loaded from file, and
     * anything else is built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233707_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout
            // instead of replacing it.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        // Buttons are looked up only when not already cached; updateControls uses the same fields
        // later.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since the view is used without a null check here
        // and in playTrack.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = ColorResolver.resolve(this);
        }
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" exactly as spelt.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                haveTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once so the control bar isn't blank until the first
            // broadcast arrives.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingType = savedInstanceState.getInt("PendingPermissionType", -1);
            this.pendingIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        this.pendingTrackSync = false;
        // If the manager is still loading or expanding, for example across a rotation, no second
        // request is sent. Its broadcast will deliver the playlist, and only an expand gets the
        // spinner.
        if (Audio233707_PlaylistManager.isLoadingOrExpanding(this)) {
            // A fresh start has no saved flags, so they are worked out from the resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233707_track_types, R.array.Audio233707_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio233707_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233707_track_types, R.array.Audio233707_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A pending or showing track-info dialog requests a max age of 0; otherwise a file
                // up to one day old (86400000 ms) is accepted.
                if (this.showingTrackInfo || haveTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);
                }
            } else {
                // A non-expandable playlist needs no manager: it is built synchronously from the
                // four resource arrays, with modes from preferences and this class recorded as the
                // owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio233707/playlist_716162_245788_233707";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio233707_track_files,
                        R.array.Audio233707_track_titles, R.array.Audio233707_track_descriptions,
                        R.array.Audio233707_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyColors to take the theme's text colour.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 is built around trackInfoView, which is kept so onPrepareDialog can fill
            // its fields each time it is shown. OK and cancel both clear showingTrackInfo so it is
            // not shown again after recreation.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio233707.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio233707.this.showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
            // Cancelling it stops the task and removes the dialog so the next request builds a
            // fresh one.
            case 3:
                final ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio233707.this.trackInfoTask != null) {
                            Audio233707.this.trackInfoTask.cancel(true);
                            Audio233707.this.trackInfoTask = null;
                            Audio233707.this.pendingTrackInfoItem = null;
                            Audio233707.this.removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
        if (this.shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        // Dropped so late callbacks find no service; the binding itself ends in onStop.
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // Only tells the user there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // The scroll position is saved first so the rebuilt list can return to the same row.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.share:
                String heading = "";
                // Prefers the service's current track: its title unless that is the no_track
                // placeholder, then its shareable URL. With no service track, the local playlist's
                // current item is used, if one is selected.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getCurrentTitle();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        heading = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentFile = this.audioService.getCurrentItem();
                    if (currentFile != null && currentFile.hasShareableUrl()) {
                        if (heading.length() > 0) {
                            heading = heading + " ";
                        }
                        heading = heading + currentFile.url;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    heading = getShareText(this.playlist.getCurrentItem());
                }
                if (heading.length() == 0) {
                    heading = getString(R.string.listening_to, new Object[]{ColorResolver.resolve(this, this.defaultColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", heading);
                startActivity(shareIntent);
                isHandled = true;
                break;
            // The shuffle entries leave isHandled false, so super.onOptionsItemSelected is also
            // called for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the item goes on to
                // the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                    break;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                isHandled = true;
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so refreshPlaylistView can scroll back to the same row later.
        savePosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields. For each field a null or empty value hides its
        // heading, divider and text (8 is GONE), and any other value shows them (0 is VISIBLE).
        if (id == 2) {
            View v;
            if (this.showingTrackInfo && this.trackInfoView != null) {
                v = this.trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        ((TextView) v).setText(getString(R.string.track_has_no_title));
                    } else {
                        ((TextView) v).setText(this.trackInfoTitle);
                    }
                }
                View label = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);
                v = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (label != null) {
                        label.setVisibility(8);
                    }
                    if (divider != null) {
                        divider.setVisibility(8);
                    }
                    if (v != null) {
                        v.setVisibility(8);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(0);
                    }
                    if (divider != null) {
                        divider.setVisibility(0);
                    }
                    if (v != null) {
                        ((TextView) v).setText(this.trackInfoArtist);
                        v.setVisibility(0);
                    }
                }
                label = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                v = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (label != null) {
                        label.setVisibility(8);
                    }
                    if (divider != null) {
                        divider.setVisibility(8);
                    }
                    if (v != null) {
                        v.setVisibility(8);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(0);
                    }
                    if (divider != null) {
                        divider.setVisibility(0);
                    }
                    if (v != null) {
                        ((TextView) v).setText(this.trackInfoAlbum);
                        v.setVisibility(0);
                    }
                }
                label = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                v = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (label != null) {
                        label.setVisibility(8);
                    }
                    if (divider != null) {
                        divider.setVisibility(8);
                    }
                    if (v != null) {
                        v.setVisibility(8);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(0);
                    }
                    if (divider != null) {
                        divider.setVisibility(0);
                    }
                    if (v != null) {
                        ((TextView) v).setText(this.trackInfoYear);
                        v.setVisibility(0);
                    }
                }
                label = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                v = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (label != null) {
                        label.setVisibility(8);
                    }
                    if (divider != null) {
                        divider.setVisibility(8);
                    }
                    if (v != null) {
                        v.setVisibility(8);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(0);
                    }
                    if (divider != null) {
                        divider.setVisibility(0);
                    }
                    if (v != null) {
                        ((TextView) v).setText(this.trackInfoShoutcast);
                        v.setVisibility(0);
                    }
                }
                label = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                v = this.trackInfoView.findViewById(R.id.description_text);
                // An empty description returns early, so the scroll restore below is skipped as
                // well.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (label != null) {
                        label.setVisibility(8);
                    }
                    if (divider != null) {
                        divider.setVisibility(8);
                    }
                    if (v != null) {
                        v.setVisibility(8);
                        return;
                    }
                    return;
                }
                if (label != null) {
                    label.setVisibility(0);
                }
                if (divider != null) {
                    divider.setVisibility(0);
                }
                if (v != null) {
                    ((TextView) v).setText(this.trackInfoDescription);
                    v.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling earlier would have no height to move in.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio233707.this.scrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that fits the item. A live stream gets a metadata fetch,
            // or shows empty metadata at once when its URL equals lastBadHtml. A bundled asset is
            // read from its file descriptor, and any other file is fetched remotely.
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackUrl(item.url)) {
                        this.pendingTrackInfoItem = item;
                        final AudioItem audio = item;
                        // Shows the info, and keeps a bad status page's address in lastBadHtml.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio233707FetchListener(this, audio));
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                        return;
                    }
                    onTrackLoaded(item, TrackMetadata.empty());
                } else {
                    this.pendingTrackInfoItem = item;
                    final AudioItem audio2 = item;
                    // Shows the info with the file's tags (artist, album, year).
                    TrackInfoListener listener = new Audio233707TrackInfoListener(this, audio2);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileUrl = item.url;
                            // Assets live under the playlist's folder, or the default folder when
                            // there is no playlist; an empty folder leaves the bare file name.
                            String dir = this.playlist != null ? this.playlist.folder : "Audio233707/playlist_716162_245788_233707";
                            if (!(dir == null || "".equals(dir))) {
                                fileUrl = dir + "/" + fileUrl;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUrl)});
                        } catch (IOException ioex) {
                            // openFd throws for a missing asset or one stored compressed. The
                            // empty result is posted so it runs after this dialog preparation has
                            // returned.
                            ioex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                final AudioItem finalItem = item;
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio233707.this.removeDialog(3);
                                        Audio233707.this.onTrackLoaded(finalItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                // No item: a toast tells the info can't be had.
                this.handler.post(new Audio233707UnableToGetInfoTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu pmenu = item.getSubMenu();
            if (pmenu != null) {
                // Ticks the shuffle and repeat submenu entries that match the modes stored in
                // preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                item = pmenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu pmenu = item.getSubMenu();
            if (pmenu != null) {
                switch (getRepeatMode()) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                item = pmenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            // The request code is the context-menu group (1, 2 or 3) passed by requestSetAs; a
            // granted answer sets the track with the matching ringtone type (1, 2 or 4).
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    granted = true;
                }
                if (granted) {
                    setTrackAs(this.pendingIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    granted = true;
                }
                if (granted) {
                    setTrackAs(this.pendingIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    granted = true;
                }
                if (granted) {
                    setTrackAs(this.pendingIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared after every answer, granted or not, including requests
        // this screen did not make.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed on return: an expanded one is expanded again, and a
        // saved one is reloaded if it is no older than one day.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio233707_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Dialog-related state is written so onCreate can restore it. The scroll offset is read
        // live from the dialog only while it shows, so otherwise the key is absent and the restore
        // reads 0.
        if (this.pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.scrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putInt("PendingPermissionType", this.pendingType);
        state.putInt("PendingTrackIndex", this.pendingIndex);
        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // 1 is BIND_AUTO_CREATE, so binding creates the service if needed. serviceBinding stops a
        // second bind before the connection arrives.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.melvitec.birdsong.international.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.serviceConnection, 1);
        }
        // Each receiver is created and registered only when none exists; onStop unregisters it and
        // sets the field back to null.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvitec.birdsong.international.Audio233707.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.playlistReceiver, filter);
            }
        }
        // Brings the seek bar up to date for a service that may have moved on while the screen was
        // stopped.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio233707_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when a connection exists or is still being made, then clears both flags so the
        // next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so updateSeekBar, setTrackTitle and the receivers look them up
        // again after restart.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int wordColor, int bodyColor) {
        // -1 means no toolbar colour was found; the control bar then keeps its background and only
        // the tints are applied.
        if (wordColor != -1) {
            this.toolbarColor = wordColor;
            LinearLayout llControl = (LinearLayout) findViewById(R.id.music_controls);
            if (llControl != null) {
                llControl.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists the
     * request is stored in progressWhenReady instead.
     */
    private void startRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
            return;
        }
        this.progressWhenReady = true;
    }

    void stopRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    private void applyColors(int bodyColor) {
        int themeDarkText;
        // With bodyColor -1 the active tint is the toolbar theme's text colour; otherwise the
        // given colour is used.
        if (bodyColor == -1) {
            themeDarkText = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeDarkText != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeDarkText));
            }
        } else {
            this.activeColor = bodyColor;
        }
        // The inactive tint starts equal to the active one and becomes a themed variant of it when
        // the toolbar theme attribute exists.
        this.inactiveColor = this.activeColor;
        themeDarkText = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeDarkText != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeDarkText), this.activeColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator turn them active for the non-default modes.
        ImageView imgIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgIndicator != null) {
            imgIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgIndicator != null) {
            imgIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear it.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives saving and
     * restoring.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    void updateSeekBar() {
        // Looked up on every call, because onStop sets the field to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is disabled unless the service is playing this screen's playlist, and in
            // that case the buttons and listener are left as they were.
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is set from the service only when the view reference was cleared, as
                // playTrack and onStop do.
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getCurrentTitle());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // A duration of -1 means the service doesn't know it yet, so the total shows 0:00.
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the progress chain only while playing; progressRunnable keeps reposting
                // itself after that.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only when the service plays this playlist;
                    // the time text follows the thumb in both cases.
                    if (fromUser && Audio233707.this.audioService != null) {
                        if (Audio233707.this.isPlayingPlaylist()) {
                            Audio233707.this.audioService.seekTo(progress);
                        }
                        Audio233707.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updateControls(this.audioService.isPlaying());
        }
    }

    private void updateControls(boolean isPlaying) {
        boolean playingPlaylist = true;
        // The pause button shows only when the service is playing and the playlist is this
        // screen's; otherwise play shows.
        if (!isPlaying || !isPlayingPlaylist()) {
            playingPlaylist = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingPlaylist) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingPlaylist) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False for a null URL or for the one stored in lastBadHtml.
     */
    private boolean isNewTrackUrl(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Marks the row as current even when the service is missing. It then hands the playlist and
     * the index to the service with autoplay off and a play action, and rebinds with the same
     * intent if the connection was lost.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (!(item == null || this.audioService == null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Cleared so updateSeekBar sets the new track's title.
            this.titleView = null;
            if (this.serviceBound) {
                updateSeekBar();
            } else {
                this.serviceBinding = true;
                bindService(serviceIntent, this.serviceConnection, 1);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Stores the choice and asks the user to open the system write-settings screen for this
     * package. -1 is the positive button, which opens that screen with request 50; -2, any other
     * button or a cancel clears the choice.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        String requestString = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestString, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio233707.this.pendingType = -1;
                        Audio233707.this.pendingIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                        Audio233707.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio233707.this.pendingType = -1;
                        Audio233707.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio233707.this.pendingType = -1;
                Audio233707.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Needs storage write permission before the track can be saved as a sound. Without it the
     * request code is the group number, either after a rationale dialog or directly, and
     * onRequestPermissionsResult continues. With it the track is set at once.
     */
    private void requestSetAs(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            String requestString = getString(R.string.file_save_permission_request);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(requestString, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio233707.this.pendingType = -1;
                                Audio233707.this.pendingIndex = -1;
                                return;
                            case -1:
                                // The code is the stored group, the same value the direct request
                                // below passes as type.
                                ActivityCompat.requestPermissions(Audio233707.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio233707.this.pendingType);
                                return;
                            default:
                                Audio233707.this.pendingType = -1;
                                Audio233707.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio233707.this.pendingType = -1;
                        Audio233707.this.pendingIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }
        }
        // The request code (1, 2, 3) maps to the ringtone type (1, 2, 4).
        int ringtoneType;
        switch (type) {
            case 1:
                ringtoneType = 1;
                break;
            case 2:
                ringtoneType = 2;
                break;
            case 3:
                ringtoneType = 4;
                break;
            default:
                ringtoneType = 0;
                break;
        }
        if (ringtoneType != 0) {
            setTrackAs(index, ringtoneType);
        }
        // Cleared because the request finished here, whether or not the type was recognised.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart through its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23 the settings permission is granted at install, so it is always held.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        // A missing manager counts as a phone; 0 is PHONE_TYPE_NONE, meaning the device has no
        // phone radio.
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Checks in turn that external storage is mounted, the playlist exists, the index is valid,
     * the track is not a live stream and, for a ringtone, that the device has a phone. It then
     * hands the item, its folder and the type to SetRingtoneService. Each failed check shows its
     * own toast.
     */
    private void setTrackAs(int index, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneAvailable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent originalIntent = new Intent(this, SetRingtoneService.class);
                        originalIntent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", item);
                        originalIntent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        originalIntent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(originalIntent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Null or empty messages are ignored; the single cached Toast is reused for the rest.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The saved name wins, with SEQUENTIAL when none is stored. valueOf either returns a constant
     * or throws, so the playlist and service fallbacks only apply when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same lookup order as getShuffleMode, with REPEAT_MODE and a default of OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat != null) {
            return repeat;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * SHUFFLE keeps the current icon and takes the active tint; every other mode resets the icon
     * and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeat) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                // ONE_TRACK uses the repeat-one icon, and both repeating modes end with the active
                // tint.
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Shuffles the local playlist, and the service's playlist only when it is a different
     * instance, so a shared instance is not shuffled twice. The mode is then shown, persisted and
     * announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !audioPlaylist.isSameInstance(this.playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Repeat mode goes to the service through its own setter and onto the local playlist, then is
     * shown, persisted and announced when a toast text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Publishes a playlist carrying only the folder, modes and owner as the manager's current one,
     * then sends EXPAND with the four resource arrays, the file name and a save request. The
     * receiver picks up the PLAYLIST_EXPANDED or ERROR reply, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent bootstrapIntent = new Intent("com.melvitec.birdsong.international.Audio233707.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233707_PlaylistManager.class);
        String bootstrapUrl = "Audio233707/playlist_716162_245788_233707";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = bootstrapUrl;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio233707_PlaylistManager.setCurrentPlaylist(builder.build());
        bootstrapIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233707_track_files);
        bootstrapIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233707_track_titles);
        bootstrapIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233707_track_descriptions);
        bootstrapIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233707_track_types);
        bootstrapIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233707_playlist.json");
        bootstrapIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(bootstrapIntent);
        startRefreshing();
    }

    /**
     * The first call creates the adapter and later calls hand it the current playlist. The list
     * then scrolls to the row saved by savePosition, and a pending play starts track 0 when the
     * service is stopped, or paused on another playlist.
     */
    void refreshPlaylistView() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio233707));
            } else {
                adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingTrackSync && this.playlist != null && this.audioService != null) {
                boolean isSameTracks = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameTracks)) {
                    playTrack(0);
                }
                this.pendingTrackSync = false;
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected when the
     * playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.resetSeed();
                // Index matching is skipped when the service already holds this very instance. A
                // different playlist in the service ends the method without handing over. For
                // example, if the service plays item 3 and this playlist's item 3 is the same
                // track, index 3 is kept; otherwise the current item is searched for by identity,
                // then by URL.
                if (!audioPlaylist.isSameInstance(this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist inherits the service's playback state so the rows show it
                // correctly.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * The manager takes the playlist from its static slot, so that slot is set before the SAVE
     * intent is sent.
     */
    private void savePlaylistState() {
        Intent originalIntent = new Intent("com.melvitec.birdsong.international.Audio233707.PlaylistManager.action.SAVE", null, this, Audio233707_PlaylistManager.class);
        originalIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233707_playlist.json");
        Audio233707_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(originalIntent);
    }

    void onTrackLoaded(final AudioItem item, final TrackMetadata result) {
        // Both fields are cleared immediately so a cancel of dialog 3 that arrives later finds no
        // task.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            // The dialog work is posted to the main-thread handler, so the listeners may call this
            // method from any thread.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio233707.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Stream metadata, unlike the shared empty instance, adds the stream title
                    // under the item title. It also builds a block of online status, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (result != null && result != TrackMetadata.empty()) {
                        if (result.getStreamTitle().length() > 0) {
                            Audio233707.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            Audio233707.this.trackInfoTitle = item.title;
                        }
                        StringBuilder append = new StringBuilder().append(result.online != 0 ? Audio233707.this.getString(R.string.metadata_status_online) : Audio233707.this.getString(R.string.metadata_status_offline));
                        Object[] objArr = new Object[2];
                        objArr[0] = Integer.valueOf(result.currentListeners);
                        objArr[1] = Integer.valueOf(result.uniqueListeners);
                        append = append.append(lineSeparator).append(Audio233707.this.getString(R.string.metadata_current_listeners, objArr)).append(lineSeparator);
                        Object[] objArr2 = new Object[1];
                        objArr2[0] = Integer.valueOf(result.peakListeners);
                        append = append.append(Audio233707.this.getString(R.string.metadata_peak_listeners, objArr2)).append(lineSeparator);
                        objArr2 = new Object[1];
                        objArr2[0] = Integer.valueOf(result.maxListeners);
                        append = append.append(Audio233707.this.getString(R.string.metadata_max_listeners, objArr2)).append(lineSeparator);
                        objArr2 = new Object[1];
                        objArr2[0] = Integer.valueOf(result.bitrate);
                        Audio233707.this.trackInfoShoutcast = append.append(Audio233707.this.getString(R.string.metadata_bitrate, objArr2)).toString();
                    } else {
                        Audio233707.this.trackInfoTitle = item.title;
                        Audio233707.this.trackInfoShoutcast = "";
                    }
                    // Stream and empty results have no tags, so these rows are hidden in dialog 2.
                    Audio233707.this.trackInfoArtist = "";
                    Audio233707.this.trackInfoAlbum = "";
                    Audio233707.this.trackInfoYear = "";
                    Audio233707.this.trackInfoDescription = item.description;
                    Audio233707.this.scrollY = 0;
                    Audio233707.this.showingTrackInfo = true;
                    Audio233707.this.showDialog(2);
                    Audio233707.this.isNewTrackUrl(item.url);
                }
            });
        }
    }
}
