/*
 * Drives a playlist screen for audio tracks: it lists the tracks in a RecyclerView, binds to
 * AudioService for playback, and mirrors the service's state, position and now-playing text
 * through broadcasts it receives while started. The playlist either comes straight from resource
 * arrays or, when it is expandable, is loaded, expanded and saved by Audio233685_PlaylistManager,
 * which answers with broadcasts and hands the result over through its static current playlist.
 * Shuffle and repeat modes live in shared preferences and are pushed into both the local playlist
 * and the service's playlist whenever they change. A per-track context menu leads to track-info
 * dialogs filled by background metadata tasks, to cache actions on AudioCacheService, and to
 * setting a track as a system sound after a chain of write-settings and storage permission steps.
 * Binding, receivers and cached views are set up in onStart and torn down in onStop, so most
 * handlers null-check the service and the views they touch.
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
 * Implements View.OnClickListener for the playback control buttons and both PlaylistAdapter
 * callback interfaces, so row taps and row context menus both come back here carrying the track's
 * index in the playlist.
 */
public class Audio233685 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener  {
    /**
     * -1 marks it as not yet resolved: onCreate calls ColorResolver.resolve only while it still
     * holds -1, and the share fallbacks pass the stored value back to ColorResolver.
     */
    int accentColor = -1;      // Stores a ColorInt which is used for elements that match the current theme color
    private int toolbarColor;   // Stores a ColorInt matching the app's toolbar color
    int trackInfoScrollY; // Used to keep track of where the TrackInfo Dialog's scrollview is scrolled
    /**
     * Compared against a stream URL by isNewHtml before a live-stream metadata fetch; it is saved
     * and restored under the key "LastBad7Html", so the value outlives activity recreation. Being
     * volatile, a write made on another thread is seen by the next read here.
     */
    volatile String lastBadHtml; // Stream whose metadata lookup last failed
    /**
     * Non-null from the moment a track-info request starts until showTrackInfo or a cancel clears
     * it; it is parcelled into the saved state, and onCreate treats its presence as a reason to
     * bring the track info back.
     */
    AudioItem gettingTrackInfoItem;   // Used to keep track of which item is getting track info so the TrackInfo Dialog can be displayed correctly
    /**
     * Set true just before dialog 2 is shown and cleared by its OK button or by cancelling it;
     * onCreate uses the restored value to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo; // Used to keep track of whether the TrackInfo dialog is visible

    private static boolean initialized = true;

    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent
     * activity can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Each of the three receivers is created and registered in onStart only while its field is
     * null, and unregistered and set back to null in onStop, so one start/stop pair leaves none of
     * them registered.
     */
    private PlaylistManagerReceiver playlistReceiver; // The BroadcastReceiver used for the playlist loading, saving and expanding broadcasts
    private AudioServiceReceiver serviceReceiver; // The BroadcastReceiver used for receiving broadcasts from the AudioService
    private SetRingtoneReceiver ringtoneReceiver; // The BroadcastReceiver used for receiving broadcasts from the SetRingtoneService

    /**
     * Cancelled and dropped in onStop; its onPostExecute skips the list redraw once it has been
     * cancelled, so a late result cannot touch the list.
     */
    private CacheSyncTask cacheSyncTask;        // Used to show/delete cached files to match which item is currently playing

    String trackInfoTitle;              // Used for the title of the TrackInfo Dialog
    String trackInfoAlbum;              // Used to hold album information for the TrackInfo Dialog
    String trackInfoArtist;             // Used to hold artist information for the TrackInfo Dialog
    String trackInfoYear;               // Used to hold year information for the TrackInfo Dialog
    String trackInfoShoutcast;          // Used to hold Shoutcast compliant MP3 stream information for use in the TrackInfo Dialog
    String trackInfoDescription;        // Used for track description information in the TrackInfo Dialog
    /**
     * The fetch in flight for the track-info dialog; it is cancelled with interruption when the
     * progress dialog is cancelled or the activity is destroyed, and set to null by showTrackInfo
     * once a result is ready.
     */
    TrackInfoTask trackInfoTask;        // Used for getting track information
    /**
     * Only cacheServiceConnection assigns it. The cache context-menu actions call it directly when
     * it is set and otherwise fall back to sending an intent to AudioCacheService; the
     * remove-from-queue action does nothing without it.
     */
    private AudioCacheService cacheService; // Background service that keeps track of which files are queued for caching
    /**
     * Set in onServiceConnected and set to null in onDestroy; it is not cleared on disconnect, so
     * code relies on the null checks and on isPlayingThisPlaylist rather than on serviceBound.
     */
    private AudioService audioService;            // Background service that handles audio playback

    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * May be replaced by the service's own instance when both describe the same playlist, so the
     * activity and the service then share one object and one current index.
     */
    private Playlist playlist;          // Holds data about the current playlist

