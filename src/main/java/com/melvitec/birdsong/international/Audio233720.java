/*
 * Runs the audio player screen: a track list with play, pause, previous, next, seek, shuffle and
 * repeat controls, backed by a bound AudioService that it drives with start intents and follows
 * through broadcasts. The playlist is built at once from resource arrays, or, when expandable,
 * loaded or expanded by Audio233720_PlaylistManager and read back from its static current playlist
 * when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives. Shuffle and repeat modes live in
 * shared preferences and reach both the local and the service's playlist. onStart binds the
 * service and registers receivers; onStop undoes both and saves the playlist.
 */
package com.melvitec.birdsong.international;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the player buttons and the adapter's track-click and
 * context-menu listener, so row taps arrive in onTrackClick and long presses build their menu in
 * onCreateTrackContextMenu. It holds the playlist shown on screen, which may be the very instance
 * the service plays once onServiceConnected or syncServicePlaylist has handed it over or adopted
 * the service's copy.
 */
public class Audio233720 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Sound types for the set-as actions. Each value is also the runtime permission request code,
     * so onRequestPermissionsResult can tell from the code alone which sound a granted permission
     * was for; codes 1 to 3 are handled there and any other code goes to the superclass.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group to pick the action,
     * while the menu item id carries the list position; a group missing from that switch goes to
     * the superclass.
     */
    private static final int CONTEXT_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_GET_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_PRECACHE = 12;
    private static final int CONTEXT_GROUP_RELOAD_TRACK_CACHE = 13;
    private static final int CONTEXT_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_GROUP_PLAY_CACHED_TRACK = 15;
    private static final int CONTEXT_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_GROUP_RESET_TRACK = 18;
    private static final int CONTEXT_GROUP_DELETE_CACHED_TRACK = 19;
    /**
     * Name handed to the cache service through requestFile as soon as the cache connection is
     * made.
     */
    private static final String TAG_CACHE_FILENAME = "Audio233720_cache.dat";
    /**
     * Playlist file name that every LOAD, SAVE and EXPAND intent to the playlist manager carries.
     */
    private static final String TAG_PLAYLIST_FILENAME = "Audio233720_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day: the maximum age passed to loadPlaylistIfStale
     * from onCreate and onRestart. onCreate passes 0 instead when the track info dialog is to come
     * back.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = (24 * 60 * 60 * 1000);
    /**
     * Ids of the activity-managed dialogs: showDialog creates them through onCreateDialog and
     * fills them in onPrepareDialog.
     */
    private static final int STREAM_INFO_DIALOG_ID = 2;
    private static final int PLEASE_WAIT_DIALOG_ID = 3;
    private static boolean firstRun = true;
    /**
     * One checker shared by every instance of this activity, queried by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases the fixed prefix and adds the suffix, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Toolbar background color from onToolbarSwatchReady, also applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last title passed to setTrackTitle, kept even when no title view exists; it is saved in
     * instance state and compared with the no_track string when playback stops or the now-playing
     * text changes.
     */
    private String statusText;
    /**
     * Service reference taken from the binder in onServiceConnected; null before the first
     * connection and after onDestroy, which is why each use checks it.
     */
    private AudioService audioService;
    private Audio233720.AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection; trackCache is dropped when that connection is lost.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private Audio233720.SetRingtoneReceiver setRingtoneReceiver;
    private Audio233720.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio233720.PlaylistCacheSyncTask playlistSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog. It lives in fields and in the saved instance state so
     * onPrepareDialog can fill the dialog again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the please-wait dialog is shown, read by
     * onPrepareDialog to start the fetch, saved as a parcelable while non-null, and cleared when
     * the fetch finishes or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task in flight, cancelled when the please-wait dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last live stream compared by isDifferentFromLastHtml; volatile, so a write
     * from any thread is seen by the UI thread that reads it.
     */
    volatile String lastTrackInfoHtml;
    /**
     * Whether the track arrays need the playlist manager: it chooses between loading and building
     * the playlist in onCreate, gates the work in onRestart, and makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays once the playlist view is refreshed or the service connects,
     * and the flag is then cleared; onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, null until onCreateOptionsMenu runs or when the menu
     * has no refresh action. While it is null, showRefreshAction only records
     * progressWhenActionReady, and onCreateOptionsMenu replays the request.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh action; saved in instance state together with the
     * expandable flag.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; after adoption or hand-over it can be the same instance the
     * service holds.
     */
    private Playlist playlist;
    private CacheLoadTask trackCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from ColorResolver.
     */
    int themeColor = -1;
    /**
     * Set-as request waiting on a permission: the SET_AS_* type and the list position, -1 for
     * none. Both survive recreation through instance state and are cleared together whenever the
     * request ends.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the current toast
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Default colors until applyToolbarColors sets them from the theme or the toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindPending marks a bindService call
     * not yet answered, so onStart doesn't bind twice. onStop unbinds when either is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Feature switches for the row menu and the share action: onCreateTrackContextMenu adds an
     * entry only when its switch is on, onContextItemSelected checks it again, and
     * onCreateOptionsMenu removes share when shareActionAllowed is off.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * Blink phase of the current time text while paused.
     */
    private boolean currentTimeVisible = false;
    /**
     * Created along with the activity on the UI thread, so runnables posted to it, such as those
     * in showTrackInfo, run there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Binding callbacks for the playback service. On connect the seek bar and blink state are
     * synced, then the playlists are reconciled: a non-empty service playlist with the same tracks
     * is adopted, so activity and service share one object; a missing or empty one is replaced by
     * ours; a service playlist with different tracks is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the time text blink, as a Paused broadcast
            // would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Share our playlist with the service, or adopt the service's copy if it holds the same tracks.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current index and state, and the
                    // adapter is switched to it so the rows reflect them.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track was requested before the service was bound.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Refreshes the shuffle and repeat indicators from the stored modes.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference itself is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; the cache actions and PlaylistCacheSyncTask call it
     * directly while it is bound and fall back to start intents otherwise.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestFile(TAG_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loaded cache is discarded along with the connection.
            trackCache = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so one tick shows the text and the next
                // hides it.
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run reposts itself only when isPlaying
     * is true, so the loop ends by itself on pause or stop and updateSeekBar starts it again. A
     * position of -1 means the service has none, and the text then reads 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up on first use and keeps it; a layout without it makes the call do nothing.
     * setCurrentTimeText and setTrackTitle work the same way.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping leaves the text visible, so a pause that ended on a hidden phase doesn't leave it
     * blank. Nothing happens if the time view was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on Stopped: the bar and the current time go back to zero, while the total time text
     * stays.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache service gives for it.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Plays the track at a list position. The index is set on the local playlist and the item is
     * looked up through the adapter; only when both the item and the service exist is our playlist
     * handed over with a play intent carrying TRACK_INDEX. If the service is not bound, the same
     * intent binds it and onServiceConnected syncs the seek bar; otherwise it is synced at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", index);
            startService(i);
            // updateSeekBar sets the title from the service only while titleView is null, so
            // clearing it makes the next update show the new track's title.
            titleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Starts an expansion: a playlist with the stored modes and the playlist folder is published
     * as the manager's current playlist, then EXPAND carries the four resource array ids and asks
     * the manager to save afterwards. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or
     * ERROR broadcast, and the refresh action shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233720.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233720_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio233720/playlist_716162_245788_233720";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio233720_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233720_track_files);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233720_track_titles);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233720_track_descriptions);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233720_track_types);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", TAG_PLAYLIST_FILENAME);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The playlist is published as the manager's current one before SAVE is sent, so it is in
     * place when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233720.PlaylistManager.action.SAVE", null, this, Audio233720_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", TAG_PLAYLIST_FILENAME);
        Audio233720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state name and the current track in the
     * activity's own preferences, separate from the shared file that holds the modes. With no
     * fully visible row, for example an empty list, position 0 is stored; refreshPlaylistView
     * scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the scroll position in the list, and index of the play list item.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and holds a playlist with the same tracks as ours; the
     * controls, the seek bar and the service receiver check this before acting.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expands the refresh action view as a progress indicator. Before the menu exists the request
     * is remembered, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        }
        else {
            // The menu item does not exist yet; it is updated in onCreateOptionsMenu.
            progressWhenActionReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any remembered request, so a menu built later starts
     * without progress.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }

    /**
     * The stored name wins, defaulting to OFF when none was stored. The playlist, then the
     * service, then OFF serve only when no preferences object comes back. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and commits
     * it under REPEAT_MODE so loadRepeatMode returns it from then on. The toast appears only for a
     * non-empty alert; menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String userAlert) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences settings = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (userAlert != null && userAlert.length() > 0) {
            showToast(userAlert);
        }
    }

    /**
     * Same lookup as loadRepeatMode, under PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Switching to SHUFFLE reorders the local playlist; switching to SEQUENTIAL only records the
     * mode without reordering. The service's playlist gets the same mode, and the choice is
     * committed under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String userAlert) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            // Only reshuffle the service's playlist if it differs from ours.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences settings = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (userAlert != null && userAlert.length() > 0) {
            showToast(userAlert);
        }
    }

    /**
     * Syncs the seek bar with the service. It is enabled only when the service plays our playlist:
     * then its max is the duration, progress and both time texts come from the service (-1 shows
     * 0:00), the once-a-second updater starts while playing, a fresh change listener is attached,
     * and the play/pause buttons follow isPlaying. Otherwise the bar is disabled and left as it
     * is.
     */
    void updateSeekBar() {
        // Set the seek control to the current position, and start the timer that keeps it updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int seekPositionSecs = audioService.getCurrentPosition();
                    if (seekPositionSecs != -1) {
                        seekBar.setProgress(seekPositionSecs);
                        setCurrentTimeText(TimeFormatter.format(seekPositionSecs));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTimeSecs = audioService.getDuration();
                    if (totalTimeSecs != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTimeSecs));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service (arg2 is the fromUser flag), so setProgress
                // calls from the updater and the broadcasts don't feed back into seekTo. A drag
                // while another playlist plays only moves the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                        if (arg2 && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(arg1);
                            }
                            setCurrentTimeText(TimeFormatter.format(arg1));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the current playlist into the list: the adapter is created on the first call and given
     * the new playlist afterwards, and the list scrolls to the row savePlaybackState stored (0 if
     * none). With refreshPending, the first track plays when the service is stopped, or paused on
     * a different playlist; && binds tighter than ||, so a stopped service qualifies whatever its
     * playlist. The flag is cleared once playlist and service exist.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233720);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0); // play first item in playlist
                }
                refreshPending = false;
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the track the service is on selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only when both the service and the new playlist exist. With no service playlist,
        // the new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSeed();
                // If the service plays our current instance, the index is left as it is and only
                // the state is copied. Otherwise the new playlist must hold the same tracks, or
                // the service keeps its own playlist and nothing is handed over.
                if (!servicePlaylist.isSameInstance((Object)playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item. If not, for example after a reorder, the current item is searched in
                    // the new playlist first as an item and then by url; with no current item the
                    // index becomes -1. Only a valid index is applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the rows show the same
                // state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Below SDK 23 there is no such runtime check, so the result is true.
     */
    private boolean canWriteSettings() {
        // WRITE_SETTINGS is a special permission that must be checked with Settings.System.canWrite on SDK 23+.
        boolean result;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Remembers the request, then asks the user to allow writing system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues with the
     * remembered pair; cancel, back or dismissal clear it.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // One listener serves both buttons: -1 and -2 are the values DialogInterface uses
                // for the positive and the negative button.
                switch (which) {
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.melvitec.birdsong.international");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The SET_AS_* type doubles as the permission request code, so onRequestPermissionsResult can
     * tell which sound to set. The list position waits in pendingTrackIndex. When the permission
     * is already held, the sound is set at once and the pending values are cleared.
     */
    private void ensureWriteStoragePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the system reports an earlier denial; OK then
            // requests the permission with the remembered type as the request code.
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new Dialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same button values as in requestWriteSettingsPermission.
                        switch (which) {
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio233720.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale needed: the permission is requested straight away with the type as
                // the code, and the pending pair stays for the result.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already held: the sound is set now and nothing is left pending.
            switch (type) {
                case SET_AS_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the item at a list position as a sound of the given RingtoneManager type by starting
     * SetRingtoneService with the item, the playlist folder and the type. It refuses with a toast
     * when external storage isn't mounted, there is no playlist, the position is out of range, the
     * item is a live stream, or a ringtone is asked for on a device without a phone radio.
     */
    private void setItemAsSound(int which, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a device that returns no
     * TelephonyManager counts as having service.
     */
    private boolean hasCellService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Display name for a RingtoneManager type, used in the refusal toasts. Only the ringtone,
     * notification and alarm types are accepted; any other value throws IllegalArgumentException.
     * Every call in this class passes one of the three.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds an OK/cancel dialog; both buttons share one listener, and back or touching outside
     * goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the repeat mode: ONE_TRACK uses the repeat-one icon in the accent color, ALL_TRACKS
     * the plain icon in the accent color, and OFF or any other value the plain icon in the dimmer
     * toolbar icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE tints the icon already set with the accent color; SEQUENTIAL and any other value
     * reset the icon and use the toolbar icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked for and the service
     * plays our playlist, so a service busy with another playlist still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = (showPause && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the player colors. A color of -1 takes the text color of the toolbar theme; without
     * such a theme the accent keeps its previous value. The icon color is an inactive version of
     * the accent when a toolbar theme exists, else the accent itself. Transport buttons, title and
     * times take the accent; shuffle and repeat indicators take the icon color, the same pair the
     * indicator updates use later.
     */
    private void applyToolbarColors(int color) {

        // -1 means no color was given, so take it from the toolbar theme.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            accentColor = color;
        }

        toolbarIconColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * False for null; true when the text differs from lastTrackInfoHtml. onPrepareDialog uses it
     * to fetch a live stream's info only when its address isn't the stored one.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean result = html != null && !html.equals(lastTrackInfoHtml);
        return result;
    }

    /**
     * Fills the track info fields from a finished fetch and opens the info dialog. Task and
     * pending item are cleared at once; the rest is posted to the handler and runs on the UI
     * thread. Without metadata the dialog shows the item title alone; with it, the stream title
     * follows after a blank line and a stream-status block is built. Artist, album and year are
     * emptied and scrolling starts at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task has completed.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(PLEASE_WAIT_DIALOG_ID);
                    if (metadata == null || metadata == TrackMetadata.empty())

                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        // For an item titled "Morning" with stream title "Wren", the title reads
                        // "Morning", an empty line, then "Wren".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The status reads online for any non-zero value; lines for current and
                        // unique listeners, peak, maximum and bitrate follow, each from a string
                        // resource.
                        String status = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(STREAM_INFO_DIALOG_ID);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }

    }

    /**
     * Player buttons. Play hands our playlist to the service and plays from its current index (0
     * without a playlist). Previous and next go to the service when it plays our playlist;
     * otherwise they only move the local selection and redraw the list. Shuffle toggles between
     * its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play, pause and stop do nothing until the service has connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    startService(i);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    // Moving the local selection makes the next press of play start from the
                    // chosen track, since play reads the current index.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Context menu for list items

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the list position given in onCreateTrackContextMenu, and the group id
        // selects the action.
        int position = item.getItemId();
        boolean result;

        // A position of -1 carries no track, so the superclass handles the item.
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case CONTEXT_GROUP_SET_AS_RINGTONE:
                    // Setting a sound takes two steps: WRITE_SETTINGS first, through the system
                    // screen when it is missing, then external storage. Both routes store the type
                    // and position and end in setItemAsSound.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(SET_AS_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(SET_AS_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_AS_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(SET_AS_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_AS_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Shares the item's text from buildNowPlayingText as plain text through
                // ACTION_SEND; a missing playlist or item shows a toast instead.
                case CONTEXT_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String result2 = buildNowPlayingText(audioItem);
                                if (result2.length() == 0) {
                                    result2 = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, result2);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // onPrepareDialog starts the fetch from pendingTrackItem when the please-wait
                // dialog is shown, so the item must be set before showDialog.
                case CONTEXT_GROUP_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(PLEASE_WAIT_DIALOG_ID);
                        }
                    }
                    break;
                // Downloads a downloadable, non-live item with autoplay on: directly when the
                // cache service is bound, otherwise through a DOWNLOAD intent carrying the url and
                // AUTOPLAY true.
                case CONTEXT_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same path as cache-and-play, with autoplay off.
                case CONTEXT_GROUP_PRECACHE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancels the item's download in the bound cache service; nothing happens when it
                // isn't bound.
                case CONTEXT_GROUP_RELOAD_TRACK_CACHE:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                        }
                    }
                    break;
                case CONTEXT_GROUP_PLAY_TRACK:
                    {
                        playTrackAt(position);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case CONTEXT_GROUP_PLAY_CACHED_TRACK:
                    {
                        playTrackAt(position);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service plays.
                case CONTEXT_GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // On the current track the service seeks to 0 and any cached progress is zeroed;
                // on another row only the cached progress is zeroed, which needs the cache
                // service. The list is redrawn only when something changed.
                case CONTEXT_GROUP_RESET_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            updated = true;
                        }
                        else {
                            updated = false;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                    break;
                // Deletes the cached file through the bound cache service, or with a DELETE intent
                // when it isn't bound.
                case CONTEXT_GROUP_DELETE_CACHED_TRACK: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item2.url);
                            }
                            else {
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
                                startService(intent);
                            }
                        }
                    }
                }
                    break;
                // Unknown groups return the superclass's result directly.
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the share text for an item. With a title, any non-empty artist, album and year follow
     * in brackets separated by commas, and a shareable url is appended after a space: title
     * "Robin", artist "A", no album, year "2010" gives "Robin (A, 2010)". Without a title the url
     * alone is used. The result is always wrapped in the listening_to string, even for a null
     * item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                nowPlayingText = "";
                if (item.url != null && item.url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
            else {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean first = artistText != null && artistText.length() > 0;
                boolean second = albumText != null && albumText.length() > 0;
                boolean third = yearText != null && yearText.length() > 0;
                if (first || second || third) {
                    nowPlayingText += " (";
                    if (first) {
                        nowPlayingText += artistText;
                        if (second) {
                            nowPlayingText += ", " + albumText;
                        }
                        if (third) {
                            nowPlayingText += ", " + yearText;
                        }
                    }
                    else if (second) {
                        nowPlayingText += albumText;
                        if (third) {
                            nowPlayingText += ", " + yearText;
                        }
                    }
                    else if (third) {
                        nowPlayingText += yearText;
                    }
                    nowPlayingText += ")";
                }
                if (item.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.url;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Sends LOAD with the playlist file name and the given maximum age; PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, the latter starting an
     * expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233720.PlaylistManager.action.LOAD", null, this, Audio233720_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", TAG_PLAYLIST_FILENAME);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    /**
     * Builds the screen: inflates the controls, wires buttons and list, restores saved fields, and
     * sets up the playlist. When the manager is idle, an expandable playlist is loaded and any
     * other is built from the resource arrays at once; when the manager is busy, only the refresh
     * flags are set and progress is shown during an expansion. Colors are applied last, once every
     * view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233720_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) lets the inflated layout keep its own id.
            stub.setInflatedId(-1);
            // If inflating yields nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the list; later calls use it without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorResolver.resolve(this);
        }

        boolean resumeTrackInfo = false;
        // Restores what onSaveInstanceState wrote; missing keys give false, null, 0 or the -1
        // defaults.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending track info request also counts as showing it.
            resumeTrackInfo = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A progress request made before the menu existed is carried over, so the recreated
            // menu replays it.
            this.progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionType", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        refreshPending = false;

        // While the manager is loading or expanding, no new request is started here.
        if (!Audio233720_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233720_track_types, R.array.Audio233720_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilisecs = MAX_PLAYLIST_AGE_MILLISECS;
                if (showingTrackInfo || resumeTrackInfo) { // the track info dialog needs the latest playlist
                    maxAgeMilisecs = 0;
                }
                loadPlaylistIfStale(maxAgeMilisecs);
            }
            else {
                // Playlists that need no expansion come straight from the four resource arrays
                // with the stored modes and are shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio233720/playlist_716162_245788_233720";
                builder = builder.fromResources(this, R.array.Audio233720_track_files, R.array.Audio233720_track_titles, R.array.Audio233720_track_descriptions, R.array.Audio233720_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are computed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233720_track_types, R.array.Audio233720_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio233720_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume buttons control music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)

        {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Saves list scroll and track position whenever the activity leaves the foreground, and resets
     * the retention flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that this instance is handing over retained state; the next onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    /**
     * Saves the track info dialog content, the pending request pair, the refresh flags and the
     * title. The fetch item is saved only while one is pending. The dialog's scroll is read only
     * while it is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // Save the scroll position of the dialog
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putInt("PendingPermissionType", this.pendingPermissionRequest);
        savedInstanceState.putInt("PendingTrackIndex", this.pendingTrackIndex);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Acts only for expandable playlists: when the manager reports EXPANDED, expandPlaylist runs
     * again; when it reports SAVED, the saved playlist is loaded with the one-day limit. Other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // Finish an expansion or reload a saved playlist that happened in the background.
            PlaylistStatus status = Audio233720_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the player type, binds the playback service unless it is bound or binding, registers
     * the three receivers and syncs the seek bar. Each receiver field is non-null only while
     * registered, so repeated starts don't register twice; onStop unregisters them and clears the
     * fields.
     */
    @Override
    protected void onStart()

    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindPending) {
                serviceBindPending = true;
                // The START intent carries player type 0, as the play button's intent does.
                Intent i = new Intent("com.melvitec.birdsong.international.audio.action.START", null, this, AudioService.class);
                i.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio233720.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio233720.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio233720.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, intentFilter);
            }
        }

        // Before the first connection audioService is null and the bar is disabled;
        // onServiceConnected syncs it again.
        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the sync task, unbinds and unregisters the receivers. Cached views are dropped so
     * the next lookups find them again, and any refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio233720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running fetch, drops the service reference and stops the blinker.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Shows share as an action with its icon when allowed, otherwise removes it. The refresh item
     * is kept and stored only when needRefreshAction is set, and a progress request made before
     * the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Configure shuffle menu item according to current player state
        MenuItem item = (MenuItem)menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Configure repeat menu item according to current player state
        item = (MenuItem)menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Share builds text from the service's current track when it has one: its title unless empty
     * or the no_track text, plus a shareable url. Without a track it uses the playlist's current
     * item. Refresh saves the scroll state and starts an expansion. Repeat entries count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getCurrentTitle();
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, statusText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item2.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no text built, the listening_to string is filled with the value
                // ColorResolver gives for themeColor.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                result = true;
            }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
                break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
                break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbar color of -1 leaves the controls bar background unchanged; the text color goes to
     * applyToolbarColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the superclass so playback continues when the user leaves.
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] parentArray = res.getStringArray(R.array.activity_000_classes);
        return parentArray;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233720_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the row menu for a valid position. Every entry uses the position as its item id and
     * its action as the group, which onContextItemSelected reads back. The track info entry needs
     * a non-null item; the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_GET_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellService()) {
                menu.add(CONTEXT_GROUP_SET_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_SET_AS_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the permission is now held, the remembered request moves on to the storage step; if
        // not, it is dropped. Every request code still reaches the superclass.
        if (requestCode == 50) { // returning from the write settings screen
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    ensureWriteStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes are the SET_AS_* types from ensureWriteStoragePermission, and
        // pendingTrackIndex holds the list position. The pending pair is cleared afterwards
        // whatever the outcome. Other codes go to the superclass.
        switch (requestCode) {
            case SET_AS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its view in trackInfoView for
     * onPrepareDialog and clears showingTrackInfo on OK or cancel. Cancelling the please-wait
     * dialog cancels a running fetch and removes the dialog, so the next showDialog creates it
     * afresh.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;
        switch (which) {
            case STREAM_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
                break;
            case PLEASE_WAIT_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PLEASE_WAIT_DIALOG_ID);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(which);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        // Always set every field so the dialog is still correct after a rotation.
        if (which == STREAM_INFO_DIALOG_ID) {
            // Each section below follows one rule: heading, divider and text are shown when the
            // value is non-empty and hidden otherwise, so nothing from an earlier track remains.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the scroll view
                            // knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                }

            }
        }
        else if (which == PLEASE_WAIT_DIALOG_ID) {
            // Starts the fetch for pendingTrackItem and keeps its task in trackInfoTask, so
            // cancelling the dialog or onDestroy can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched through MetadataFetchTask unless its address equals
                    // lastTrackInfoHtml; then the info is shown at once with empty metadata.
                    if (isDifferentFromLastHtml(item.url)) {
                        pendingTrackItem = item;
                        // Shows the info, and keeps a bad status page's address in lastTrackInfoHtml.
                        TrackInfoTask.FetchListener callback = new Audio233720FetchListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.url});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    // Shows the info with the file's tags (artist, album, year).
                    TrackInfoListener callback = new Audio233720TrackInfoListener(this, item);
                    // Asset items are read through an asset descriptor at folder/url, using the
                    // playlist's folder when there is a playlist; an empty folder means the url
                    // alone is the path.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.url;
                            String audioFolder = playlist != null ? playlist.folder : "Audio233720/playlist_716162_245788_233720";
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                            // If the asset can't be opened, the task and pending item are dropped
                            // and the info is shown without tags.
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The info is shown without tags.
                            if (handler != null) {
                                handler.post(new Audio233720ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are not assets are read from their url by RemoteMetadataTask.
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.url});
                    }
                }
            }
            else if (handler != null) {
                // No item: a toast tells the info can't be had.
                handler.post(new Audio233720UnableToGetInfoTask(this));
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player.
    final class PlaylistCacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads.
         */
        Audio233720 activity;

        /**
         * Returns whether any cache state changed. With the playback service, each entry claiming
         * completion is reset when caching is off or its file is gone; queued entries start
         * downloading when auto-download is on; entries marked playing or streaming that aren't
         * the track now playing become STOPPED; the playing track of our playlist is marked
         * STREAMING, PLAYING or PAUSED. Without the service only the completion check runs. The
         * loop stops early on cancel.
         */
        @Override
        protected final Object doInBackground(Object[] values) {
            boolean needNotify;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    needNotify = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isItemPlaying = item.isSameTrack(playingItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.complete && !(cacheEnabled && activity.cachedFileExists(key))) {
                                    activity.cacheService.setComplete(key, false);
                                    needNotify = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isItemPlaying)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    needNotify = true;
                                }
                            }
                            if (isSamePlaylist && isItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        needNotify = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        needNotify = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int len = activity.playlist.size();
                    needNotify = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.hasItem(key) && activity.cacheService.getItem(key).complete && !(cacheEnabled && activity.cachedFileExists(key))) {
                                activity.cacheService.setComplete(key, false);
                                needNotify = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                needNotify = false;
            }

            return new Boolean(needNotify);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task wasn't cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needNotify = (Boolean)result;
            if (!isCancelled() && needNotify && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent queueIntent) {
        }
    }


    /**
     * Applies playback broadcasts to the controls, but only while the service plays our playlist;
     * any broadcast arriving otherwise is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent queueIntent) {
            String intentAction = queueIntent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String state = queueIntent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
                    queueIntent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE name is ignored.
                    if (state == null) {
                        return;
                    }
                    // An unknown state name makes valueOf throw, which is caught and ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Preparing shows the pause button, a zero position and the new title; Stopped
                    // resets the bar, shows play and blanks the title unless it already reads
                    // no_track; Playing restarts the seek updates; Paused starts the blinking.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so their markers follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int position = queueIntent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    // An empty text becomes no_track. A non-empty text is blanked when the service
                    // is stopped and the title isn't no_track, so a stopped player shows no old
                    // title.
                    String nowPlayingText = queueIntent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.melvitec.birdsong.international.broadcast.ERROR".equals(intentAction)) {
                    // The error message replaces the title; a missing message leaves it as it was.
                    String message = queueIntent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Takes playlists from the manager. LOADED and EXPANDED replace the local playlist with the
     * manager's current one, keep the stored modes, hand it to the service and refresh the list
     * and indicators; LOADED also saves it and resyncs the seek bar and blinking, and EXPANDED
     * hides the refresh progress. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent queueIntent) {
            String intentAction = queueIntent.getAction();
            if ("com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service is updated when it exists
                // and either has no playlist or one with the same tracks as the old local one; &&
                // binds tighter than ||.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode originalRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio233720_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // The saved playlist could not be loaded, so expand it instead.
                expandPlaylist();
            }
            else if ("com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode originalRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio233720_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if (!"com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                && "com.melvitec.birdsong.international.Audio233720.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // An ERROR broadcast with status ERROR_EXPANDING hides the refresh progress; other
                // statuses change nothing. A name outside PlaylistStatus makes valueOf throw.
                String state = queueIntent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
