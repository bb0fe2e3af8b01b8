/*
 * Shows one fixed playlist of audio tracks with player controls, and drives playback through a
 * bound AudioService and cached files through AudioCacheService. Broadcasts from the playback
 * service, the ringtone service and the playlist manager update the controls and the list. In
 * onCreate the playlist is either built straight from resource arrays or, when it is expandable,
 * requested from the playlist manager; PlaylistManagerReceiver then installs it, hands it to the
 * service and refreshes the RecyclerView adapter. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so service-driven UI updates happen
 * only between those two calls. Shuffle and repeat modes persist in a shared preferences file and
 * are reapplied to every newly loaded playlist, while context-menu actions set ringtones through a
 * write-settings then storage permission chain, share text, manage downloads or open a track info
 * dialog filled by background metadata tasks.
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
 * UI for playing songs.
 */
public class Audio233682 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat choices;
     * loadShuffleMode, loadRepeatMode, setPlaylistMode and setRepeatMode all open this same file,
     * so renaming it silently drops every saved mode.
     */
    private static final String BASE_PLAYERTYPEPREF = "com.melvitec.birdsong.international.AudioActivity";
    /**
     * Key under which the shuffle mode is stored as its enum name(), read back with
     * Playlist.ShuffleMode.valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key under which the repeat mode is stored as its enum name(), read back with
     * Playlist.RepeatMode.valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Dialog id passed to showDialog for the finished track info view; onCreateDialog builds it
     * and onPrepareDialog fills it from the trackInfo* fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog id for the indeterminate progress dialog; onPrepareDialog starts the metadata fetch
     * when this dialog is shown, so showing it is what triggers the fetch.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver.resolve(this), and the share
     * actions pass it back to ColorResolver.resolve to build fallback share text.
     */
    int themeId = -1;

    /**
     * Cached view lookups; updateSeekBar re-finds seekBar on every call, and onStop nulls seekBar
     * and trackTitleView so they are looked up again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * When null, updateSeekBar takes the title from the service; playTrackAt nulls it on purpose
     * so the next seek bar update refreshes the title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text written to the title label; kept even when the view is missing, saved in instance
     * state, and compared against the no_track string to decide whether a stop clears the label.
     */
    private String statusText;

    /**
     * Pending ringtone request: type 1 ringtone, 2 notification, 3 alarm (the same numbers as the
     * context menu group ids and the permission request codes), track is the playlist index; -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Keys for the instance state Bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STARTED_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATUS_TEXT = "StatusText";
    private static final String PENDING_PERMISSION_TYPE = "PendingPermissionType";
    private static final String PENDING_TRACK_INDEX = "PendingTrackIndex";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * Current playlist.
     */
    private Playlist playlist;

    /**
     * Toast reused for short messages.
     */
    private Toast toast = null;

    /**
     * Primary tint for buttons.
     */
    private int primaryTint = -536870913;
    /**
     * Secondary tint for indicators. Used when indicator is off.
     */
    private int secondaryTint = -536870913;
    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredStreamMode = PlayerType.STREAM;
    /**
     * bindRequested is set as soon as bindService is called, serviceBound only once the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Menu item phone can use as ringtone.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Menu item phone can use as notification sound.
     */
    private boolean notificationEnabled = true;
    /**
     * Menu item phone can use as alarm sound.
     */
    private boolean alarmEnabled = true;
    /**
     * Menu item share a single track.
     */
    private boolean shareEnabled = true;
    /**
     * Options menu item share current track.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Obtained from the binder in onServiceConnected and nulled in onDestroy; every use checks for
     * null because clicks and broadcasts can arrive before the connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheConnection; cacheBound and pendingLoader follow the cache service connection
     * state.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoadTask pendingLoader;

    /**
     * Visibility phase for the blinking current-time label; the blinker flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; used to move dialog
     * changes out of onPrepareDialog.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop so a background sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info fetch task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose track info is being fetched.
     */
    AudioItem pendingTrackItem;

    /**
     * The dialog view for the current track info, if active.
     */
    private View trackInfoView;

    /**
     * The vertical scroll position of the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * The title of the current track info, if available.
     */
    String trackInfoTitle;

    /**
     * The album name of the current track info, if available.
     */
    String trackInfoAlbum;

    /**
     * The artist name of the current track info, if available.
     */
    String trackInfoArtist;

    /**
     * The year of the current track info, if available.
     */
    String trackInfoYear;

    /**
     * The Shoutcast status text of the current track info, if available.
     */
    String trackInfoShoutcast;

    /**
     * The description of the current track info, if available.
     */
    String trackInfoDescription;

    /**
     * True if showing the track info dialog, false otherwise.
     */
    boolean showingTrackInfo;

    /**
     * Address of a status page that gave an unusable answer; volatile so a write from a fetch
     * listener on another thread is seen by hasNewHtml on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * The options menu refresh item, or null before the menu exists or when the playlist is not
     * expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu existed; onCreateOptionsMenu then
     * shows the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter setup starts track 0; onCreate sets it
     * false.
     */
    private boolean needsSync;

    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; the service instance comes from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the seek bar reflects whatever
            // list the service was already playing.
            updateSeekBar();

            // While paused the time label blinks.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: the service has no list, so it gets ours without autoplay; the service
            // holds the same playlist, so we adopt its instance to show its current index and
            // state; otherwise the service keeps its other list and ours is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Preserve state of list from service.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // needsSync asks for track 0 to start once a service is available.
                if (needsSync) {
                    playTrackAt(0);
                    needsSync = false;
                }
            }

            // Indicators are drawn from the saved preferences, not from the service's list, so the
            // saved choice is what the user sees.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference and bindRequested stays
            // set, so onStart will not bind again until onStop clears it.
            serviceBound = false;
        }
    };

    /**
     * True only when the service is connected and its playlist isSamePlaylist as ours; this gates
     * seeking, prev/next routing, the pause button and every AudioServiceReceiver update.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves our playlist's cursor to index, then asks the service to play that track; nothing is
     * sent unless the adapter returns an item for index and the service is connected.
     */
    private void playTrackAt(int index) {
        Playlist list = playlist;
        if (list != null) {
            list.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is the source for the item check, so an index beyond the adapter's items
        // plays nothing.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Hands over our playlist with autoplay off and startIndex 0; the TRACK_INDEX extra on
            // the play intent picks the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio233682.this,
                    audioService.getClass());
            intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", index);
            // startService, not just the binding, delivers the play action and keeps the service
            // running after the activity unbinds.
            startService(intent);

            // Forces updateSeekBar to reload the title from the service for the newly chosen
            // track.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind; onServiceConnected then updates
            // the seek bar, otherwise it is updated at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Event handler for playlist UI buttons and image views.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play resends our playlist and plays from its current index, or index 0 when
                // there is no playlist; PLAYER_TYPE 0 is sent with it.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio233682.this,
                            audioService.getClass());
                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", index);
                    intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = buildEventName();
                    String category = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio233682.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio233682.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on our list, prev asks the service to rewind; otherwise only
                // our cursor moves and the list redraws so the highlighted row changes without
                // starting playback.
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(audioService.getRewindAction(), null,
                            Audio233682.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as prev: the service skips when it plays our list, otherwise our
                // cursor advances with reason MANUAL.
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(audioService.getSkipAction(), null,
                            Audio233682.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved preference, not the
                // playlist's field.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step saves the
                // mode and shows a toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row plus our playlist's playback state name and current index
     * in this activity's private preferences; setupAdapter reads listIndex back to scroll.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (for example an empty list) is saved as row 0 so the later
            // scrollToPosition gets a valid index.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Label setters find their view lazily and tolerate a missing view; setTrackTitleText records
     * statusText even then, so it can be saved and restored.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Runs on the seek bar's thread, copies the service position into the seek bar and label, and
     * reposts itself every 1000 ms only while the service reports playing, so the loop ends on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Refreshes the seek bar from the service; it is enabled only when the service plays our
     * playlist, otherwise it is disabled and left unchanged.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration in the same units as
                    // getCurrentPosition, so progress values map directly to seekTo positions.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getCurrentTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progressUpdater loop when the service is already playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on each call; only user drags act, and a drag seeks
                // the service only while it plays our list, though the time label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Play/pause visibility is refreshed whenever the seek bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * OFF draws the plain repeat icon in secondaryTint, ONE_TRACK the repeat-one icon in
     * primaryTint, ALL_TRACKS the plain icon in primaryTint; the tint is what marks repeat-all as
     * on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView ind = (ImageView) findViewById(R.id.indicator_repeat);
        if (ind != null) {
            switch (repeatMode) {
                case OFF: {
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    //noinspection ResourceType
                    ind.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    //noinspection ResourceType
                    ind.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ind.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    //noinspection ResourceType
                    ind.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    //noinspection ResourceType
                    ind.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Reads the saved repeat mode with OFF as the default; the fallbacks to the playlist, the
     * service and OFF apply only when the preferences object is null, since valueOf returns a
     * value or throws.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Load preference.
        final SharedPreferences prefs = getSharedPreferences(BASE_PLAYERTYPEPREF, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the mode to the service and our playlist, redraws the indicator, saves it, and shows
     * the toast only for non-empty text (menu selections pass null).
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        // Save preference.
        final SharedPreferences prefs = getSharedPreferences(BASE_PLAYERTYPEPREF, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL redraws the shuffle icon in secondaryTint; SHUFFLE only retints the current
     * drawable with primaryTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ind = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ind != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    //noinspection ResourceType
                    ind.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    ind.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    //noinspection ResourceType
                    ind.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup as loadRepeatMode with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Load preference.
        final SharedPreferences prefs = getSharedPreferences(BASE_PLAYERTYPEPREF, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on our playlist and the service's playlist and reorders on SHUFFLE; choosing
     * SEQUENTIAL only changes the mode field and does not reorder either list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = shuffleMode;
            // Shuffle playlist in service if it is not the same instance as ours,
            // otherwise we shuffle the same list twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds our very instance it was shuffled just above, so it is
                // skipped here.
                if (playlist == null || !current.isSameInstance(playlist)) {
                    current.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Save preference.
        final SharedPreferences prefs = getSharedPreferences(BASE_PLAYERTYPEPREF, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state, permission flow state, menu flags and the title text so
     * onCreate can rebuild them after a configuration change.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog view, so a rotation restores the
        // description at the same place; onPrepareDialog posts the scroll after layout.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position of the dialog.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STARTED_PROGRESS, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putInt(PENDING_PERMISSION_TYPE, pendingPermissionType);
        outState.putInt(PENDING_TRACK_INDEX, pendingPermissionTrack);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * tint -1 means derive the primary tint from the toolbar theme's text color; any other value
     * is used as given.
     */
    @SuppressWarnings("ResourceType")
    private void applyToolbarColors(int tint) {
        if (tint == -1) {
            // Theme non-toolbar UI.
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryTint = tint;
        }
        // secondaryTint equals primaryTint unless a toolbar theme exists, in which case it is the
        // theme's inactive variant of primaryTint.
        secondaryTint = primaryTint;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    primaryTint);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in secondaryTint; updateShuffleIndicator and updateRepeatIndicator
        // later switch the active ones to primaryTint.
        ImageView ind = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ind != null) {
            ind.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ind = (ImageView) findViewById(R.id.indicator_repeat);
        if (ind != null) {
            ind.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service plays our
     * list, play in every other case.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean show = isPlaying && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show a toast message, reusing a single toast.
     */
    private void showToast(String toastText) {
        // One Toast is reused, so rapid taps replace the text instead of queueing a new toast each
        // time.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Receives playback service broadcasts; every action is ignored unless the service's playlist
     * is ours, so another screen's playback never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the player controls from AudioService broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
                    int type = intent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE name is ignored.
                    if (stateString == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Stopped resets the bar and label and stops the blink; Preparing shows the
                    // new title with the pause button; Playing reloads the seek bar; Paused shows
                    // play and starts the blink.
                    switch (state) {
                        case Stopped: {
                            // Clear progress bar.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it shows something other than the
                            // no_track text.
                            if (statusText != null
                                    && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                        case Preparing: {

                            if (audioService != null) {
                                setTrackTitleText(audioService.getCurrentTitle());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // After any state change the list is redrawn so each row's playing state
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action)) {
                    // Only a seek bar that updateSeekBar or a Stopped broadcast already found is
                    // updated; the position is in the seek bar's units.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while the service is stopped, a real title
                    // is blanked unless the label already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        switch (playbackState) {
                            case Stopped: {
                                if (statusText != null
                                        && !statusText.equals(
                                        getString(R.string.no_track))) {
                                    text = "";
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.melvitec.birdsong.international.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                    // Errors replace the title label; a missing message is ignored.
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results for this screen's playlist and installs loaded or expanded
     * lists.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives broadcasts from the playlist manager service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the previous playlist: true when the service has no list or holds the same one.
            boolean resetService = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
            if ("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Saved modes are read first and forced onto the loaded list, so the preferences
                // win over whatever was stored with the playlist.
                Playlist.RepeatMode savedRepeat = loadRepeatMode();
                Playlist.ShuffleMode savedShuffle = loadShuffleMode();
                Playlist loaded = Audio233682_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Preserve preferences.
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    // Hands the list to the service (keeping its position when possible), then
                    // rebinds the adapter and redraws the indicators.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is saved back at once, with the saved modes applied.
                    savePlaylist();

                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // The blink starts when the reloaded list is the one the service has paused.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached copy, so the playlist is built afresh; the manager later
                // answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode savedRepeat = loadRepeatMode();
                Playlist.ShuffleMode savedShuffle = loadShuffleMode();

                Playlist loaded = Audio233682_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Preserve preferences.
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // acts, by hiding the spinner.
                String statusString = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current position and state over to a newly loaded
     * playlist and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Does nothing without a connected service or a loaded list; a service with no playlist
        // simply receives the loaded one.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.resetSeed is called whenever the service already holds a playlist.
                Playlist.resetSeed();
                // When the service holds our own instance, the index step is skipped and only the
                // playback state is copied over.
                if (!current.isSameInstance(playlist)) {
                    // A service playing an unrelated list keeps it: the method returns before
                    // handing over, so loading never interrupts other playback.
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // Index resolution example: the service list is at index 3 and its item 3
                    // matches the service's current item, so loaded gets index 3; if not, loaded
                    // is searched by item, then by URL, and -1 leaves the loaded index unchanged.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(current.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Try and locate the track by URL.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loaded.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUrl(currentTrack.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's playback state so list rows show play or
                // pause correctly.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist carrying the folder and saved modes, then asks it
     * to build the tracks from the resource arrays and save the result to the JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233682.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio233682_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio233682/playlist_716162_245788_233682";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The manager reads this static playlist, so it has to be set before the EXPAND intent is
        // started.
        Audio233682_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233682_track_files);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233682_track_titles);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233682_track_descriptions);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233682_track_types);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
                "Audio233682_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it, or until
        // onStop.
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Stores our playlist in the manager's static slot first, then starts SAVE, because the
     * service writes whatever playlist that slot holds.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233682.PlaylistManager.action.SAVE",
                null, this, Audio233682_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
                "Audio233682_playlist.json");

        Audio233682_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON copy when it is younger than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to a rebuild.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233682.PlaylistManager.action.LOAD",
                null, this, Audio233682_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
                "Audio233682_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, so the
     * RecyclerView keeps one adapter.
     */
    void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233682));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the scroll position saved by savePlaybackPosition, defaulting to the
                // top.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsSync) {
                if (playlist != null && audioService != null) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With needsSync set, track 0 starts only when the service is stopped, or
                    // paused on a different list; the flag is cleared only when both playlist and
                    // service exist.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                        // Start playing 1st track if service is idle
                        // or paused on a different list.
                        playTrackAt(0);
                    }
                    needsSync = false;
                }
            }
        }
    }

    /**
     * Before the menu exists, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request, so a spinner requested before the menu existed is not
     * shown later.
     */
    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Plays the clicked track.
     *
     * @param position The position of the clicked track.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions (such as a row no longer in the adapter) are ignored.
        if (position >= 0) {
            playTrackAt(position);
            String event = buildEventName();
            String category = getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu for the track at the given position.
     *
     * @param menu     The context menu that is being built.
     * @param position The position of the track in the playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group id encodes the action and item id the track position, which onContextItemSelected
        // decodes; an invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setRingtoneForTrack.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a selected context menu item. The group id tells the action and
     * the item id the track index.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is left to the superclass; any other value is treated as a playlist
        // index.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Set as ringtone.
                    if (ringtoneEnabled) {
                        // Sound actions need two grants in order: first system settings write
                        // access (only asked on Android M and later), then external storage.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    // Set as notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    // Set as alarm.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                // The share text comes from describeItem, which always wraps it in
                                // the listening_to string, so the empty-text fallback is not
                                // reached for a found item.
                                String itemText = describeItem(shareItem);
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to, ColorResolver.resolve(this, themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Show track info.
                    if (playlist != null) {
                        AudioItem shoutcastItem = playlist.getItem(index);
                        if (shoutcastItem != null) {
                            // Both branches do the same thing; the fetch itself starts when
                            // onPrepareDialog sees pendingTrackItem.
                            if (shoutcastItem.type.isLiveStream()) {
                                pendingTrackItem = shoutcastItem;
                                showDialog(GET_TRACK_INFO_DIALOG);
                            } else {
                                pendingTrackItem = shoutcastItem;
                                showDialog(GET_TRACK_INFO_DIALOG);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Downloads only apply to downloadable non-stream tracks; a bound cache
                        // service is called directly, otherwise an intent starts it, and the last
                        // flag of download and the AUTOPLAY extra say whether to play when done.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url, false, true);
                            } else {
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", track.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String event = buildEventName();
                            String category = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    // Download.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url, false, false);
                            } else {
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", track.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                }
                case 14: {
                    // Play track.
                    playTrackAt(index);
                    String event = buildEventName();
                    String category = getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    // Replay track.
                    playTrackAt(index);
                    String event = buildEventName();
                    String category = getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause track.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                final Intent intent = new Intent(audioService.getPauseAction(), null,
                                        Audio233682.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop track.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                final Intent intent = new Intent(audioService.getStopAction(), null,
                                        Audio233682.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    // Clear progress.
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;
                        // For the current track of our playing list the service seeks to 0 and the
                        // cached progress is reset; for other rows only the cached progress is
                        // reset, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            playlistChanged = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                            playlistChanged = true;
                        }
                        // The list redraws only when something was reset, so rows drop their
                        // progress display.
                        if (playlistChanged) {
                            // Update UI.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete cached file.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Deletion goes through the bound cache service when available,
                            // otherwise through a DELETE intent carrying the track URL.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(track.url);
                            } else {
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the pending request first so the dialog callbacks and onRequestPermissionsResult can
     * find it; the request code equals type, which is how the result maps back to the sound kind.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it,
                // the permission is requested again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio233682.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted: the sound is set at once and the pending request is
            // cleared.
            switch (type) {
                case 1: {
                    setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Opens the system screen for write-settings access; its result returns to onActivityResult
     * with request code 50, which continues with the storage permission.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Each of the three codes sets the matching sound type for pendingPermissionTrack; an
        // empty result array (a cancelled request) does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Call when the activity result of ACTION_MANAGE_WRITE_SETTINGS is received.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the flow continues only if access was granted and a
        // request is still pending (it may have been cleared by a restart of the flow).
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M no runtime grant is needed, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons; it tells them apart by the button argument, and
        // the cancel listener covers back-press or outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, and not a ringtone on a device without telephony; only then is SetRingtoneService
     * started with the item, the playlist folder and the type.
     */
    private void setRingtoneForTrack(int menuItemIndex, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(menuItemIndex) ? playlist.getItem(menuItemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for the three RingtoneManager types used in error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Synchronizes the cache item states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and services from a
         * background thread.
         */
        Audio233682 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            // Without a bound cache service nothing is checked and false is returned, so the list
            // is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheFiles = CachePreferences.isCacheEnabled();
                boolean download = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem serviceItem = playlistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean current = item.isSameTrack(serviceItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.complete) {
                                    // A complete entry is marked incomplete when caching is off or
                                    // its file is no longer on disk.
                                    if (!cacheFiles || !activity.isCachedFileOnDisk(key)) {
                                        activity.audioCacheService.setComplete(key, false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not a live stream.
                                if (download && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        // Entries still marked playing or streaming are reset to
                                        // STOPPED unless they are the service's current track in
                                        // our list.
                                        if (!playlistSame || !current) {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                            }
                            // The current track is then marked STREAMING, PLAYING or PAUSED from
                            // the service state; each such write counts as a change.
                            if (playlistSame) {
                                if (current) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                            cacheChanged = true;
                                        } else {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                            cacheChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the completeness check runs.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.complete) {
                                    if (!cacheFiles || !activity.isCachedFileOnDisk(key)) {
                                        activity.audioCacheService.setComplete(key, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // Only a finished, uncancelled run that changed something redraws the list.
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder unwrapping as the audio connection; the cache service is then asked for
            // this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestFile("Audio233682_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service also drops any pending loader.
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. Paused states start the
     * timer, the other states stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True if the device has telephony, or if that can't be determined.
     */
    private boolean isPhoneDevice() {
        // A null TelephonyManager counts as a phone so the ringtone option is not hidden by
        // mistake.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * For expandable playlists a restart refreshes the list: an EXPANDED status rebuilds it, a
     * SAVED status reloads a cached copy at most 86400000 ms (24 hours) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio233682_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233682_activity_title);

        // Inflates the controls into the stub with no id of its own, so lookups find the controls
        // by their inner ids; a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ColorResolver.resolve(this);
        }

        boolean restoringTrackInfo;
        // Restores dialog and flow state; restoringTrackInfo is true when a fetch was running or
        // the info dialog was open.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STARTED_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
            pendingPermissionType = savedInstanceState.getInt(PENDING_PERMISSION_TYPE, -1);
            pendingPermissionTrack = savedInstanceState.getInt(PENDING_TRACK_INDEX, -1);
        } else {
            restoringTrackInfo = false;
        }

        // needsSync starts false, so opening the screen never starts playback by itself.
        needsSync = false;
        // When the manager is idle: expandable lists are loaded from the cache file, others are
        // built directly from the four resource arrays and bound to the adapter at once.
        if (!Audio233682_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the track list can be expanded is decided from the type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233682_track_types,
                    R.array.Audio233682_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the cache age limit while track info is being restored.
                loadPlaylistFromCache(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio233682/playlist_716162_245788_233682";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio233682_track_files, R.array.Audio233682_track_titles,
                        R.array.Audio233682_track_descriptions, R.array.Audio233682_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // Manager already busy: flags are recomputed only on a fresh start (a restore keeps
            // its saved flags), and the spinner shows while expanding; the playlist then arrives
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233682_track_types, R.array.Audio233682_track_files);
            }
            if (Audio233682_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady may reapply with a concrete
        // color.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        preferredStreamMode = PodcastPreferences.getPlayerType(this);

        // Make sure we are bound to playback service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.melvitec.birdsong.international.audio.action.START", null,
                    Audio233682.this, AudioService.class);
            intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and nulled in onStop after
        // unregisterReceiver, which keeps registration and unregistration paired.
        if (audioServiceReceiver == null) {
            // Handle broadcast messages from AudioService.
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, statusIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Handle broadcast messages from SetRingtoneService.
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, statusIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Handle broadcast messages from the playlist manager.
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.melvitec.birdsong.international.Audio233682.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, statusIntentFilter);
            }
        }

        // Brings the seek bar up to date with the service if it is already connected.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves list position on every pause so returning or rotating restores the scroll.
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving the screen unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Audio233682_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection finished or is still pending, then clears both flags so
        // onStart binds again.
        if (bindRequested || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped so the next start finds fresh ones and reloads the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Cancels a running track info task and drops the service reference.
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
        // Stops the blink so its runnable does not keep touching a destroyed view.
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True for a non-null address that differs from the last one recorded as bad, which decides
     * whether a stream status fetch is worth starting.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * window -1 means no window color is available, so the controls keep their background; bar is
     * passed on as the tint, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int window, int bar) {
        // System UI done here. Now theme other UI.
        if (window != -1) {
            toolbarColor = window;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bar);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233682_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check uses the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its fields and scroll position; OK or cancel clears showingTrackInfo so a
            // rotation does not reopen it.
            case TRACK_INFO_DIALOG: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case GET_TRACK_INFO_DIALOG: {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a fresh one; it only acts while a task exists.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info view only when showingTrackInfo is set; each section's heading, divider
        // and text are shown only for a non-empty value and hidden otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (viewLine != null) viewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (viewLine != null) viewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (viewLine != null) viewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (viewLine != null) viewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the text height is
                        // known and trackInfoScrollY can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (viewLine != null) viewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // The fetch starts when the progress dialog is prepared; pendingTrackItem chooses the
            // source and the listeners later call showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                final String url = item.url;
                if (item.type.isLiveStream()) {
                    // A stream whose address is not the recorded bad one is fetched in the
                    // background; otherwise the info is shown with empty metadata and no fetch.
                    if (hasNewHtml(url)) {
                        pendingTrackItem = item;

                        // Shows the info, and keeps a bad status page's address in lastBadHtml.
                        TrackInfoTask.FetchListener resultHandler = new Audio233682FetchListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(resultHandler);
                        trackInfoTask = task;
                        task.execute(new String[]{url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Shows the info with the file's tags (artist, album, year).
                    TrackInfoListener resultHandler = new Audio233682TrackInfoListener(this, item);
                    // Assets are opened from the playlist folder plus the item URL, using the
                    // built-in folder when no playlist exists; an empty folder uses the URL alone.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(resultHandler);
                        trackInfoTask = task;
                        try {
                            String source = item.url;
                            String playlistFolder = playlist != null ? playlist.folder : "Audio233682/playlist_716162_245788_233682";
                            String path = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + source : source;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The dialog is removed through a post, not directly inside
                            // onPrepareDialog while it is still being prepared; the info is shown
                            // without tags.
                            if (handler != null) {
                                handler.post(new Audio233682ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Non-asset files are read remotely from the item URL.
                        RemoteMetadataTask task = new RemoteMetadataTask(resultHandler);
                        trackInfoTask = task;
                        task.execute(new String[]{url});
                    }
                }
            } else {
                // No item: the dialog is removed and a toast tells the info can't be had.
                if (handler != null) {
                    handler.post(new Audio233682UnableToGetInfoTask(this));
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog, builds
     * the info strings and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String line = System.getProperty("line.separator");
                    // Prepare dialog.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getStreamTitle().length() > 0) {
                            // Example: item title Robin and stream title Dawn chorus give Robin,
                            // two line separators, then Dawn chorus.
                            trackInfoTitle = item.title + line + line + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online flag counts as online.
                        trackInfoShoutcast = (metadata.online != 0) ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // The status block has one line each for online state, current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        trackInfoShoutcast += line;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + line;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + line;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + line;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    // Artist, album and year are cleared here; the description comes from the item
                    // and the scroll resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes.
     *
     * @param menu The Menu object.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Maps the saved repeat mode to its submenu entry, with OFF as the default.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = loadRepeatMode();
                switch (repeat) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu and sets up the share and refresh items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item always shows in the action bar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater on to the base class overload with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles a selected options menu item.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed,
     * true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        // Process menu items according to id and take action.
        int id = item.getItemId();
        switch (id) {
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio233682.this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            // Shuffle items apply the mode without a toast and leave consumed false, so the base
            // class also sees the selection.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }
            // Repeat items act, and count as consumed, only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            // Saves the scroll position, then rebuilds the playlist through the manager with the
            // spinner shown.
            case R.id.refresh: {
                // Download playlist and reload.
                savePlaybackPosition();
                expandPlaylist();
                String event = buildEventName();
                String category = getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.share: {
                String statusText = "";
                // Share text prefers the service's current title (unless it is no_track) plus the
                // item's shareable URL; without a service track it describes our playlist's
                // current item.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getCurrentTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUrl()) {
                            if (statusText.length() > 0) {
                                statusText += " ";
                            }
                            statusText += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    statusText = describeItem(currentItem);
                }
                // With nothing found, the text is built from the themeId value instead.
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, ColorResolver.resolve(this, themeId));
                }
                // Share name of current item.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);

                startActivity(shareIntent);
                consumed = true;
                break;
            }
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Builds listening_to text for one item. Example: title Robin, artist A and album Garden give
     * Robin (A, Garden), followed by the URL if it is shareable; with no title, the URL or an
     * empty string is used.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the file at the cache
     * service's path for it exists.
     */
    private boolean isCachedFileOnDisk(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }
}