    private SeekBar seekBar;    // Used to show/change progress
    /**
     * Mirrors whatever setTrackTitle last wrote, even when the title view is missing, and is saved
     * across recreation; the Stopped handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText; // Stores currently playing track

    /**
     * The time, title and button views are looked up lazily on first use; onStop drops
     * trackTitleView and seekBar so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Overwritten from PodcastPreferences in every onStart, so the default only holds before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when showRefreshItem runs before the refresh menu item exists; onCreateOptionsMenu then
     * expands the item once it has been inflated. It is saved in the instance state so the request
     * survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first track is played as soon as both a playlist and the service are
     * available, from either onServiceConnected or refreshAdapter, and the flag is then cleared so
     * it plays only once.
     */
    private boolean refreshPending;
    /**
     * Gates the playlist save in onStop and the status-driven reload in onRestart; it is restored
     * from the saved state or recomputed from the track resources in onCreate.
     */
    private boolean playlistExpandable;
    private boolean cacheServiceBound;   // Used to keep track of service binding
    private boolean serviceBound = false;    // Used to keep track of service binding
    /**
     * Cleared together with serviceBound in onStop after unbinding, so the next onStart binds
     * again.
     */
    private boolean bindRequested = false; // Used to keep track of whether we've already requested binding, since calls to bindService are asynchronous
    private boolean blinkVisible = false; // Whether the next blink step shows the current time

    protected RecyclerView recyclerView;    // Main view that displays audio list
    protected LinearLayoutManager layoutManager;    // Manages layout of recyclerView

    /**
     * One Toast object is reused for the shuffle and repeat messages, so a second change updates
     * the text of the same toast rather than building a new one.
     */
    private Toast toast = null;

    /**
     * Null whenever the refresh item has been removed from the menu or the menu has not been built
     * yet; showRefreshItem and hideRefreshItem check it before expanding or collapsing.
     */
    private MenuItem refreshMenuItem;

    private int activeColor = 0xdfffffff;
    /**
     * Both start at the same value and are replaced by applyThemeColors; the indicators use
     * activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Read from the default display in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Set back to null when the cache service disconnects.
     */
    private CacheLoadTask playerConnection;

    // Variables for response to Android 6.0 write permission changes
    // See also matching entry in onRequestPermissionsResult()

    private int pendingRequestType = -1;
    /**
     * -1 in either field means no request is pending. Both are filled before a permission dialog
     * or system screen is shown, read back when the answer arrives, and kept in the saved state so
     * the answer can still be matched to its action after recreation.
     */
    private int pendingTrackIndex = -1;

    // Variables for allowable context menu actions
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Chooses between pinning the share item to the toolbar and removing it entirely in
     * onCreateOptionsMenu.
     */
    private boolean showShareAction = true;

    private static final String PLAYLIST_FILE_NAME = "Audio233685_playlist.json";
    private static final String CACHE_FILE_NAME = "Audio233685_cache.dat";
    private static final String PLAYLIST_ID = "716162_245788_233685";
    /**
     * Used as the playlist's folder, both when building the playlist and as the fallback folder
     * for asset lookups in the track-info code. The ID is appended verbatim after "playlist_".
     */
    private static final String PLAYLIST_NAME = "Audio233685/playlist_" + PLAYLIST_ID;

    /**
     * Created with the looper of the thread that builds the activity, so runnables posted from
     * task callbacks run there and may safely touch dialogs and views from that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Connection for AudioService: on connect it syncs playlists between the activity and the
     * service and restores the seek bar, the pause blink and the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder, and the service instance is taken from
            // its reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs once the field is set, so the seek bar can be enabled and polled if the service
            // is already playing this playlist.
            updateSeekBar();
            // A service that is already paused at connect time starts the time blinking straight
            // away, matching what the Paused broadcast handling does.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Start blinking timer if we're currently paused
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if(playlist != null) {
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service adopts the local playlist from its first position with
                    // auto-play turned off, so binding alone does not start sound.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        // No playlist, so set the Audio Service's playlist to
                        // the local playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Check for new playlist
                        if(playlist.isSamePlaylist(servicePlaylist)) {
                            // When the service already holds the same playlist, the local field
                            // and the adapter switch to the service's instance, so the list shows
                            // the index the service moves; a different playlist in the service is
                            // left alone.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A pending refresh starts the first track only now, when a service exists to
                    // receive the play intent.
                    if(refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // The indicators are drawn from the stored preferences, not from either playlist
            // object.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once bound it asks the service for the cache file named by
     * CACHE_FILE_NAME.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the AudioCacheService instance
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestFile(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playerConnection = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current time and flips blinkVisible for the next tick;
            // starting from false, the first tick hides the time and the second shows it. Callers
            // that stop the timer set the view back to VISIBLE themselves, since stopping can
            // leave it hidden.
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item: the title, optional details in parentheses, and the URL
     * when it is shareable, all wrapped in the listening_to string. Worked example: title "T", no
     * album, artist "A", year "Y" gives "T (A, Y)"; with a shareable URL "u" it becomes "T (A, Y)
     * u".
     */
    private String getListeningToText(AudioItem item) {
        String listeningTo;
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                listeningTo = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = false;
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if(year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The parentheses appear only when at least one detail exists, and the present
                // details are joined with ", " in the fixed order album, artist, year; album "B"
                // alone gives "T (B)".
                if(hasAlbum || hasArtist || hasYear) {
                    listeningTo += " (";
                    if(hasAlbum) {
                        listeningTo += album;
                        if(hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if(hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if(hasArtist) {
                        listeningTo += artist;
                        if(hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if(hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                if(item.hasShareableUrl()) {
                    if(listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.url;
                }
            } else {
                // An item without a title is named by its URL instead, or by an empty string when
                // that is missing too; the URL is not appended a second time on this branch.
                String fileName = item.url;
                if(fileName != null && fileName.length() > 0) {
                    listeningTo = item.url;
                } else {
                    listeningTo = "";
                }
            }
        } else {
            // A null item contributes an empty string, so the result is the listening_to text with
            // nothing filled in.
            listeningTo = "";
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * True for any non-null URL other than the last one whose lookup failed; a null URL gives
     * false, so no fetch starts for it.
     */
    private boolean isNewHtml(String html) {
        return html != null &&  !html.equals(lastBadHtml);
    }

    /**
     * Static so the background CacheSyncTask can call it with its activity; true only when the
     * cache service is bound, the name is non-empty, and the path the service maps the name to
     * exists on disk.
     */
    private static boolean fileExists(Audio233685 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Receives AudioService broadcasts; every action is ignored unless the service is currently
     * playing this activity's playlist, so playback of another playlist leaves this screen
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles Intent objects received from the AudioService
         * @param context Context
         * @param intent The received Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()) {
                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
                    intent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE name is ignored.
                    if (stateStr == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaybackState constant, which the catch turns into an ignored broadcast.
                        state = AudioService.PlaybackState.valueOf(stateStr);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        // A new track is being prepared: show its title, switch to the pause
                        // button, stop blinking, and reset position and time to zero before any
                        // position broadcast arrives.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar rereads the duration and starts the one-second progress
                        // polling for the track that just began.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Start blinking timer when we're paused
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                            if(seekBar == null) {
                                seekBar = (SeekBar) Audio233685.this.findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked after a stop unless it already shows the
                            // no_track text, which is kept.
                            if(statusText != null) {
                                if(!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every handled state change redraws the list so its rows re-bind against the
                    // new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and the time only while the seek bar is
                    // cached; the extra defaults to 0 when missing.
                    if(seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. While the service is stopped, non-empty text is
                    // replaced by an empty title unless the title currently shows no_track,
                    // matching the Stopped handling above.
                    String text = intent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
                    if(text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if(statusText != null) {
                                if(!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if(!"com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melvitec.birdsong.international.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch, and its message replaces the
                    // title when present; TRACK_CHANGED falls through with no effect.
                    String error = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                    if(error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Handles Intent objects received from the SetRingtoneService
         * @param context Context
         * @param intent The received Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the local
     * one, take the stored shuffle and repeat modes, and are passed on to the service; a missing
     * playlist triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles Intent objects received from the Audio233685_PlaylistManager
         * @param context Context
         * @param intent The received Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service's playlist with
                // the old local one: the service is updated when it holds no playlist or the same
                // one, and left alone when it has none bound or holds another.
                boolean updateService = true;
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio233685_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This may already hand the playlist to the service; the updateService branch
                    // below can then set it again and reset the start index.
                    updatePlaylistAndAudioService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded playlist is written back straight away. This makes it the saved
                    // copy that onStop (via isSaving) and onRestart (via the SAVED status) rely on.
                    savePlaylist();

                    // Update the AudioService to use the updated playlist
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshed after the service's playlist is settled so isPlayingThisPlaylist
                    // sees the new instance.
                    updateSeekBar();
                    if(audioService != null && isPlayingThisPlaylist()) {
                        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Start blinking timer if we're currently paused
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist to load so expand playlist
                expandPlaylist();
            } else if ("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, without a save here because the expand
                // request asked the manager to save afterwards; the refresh spinner is stopped at
                // the end.
                boolean updateService = true;
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio233685_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistAndAudioService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Update the AudioService to use the updated playlist
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no current playlist to offer.
                hideRefreshItem();
            } else if ("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, stopping the refresh spinner that expandPlaylist
                // started; every other status is ignored.
                String statusStr = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles Intent objects received from the AudioCacheService
         * @param context Context
         * @param intent The received Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Negative indexes are ignored; otherwise the tapped row is played straight away.
     */
    @Override
    public void onTrackClick(int index) {
        if(index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group ID encodes the action and the item ID encodes the
     * track index, which is how onContextItemSelected reads both back: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. An invalid index adds nothing at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null &&  playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item the menu gets a generic header and no track-info entry, while
                // the sound and share entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone radio as reported by
            // hasCellularPhone.
            if (allowRingtone && hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233685_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String  type = "Audio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = helper.isReachable(this, "material");
        return reachable;
    }

    /**
     * True only when the service exists, a local playlist exists and the service's playlist
     * describes the same playlist; seek, button and broadcast updates are all gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if(audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(playlist.isSamePlaylist(servicePlaylist)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Before Marshmallow the check always passes, so only newer devices reach the system settings
     * screen.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // On Marshmallow or later, writing settings needs a separate permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending action, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * the negative button and cancel both clear the pending action.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out here and has to match the application's
                        // package for the settings screen to show this app.
                        permissionIntent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Performs a sound action once storage permission is held. Granted: it runs at once and clears
     * the pending state. Not granted and a rationale is due: a dialog's OK requests the
     * permission. Otherwise it requests directly. The request code is the action type 1 to 3, so
     * onRequestPermissionsResult can map the answer back.
     */
    private void ensureStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // WRITE_EXTERNAL_STORAGE permission has not been granted.
                                ActivityCompat.requestPermissions(Audio233685.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // WRITE_EXTERNAL_STORAGE permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Types map as 1 ringtone, 2 notification, 3 alarm; any other value does nothing but
            // still clears the pending state.
            switch (requestType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. The permission is checked
     * again rather than read from resultCode; if granted and an action is still pending, the flow
     * continues to the storage step, otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if (canWriteSettings()) {
                if(pendingRequestType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super still runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view ID; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            int id = v.getId();

            // Play hands the local playlist to the service, replacing any other playlist it held,
            // and asks it to play the local current index; with no local playlist index 0 is sent.
            if (id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send the service's own action intents; the resulting state
                // changes come back through AudioServiceReceiver.
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous is the service's rewind action;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                // Next mirrors previous, advancing only the local index with a MANUAL reason when
                // the service is on another playlist.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, so it flips whatever
                // preferences hold; any mode other than SEQUENTIAL turns shuffle off.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String status = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, status);
                } else {
                    String status = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, status);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }  // end method onClick()

    /**
     * The menu item's ID is the track index set by onCreateTrackContextMenu, and its group ID
     * picks the action; an ID of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Each sound action needs write-settings permission first and storage permission
                // second; a disabled action is still reported as handled.
                case 1: // Set as ringtone
                    if(allowRingtone) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2: // Set as notification sound
                    if(allowNotificationSound) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3: // Set as alarm sound
                    if(allowAlarmSound) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                // Share sends the item's listening text as plain text through ACTION_SEND; a
                // missing playlist or item shows a toast instead and no intent is started.
                case 4:
                    if(allowShare) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item_ = playlist.getItem(trackIndex);
                            if (item_ != null) {
                                String listeningTo;
                                listeningTo = getListeningToText(item_);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                // The item reaches onPrepareDialog only through gettingTrackInfoItem, so the field
                // has to be set before showDialog(3).
                case 6:     // Get Track Information
                    if(playlist != null) {
                        AudioItem item_ = playlist.getItem(trackIndex);
                        if(item_ != null) {
                            item_.type.isLiveStream();
                            gettingTrackInfoItem = item_;
                            // onPrepareDialog() starts getting the track info
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Cache and play applies only to downloadable, non-live items. The bound service
                // is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                // AudioCacheService.
                case 11:  // Cache and play
                    if(playlist != null) {
                        AudioItem item_ = playlist.getItem(trackIndex);
                        if(item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.download(item_.url, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item_.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                // Same as cache and play, but with auto-play off in both the direct call and the
                // intent.
                case 12:  // Cache
                    if(playlist != null) {
                        AudioItem item_ = playlist.getItem(trackIndex);
                        if(item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.download(item_.url, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item_.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                        }
                    }
                    handled = true;
                    break;
                // Removing from the queue needs a bound cache service; unlike the other cache
                // actions there is no intent fallback.
                case 13:  // Remove from cache queue
                    if(playlist != null && cacheService != null) {
                        AudioItem item_ = playlist.getItem(trackIndex);
                        if(item_ != null) {
                            cacheService.cancelDownload(item_.url);
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause reaches the service only when the chosen track is the current track of the
                // playlist the service is playing.
                case 16:
                    if(audioService != null && playlist != null) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if(playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Stop uses the same guard as pause.
                case 17:
                    if(audioService != null && playlist != null) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if(playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // If the chosen track is the one the service is on, playback seeks to 0 and its
                // cached progress is zeroed; otherwise only the cached progress is zeroed, which
                // needs a bound cache service. The list is redrawn only when something changed.
                case 18:    // Reset
                    if(audioService != null && playlist != null) {
                        boolean modified = false;
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            }
                            modified = true;
                        } else if(cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            modified = true;
                        }
                        if(modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file through the bound service or, when unbound, through a
                // DELETE intent to AudioCacheService.
                case 19:  // Delete from cache (and file system)
                    if(playlist != null) {
                        AudioItem item_ = playlist.getItem(trackIndex);
                        if (item_ != null) {
                            if(cacheService != null) {
                                cacheService.deleteFile(item_.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.melvitec.birdsong.international.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item_.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up views, restores saved fields, then either asks the playlist manager for the playlist
     * or builds it directly, and finally applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233685_activity_title);

        // The stub inflates the control bar; NO_ID lets the inflated layout keep its own ID, and a
        // failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if(layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six control buttons share onClick as their listener.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevImageButton = (ImageButton) findViewById(R.id.prev);
        if(prevImageButton != null) {
            prevImageButton.setOnClickListener(this);
        }
        ImageButton nextImageButton = (ImageButton) findViewById(R.id.next);
        if(nextImageButton != null) {
            nextImageButton.setOnClickListener(this);
        }
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleImageButton != null) {
            shuffleImageButton.setOnClickListener(this);
        }
        ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatImageButton != null) {
            repeatImageButton.setOnClickListener(this);
        }

        // Create the RecyclerView object
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; a null result here would throw on this call.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the accent color
        if(accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }

        // Becomes true when the dialog was showing or a fetch was under way at save time.
        boolean reloadTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            reloadTrackInfo = showingTrackInfo;
            if(gettingTrackInfoItem != null) {
                reloadTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is written back to the view at once, before any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring these keeps the refresh item and the onRestart reload behaving as they did
            // before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Defaults of -1 mean no pending permission action.
            pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // Cleared on each creation, so no play is triggered by a refresh requested before
        // recreation.
        refreshPending = false;
        // When the manager is not already loading, the source of the playlist is decided here;
        // when it is, its broadcast will deliver the playlist to this activity.
        if(!Audio233685_PlaylistManager.isLoading(this)) {
            // The playlist hasn't been loaded yet
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233685_track_types, R.array.Audio233685_track_files);
            if(playlistExpandable) {
                // The new playlist will be loaded when the PlaylistManagerReceiver receives the appropriate broadcast
                needRefreshAction = true;

                // Max age of 24 hours, unless track info is being restored
                loadPlaylistFromFile(!showingTrackInfo && !reloadTrackInfo ? 86400000L : 0L);
            } else {
                // Create a new playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored modes and this class as owner, and shown at once.
                builder.folder = PLAYLIST_NAME;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio233685_track_files,
                        R.array.Audio233685_track_titles, R.array.Audio233685_track_descriptions,
                        R.array.Audio233685_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // The playlist has been loaded already so make sure to get in sync with Audio233685_PlaylistManager
            if(savedInstanceState == null) {
                // The flag to show the refresh item needs to be updated depending on PlaylistManager's version
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233685_track_types, R.array.Audio233685_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio233685_PlaylistManager.isExpanding(this)) {
                // Since the PlaylistManager is running, show the refresh item.
                showRefreshItem();
            }
        }

        // Volume keys affect music volume with this setting
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into the layout reserved for it.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept at -1 when no display is returned.
            displayRotation = display.getRotation();
        }
        // -1 means no toolbar swatch colour yet, so theme text colours are used until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 is the spinner while it is fetched.
     * Dialog 2 is reused by later showDialog calls and filled in onPrepareDialog; dialog 3 is
     * removed after each use so a new one is built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag so the dialog is not
                                        // brought back after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            case 3:     // Progress dialog shown while getting track info
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and forgets the item; with no task
                // running only the dialog closes.
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is either pinned as an always-shown action with its icon or removed. The refresh item
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction) {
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
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the track-info fetch and the blink timer and drops the service reference; unbinding
     * itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Make sure the track info task is stopped
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        switch (itemId) {
            // The go-to-current-track item only shows a toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            // Share prefers the service's current title, skipping the no_track text, plus the
            // item's URL when shareable; without a service track it describes the local current
            // item. Either way the result goes out as plain text through ACTION_SEND.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null  && audioService.hasTrack()) {
                    String statusTitle = audioService.getCurrentTitle();
                    if (statusTitle != null && statusTitle.length() > 0
                            && !statusTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, statusTitle);
                    }
                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null &&  item_.hasShareableUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item_.url;
                    }
                } else {
                    if(playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        // An index of -1 means no current item, and the fallback text below is
                        // used.
                        if(trackIndex != -1) {
                            AudioItem item_ = playlist.getCurrentItem();
                            listeningTo = getListeningToText(item_);
                        }
                    }
                }
                // Default text if neither of the above work for some reason
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            // Refresh saves the list position first so refreshAdapter can scroll back once the
            // expanded playlist arrives, then asks the manager to expand.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Shuffle choices are applied but reported unhandled, so super also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat choices count as handled only with a local playlist; without one nothing
            // changes and super gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. For dialog 2
     * each of artist, album, year, stream info and description has a heading, a rule and a value
     * that are shown together when the value is non-empty and hidden together otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            // Put any code necessary to show or update the TrackInfo Dialog
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;
                TextView valueView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty title is replaced by the track_has_no_title text rather than
                        // hidden.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out and
                        // the restored offset has content to reach.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            final Runnable r = new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(r);
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // The item comes from the field set before showDialog(3); each branch starts one task
            // and stores it in trackInfoTask so a cancel can stop it.
            final AudioItem item_ = gettingTrackInfoItem;
            if(item_ != null) {
                // Live streams get a metadata fetch only when their URL is not the last failed
                // one; otherwise the dialog shows at once with empty metadata.
                if(item_.type.isLiveStream()) {
                    if(isNewHtml(item_.url)) {
                        gettingTrackInfoItem = item_;
                        // Shows the info; a failed page's stream is remembered in lastBadHtml so
                        // it isn't queried again (saved in the instance state, this survives
                        // recreation).
                        TrackInfoTask.FetchListener listener = new Audio233685FetchListener(this, item_);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item_.url});
                    } else {
                        showTrackInfo(item_, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item_;
                    // Shows the info with the file's tags (artist, album, year).
                    TrackInfoListener listener = new Audio233685TrackInfoListener(this, item_);
                    // Asset items are read from the bundled assets at folder/file; every other
                    // item goes through RemoteMetadataTask with its URL.
                    if(item_.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item_.url;
                            String folderName = playlist != null ? playlist.folder : PLAYLIST_NAME;
                            // With folder "F" and URL "a.mp3" the path is "F/a.mp3"; a null or
                            // empty folder leaves just "a.mp3".
                            String path = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + fileName : fileName;

                            // Get the track information from the asset
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and, on the next handler pass
                            // after onPrepareDialog has returned, the spinner is swapped for the
                            // dialog with empty metadata.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item_, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item_.url});
                    }
                }
            } else if(handler != null) {
                // With no item to fetch, the progress dialog is dismissed on the next message loop
                // pass for the same reason, and a toast tells the info can't be had.
                handler.post(new Audio233685UnableToGetInfoTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens; a stored repeat mode outside the known cases checks repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem selectedModeItem = subMenu.findItem(id);
                if(selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch(repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedModeItem = subMenu.findItem(id);
                if(selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the action types passed by ensureStoragePermission; an empty result
     * array means the request was cancelled. Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user has accepted the permissions so call setTrackAsSound()
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user has accepted the permission so call setTrackAsSound()
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user has accepted the permission so call setTrackAsSound()
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Regardless of the task's outcome we reset the pending permission variables
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Only an expandable playlist is refreshed here: an EXPANDED status reruns the expansion, a
     * SAVED status reloads the file with the same 24-hour limit, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio233685_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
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

    /**
     * Marks a configuration-change recreation in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves the dialog and fetch state, the menu flags, the pending permission action and the
     * title. The dialog's scroll offset is captured only while it is showing, so otherwise the
     * restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is under way; onCreate reads its presence as a reason to
        // restore track info.
        if(gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if(v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PendingPermissionType", pendingRequestType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        outState.putString("StatusText", statusText);
    }


    /**
     * Reads the player type, binds to AudioService once, and registers the three receivers, then
     * syncs the seek bar in case the service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service if necessary
        if(!serviceBound && !bindRequested) {
            // Set before bindService because binding completes asynchronously; a second onStart
            // before onServiceConnected would otherwise bind again.
            bindRequested = true;
            Intent intent = new Intent("com.melvitec.birdsong.international.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the AudioService receiver if necessary
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if(serviceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, serviceReceiver, intentFilter);
            }
        }

        // Set up the SetRingtoneService receiver if necessary
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, intentFilter);
            }
        }

        // Set up the Audio233685_PlaylistManager receiver if necessary
        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233685.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio233685_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Make sure the CacheSyncTask is stopped
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service if necessary
        if (serviceBound || bindRequested) {
            // Unbinds also when only a bind was requested, since the connection was handed to
            // bindService either way.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Clean up receivers
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached views
        trackTitleView = null;
        seekBar = null;

        // Reset the refresh action item
        hideRefreshItem();
    }


    /**
     * -1 means the swatch gave no title colour, and the control bar's background is then left
     * unchanged; the body colour is passed on regardless.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {

        // Save the toolbarColor
        if(titleTextColor != -1) {
            // The title text colour doubles as the control bar's background.
            toolbarColor = titleTextColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }


    @Override
    protected void onUserLeaveHint() {

    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Colours the control bar: play, pause, previous, next and the time and title text take
     * activeColor; shuffle and repeat start with inactiveColor until their indicators are updated.
     * With -1 and no toolbar theme attribute, activeColor keeps its previous value.
     */
    private void applyThemeColors(int bodyTextColor) {
        // Use the given color, or fall back to the toolbar theme's text color
        if(bodyTextColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = bodyTextColor;
        }
        // inactiveColor falls back to activeColor when no toolbar theme is found.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if(iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if(iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if(iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(activeColor);
        }
    }


    /**
     * A missing TelephonyManager is treated as having a phone radio; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasCellularPhone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasCellular = false;
        if (tm == null) {
            hasCellular = true;
        } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = true;
        }
        return hasCellular;
    }


    /**
     * Looks the view up on first use and skips the update when the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    /**
     * statusText is stored before the view check so the saved state keeps the title even without a
     * view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Checks in order: external storage mounted, a playlist, a valid index, then rejects live
     * streams and, for ringtones, devices without a phone radio; otherwise hands the item, folder
     * and type to SetRingtoneService. Each failure shows a toast naming the reason.
     */
    private void setTrackAsSound( int trackIndex, int type) {
        // Set the track as the selected type of sound
        final String state = Environment.getExternalStorageState();
        String typeStr;
        // Compared as a literal; it is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        typeStr = getSoundTypeName(type);
                        String s = getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone()  &&  type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are refused on devices without a phone radio, while
                        // notification and alarm sounds are not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent rsIntent = new Intent(Audio233685.this, SetRingtoneService.class);
                        rsIntent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", item);
                        rsIntent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        rsIntent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(rsIntent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            typeStr = getSoundTypeName(type);
            String s = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other throws, so callers
     * must pass one of them.
     */
    private String getSoundTypeName(int type) {
        String typeStr = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeStr;
    }


    /**
     * Gives "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Asks the manager to load the playlist file, passing the file name and the max age in
     * milliseconds; the answer arrives as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAgeTime) {
        // The playlist manager broadcasts an intent to let us know when it's done
        Intent intent = new Intent(
                "com.melvitec.birdsong.international.Audio233685.PlaylistManager.action.LOAD", null, this,
                Audio233685_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeTime);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setter, so it must be set before the SAVE
     * intent is sent; the intent itself only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.melvitec.birdsong.international.Audio233685.PlaylistManager.action.SAVE", null, this,
                Audio233685_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio233685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * The first call creates the adapter, passing this activity three times along with the
     * playlist and row layout; later calls only swap the playlist. It then scrolls back to the
     * stored list position, and a pending refresh plays the first track when the service is
     * stopped or paused on another playlist.
     */
    void refreshAdapter() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233685));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(settings != null) {
                // Reads the position savePlaybackState stored, 0 when none was saved.
                int listIndex = settings.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if(refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Moves the local current index, then plays only if the adapter has an item at that index and
     * the service is set. The service adopts the local playlist and gets a play intent with the
     * index; if it is not bound, the same intent is used to bind again, otherwise the seek bar is
     * synced at once.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter newAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(newAdapter != null) {
            // The item comes from the adapter; a null item means nothing is sent to the service.
            item = (AudioItem) newAdapter.getItem(trackIndex);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the cached title view makes the next updateSeekBar write the service's
            // current title.
            trackTitleView = null;
            if(!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise it remembers to do so
     * when the menu is built.
     */
    private void showRefreshItem() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when there is no item to collapse.
     */
    void hideRefreshItem() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the manager a playlist built from only the folder, modes and owner, plus the IDs of
     * the four resource arrays, and asks for a save after expanding; PLAYLIST_EXPANDED or ERROR
     * follows, and the refresh item is shown until then.
     */
    private void expandPlaylist() {
        // Ask Audio233685_PlaylistManager to expand the playlist described by the builder
        Intent intent = new Intent(
                "com.melvitec.birdsong.international.Audio233685.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio233685_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio233685_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233685_track_files);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233685_track_titles);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233685_track_descriptions);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233685_track_types);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Reads PLAYLIST_MODE from the shared "AudioActivity" preferences file with SEQUENTIAL as
     * default. valueOf returns a constant or throws for an unknown stored name, so the fallback
     * chain below runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.melvitec.birdsong.international.AudioActivity",
                Context.MODE_PRIVATE);
        if(settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern as the shuffle mode, for REPEAT_MODE with OFF as default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.melvitec.birdsong.international.AudioActivity",
                Context.MODE_PRIVATE);
        if(settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
     * shuffle is chosen but skipping the service's copy when it is the same instance, so one
     * object is never shuffled twice. The mode is then committed synchronously and an optional
     * toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newPlaylistMode, String toastMessage) {
        // Notify the playlist and audio service of the playlist mode change
        if(playlist != null) {
            playlist.shuffleMode = newPlaylistMode;
            if(newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = newPlaylistMode;
            if(newPlaylistMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newPlaylistMode);

        // Get the SharedPreferences object
        SharedPreferences settings = getSharedPreferences(
                "com.melvitec.birdsong.international.AudioActivity",
                Context.MODE_PRIVATE);
        if(settings != null) {
            // Get a SharedPreferences editor
            SharedPreferences.Editor editor = settings.edit();

            if(editor != null) {
                // Save the mode
                editor.putString("PLAYLIST_MODE", newPlaylistMode.name());

                //  Commit the edits!
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            // Let the user know
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Repeat needs no reshuffle: the service gets the mode through setRepeatMode, the local
     * playlist through its field, and the preference is committed.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        // Notify the playlist and audio service of the repeat mode change
        if(audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        // Get the SharedPreferences object
        SharedPreferences settings = getSharedPreferences(
                "com.melvitec.birdsong.international.AudioActivity",
                Context.MODE_PRIVATE);
        if(settings != null) {
            // Get a SharedPreferences editor
            SharedPreferences.Editor editor = settings.edit();

            if(editor != null) {
                // Save the mode
                editor.putString("REPEAT_MODE", newRepeatMode.name());

                //  Commit the edits!
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            // Let the user know
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the handler's thread swaps the spinner for dialog 2
     * filled from the item and metadata. Null metadata or the shared empty instance gives just the
     * title; otherwise the stream title is appended and the status, listener, peak, maximum and
     * bitrate lines fill the stream-info section.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem workItem = item;
            final TrackMetadata innerMetadata = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (innerMetadata == null || innerMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = workItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (innerMetadata.getStreamTitle().length() > 0) {
                            // With item title "T" and stream title "S" the dialog title is "T",
                            // two line separators, then "S".
                            trackInfoTitle = workItem.title + lineSeparator + lineSeparator + innerMetadata.getStreamTitle();
                        } else {
                            trackInfoTitle = workItem.title;
                        }
                        // online is treated as a flag: any non-zero value shows the online text.
                        trackInfoShoutcast = (innerMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        innerMetadata.currentListeners, innerMetadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        innerMetadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        innerMetadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        innerMetadata.bitrate);
                    }
                    // Artist, album and year are cleared so values from an earlier track do not
                    // show; the scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = workItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(workItem.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours the button and keeps its current drawable; every other mode restores
     * the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(shuffleImageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS uses the plain repeat icon like OFF and
     * is told apart only by the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode ) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * playlist: then max and progress come from the service, -1 positions or durations show 0:00,
     * polling starts one second later when playing, and a listener forwards user drags to seekTo.
     * Otherwise the bar is disabled.
     */
    void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    int position;
                    // Max is set to the service's duration so progress values share the units of
                    // the positions it reports.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // playTrack and onStop arrange by clearing it.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Polling is scheduled only while playing; a later Playing broadcast calls
                        // this method again and restarts it.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by polling and broadcasts is ignored
                        // here.
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once a second while it plays and stops rescheduling as soon as
     * isPlaying is false; a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Of the two buttons present, one is visible and the other gone; playing counts only when the
     * service plays this playlist, so another playlist's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if(playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * One listener serves both buttons, telling them apart by the button code it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the local playlist's
     * playback state and current index, in this activity's private preferences; nothing is stored
     * without a layout manager.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(listIndex == -1) {
                // Either there are no items in the list or the one at position 0 is
                // larger than the views height
                listIndex = 0;
            }

            // Get the SharedPreferences object
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(settings != null) {
                // Get a SharedPreferences editor
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    // Save the current list position
                    editor.putInt("listIndex", listIndex);

                    // Save the playback state
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    //  Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a new playlist to the service while carrying over the playing position. If the service
     * holds a different instance of another playlist, nothing changes. For a different instance of
     * the same playlist, the service's index is kept when it still points at the service's current
     * item, and is otherwise looked up in the new playlist by item and then by URL. The playback
     * state is copied and the service adopts the new playlist.
     */
    private void updatePlaylistAndAudioService(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSeed();
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but its current item sits at 5 in the new
                    // playlist; indexOf yields 5, which becomes the new current index.
                    if(trackIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // The playlist index is unknown or points to the wrong file
                        AudioItem tempItem = audioService.getCurrentItem();
                        if(tempItem != null) {
                            trackIndex = newPlaylist.indexOf(tempItem);
                            if(trackIndex == -1) {
                                // When the item itself is not found, a track with the same URL is
                                // accepted.
                                trackIndex = newPlaylist.indexOfUrl(tempItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or any index outside the new playlist leaves its current
                    // index as it was.
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // When the service already holds this same instance, its index is untouched and
                // only the playback state is copied.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with the current playback,
     * off the main thread, and reports whether anything changed so onPostExecute can redraw the
     * list. It reads the playlist and services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233685 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified;
            if(activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    AudioItem currentTrackItem;
                    modified = false;
                    if(playingThisPlaylist) {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    } else {
                        currentTrackItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount; ++i) {
                        // Cancellation is checked before each track, so the cancel in onStop ends
                        // the loop at the next item.
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String fileName = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentTrackItem);
                            if(activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // A complete entry whose file is missing, or any complete entry
                                // while caching is disabled, is marked incomplete.
                                if(cacheItem.complete) {
                                    boolean fileExists = cachingEnabled && fileExists(activity, fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setComplete(fileName, false);
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started without auto-play.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track that is not the one
                                    // playing from this playlist is reset to STOPPED.
                                    if(!playingThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service changes
                            // nothing.
                            if(playingThisPlaylist && isCurrentTrack) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file check runs.
                    modified = false;
                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount; ++i) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String fileName = item.url;
                            if(activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if(cacheItem.complete) {
                                    boolean fileExists = cachingEnabled && fileExists(activity, fileName);
                                    if(!fileExists) {
                                        activity.cacheService.setComplete(fileName, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if(activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                modified = false;
            }
            // The flag is boxed as a Boolean for the raw AsyncTask result.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed and the list view
            // exists.
            Boolean modified = (Boolean) result;
            if(!isCancelled() && modified == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
