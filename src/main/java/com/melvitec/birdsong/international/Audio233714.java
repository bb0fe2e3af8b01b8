/*
 * Runs one playlist screen: it builds or loads the track list, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, mostly by sending it intents. Playlists loaded or
 * expanded by Audio233714_PlaylistManager come back as broadcasts to PlaylistManagerReceiver,
 * which reapplies the stored shuffle and repeat modes and hands the list to the service.
 * AudioServiceReceiver mirrors the service's state into the seek bar, buttons and title. Track
 * info is fetched when dialog 3 is prepared and is shown in dialog 2 from the shared trackInfo
 * fields. onStart binds and registers receivers and onStop undoes both, so those two must stay
 * paired.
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

public class Audio233714 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds a progress dialog
     * for 3 and the info dialog for 2, and onPrepareDialog fills each one every time it is shown.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;
    /**
     * Menu group ids for the track context menu. Items are added with one of these as the group
     * and the track index as the item id, and onContextItemSelected switches on the group to pick
     * the action.
     */
    private static final int CONTEXT_MENU_PLAY_ID = 14;
    private static final int CONTEXT_SET_RINGTONE_ID = 1;
    private static final int CONTEXT_SET_NOTIFICATION_ID = 2;
    private static final int CONTEXT_SET_ALARM_ID = 3;
    private static final int CONTEXT_SHARE_ID = 4;
    private static final int CONTEXT_INFO_ID = 6;
    private static final int CONTEXT_CACHE_NOW_ID = 11;
    private static final int CONTEXT_CACHE_INSTANT_ID = 12;
    private static final int CONTEXT_CACHE_STOP_ID = 13;
    private static final int CONTEXT_STREAM_ID = 15;
    private static final int CONTEXT_PAUSE_ID = 16;
    private static final int CONTEXT_STOP_ID = 17;
    private static final int CONTEXT_RESET_ID = 18;
    private static final int CONTEXT_DELETE_ID = 19;
    /**
     * Request codes for the storage permission. saveToStorageOrRequestPermission also uses them to
     * select the sound type, and onRequestPermissionsResult maps them back to ringtone,
     * notification or alarm. Their values overlap the context group ids, but the two sets are
     * never compared with each other.
     */
    private static final int REQUEST_GRANT_RINGTONE_WRITE_PERMISSION = 1;
    private static final int REQUEST_GRANT_NOTIFICATION_WRITE_PERMISSION = 2;
    private static final int REQUEST_GRANT_ALARM_WRITE_PERMISSION = 3;

    /**
     * Shared by every instance of this activity. isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Audio233714_activity_title));
    }

    /**
     * Yields "audio_event" by lower-casing the activity type and appending the suffix.
     */
    private static String analyticsEventName()
    {
        return("Audio".toLowerCase() + "_event");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable()
    {
        return(parentChecker.isReachable(this, "material"));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Binding callback for AudioService. onStart and playTrackAt bind with it, and onStop unbinds
     * it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service instance. Once it is read, the
            // activity can call the service directly instead of only through intents.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceConnected = true;

            // Runs first so that the seek bar and buttons match the service as soon as it is
            // known.
            refreshSeekBar();

            // A service that is already paused when the screen connects gets the blinking time
            // display at once, without waiting for a state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // The service has no usable playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The service already holds this playlist with its current state, so use its copy.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is switched to the service's instance as well, so the rows read
                    // the same object the service updates.
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // One-shot flag: the first track is played once both the service and the playlist
                // are known, then the flag is cleared so that a reconnect does not restart
                // playback.
                if (resumePending == true)
                {
                    playTrackAt(0);
                    resumePending = false;
                }
            }

            // The icons come from the stored preferences rather than from the service playlist, so
            // they show the user's last choice.
            updateShuffleIcon(getShuffleModePreference());
            updateRepeatIcon(getRepeatModePreference());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // As soon as the cache service connects, it is asked for this screen's CACHE_FILENAME.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // A disconnect also drops cacheObserver, so nothing keeps observing a service that is
            // gone.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time display on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // The flag flips after each tick, so the view alternates between visible and
                // invisible. It starts false, so the first tick hides the time.
                blinkOn = !blinkOn;
            }
        }
    });

    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // do nothing
            }
            else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action))
            {
                // do nothing
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the results from Audio233714_PlaylistManager. LOADED and EXPANDED both install the
     * manager's current playlist. NOT_LOADED falls back to expanding from the resource arrays.
     * ERROR with ERROR_EXPANDING only stops the spinner, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melvitec.birdsong.international.Audio233714.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // shouldNotify is decided against the playlist held before the swap below. It is
                // true when the service has no playlist or already holds this one. It can only be
                // true while audioService is non-null, which guards the audioService call further
                // down.
                boolean shouldNotify = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
                        shouldNotify = true;
                }

                // Restore the user's playback settings after loading the playlist.
                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                Playlist.ShuffleMode shuffleMode = getShuffleModePreference();

                // The manager keeps the parsed list in a static slot. A null result leaves the
                // current playlist and the UI untouched.
                Playlist loadedPlaylist = Audio233714_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the list redraws, so the new object already carries the
                    // service's current index and playback state when the rows are bound.
                    updateServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleModePreference());
                    updateRepeatIcon(getRepeatModePreference());

                    // Writes the reloaded list back to PLAYLIST_FILENAME through the manager's
                    // SAVE action.
                    savePlaylistToFile();

                    // Sets the service playlist again and restarts at index 0 when the service had
                    // no playlist or held the previous version of this list.
                    if (shouldNotify)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Unlike the EXPANDED branch, a load refreshes the seek bar and restarts the
                    // pause blinker when the service is paused on this playlist.
                    refreshSeekBar();

                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.melvitec.birdsong.international.Audio233714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // No usable saved file came back, so expandPlaylist asks the manager to rebuild
                // the list from the resource arrays and save it.
                expandPlaylist();
            }
            else if ("com.melvitec.birdsong.international.Audio233714.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, but with no save here, because expandPlaylist
                // already asked the manager to save after expanding. There is also no seek bar
                // refresh.
                boolean shouldNotify = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
                        shouldNotify = true;
                }

                // Restore the user's playback settings after loading the playlist.
                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                Playlist.ShuffleMode shuffleMode = getShuffleModePreference();

                Playlist loadedPlaylist = Audio233714_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleModePreference());
                    updateRepeatIcon(getRepeatModePreference());

                    if (shouldNotify)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.melvitec.birdsong.international.Audio233714.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
                // do nothing. nothing needs to happen when this happens.
            }
            else if ("com.melvitec.birdsong.international.Audio233714.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                String descriptionString = intent.getStringExtra(
                    "com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");

                if (descriptionString != null)
                {
                    // The extra holds a PlaylistStatus constant name. Only ERROR_EXPANDING needs
                    // action, which stops the spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(descriptionString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            // With no service playlist, the new list is handed over as it is. Otherwise the
            // current track is carried across. If the service's list is the very instance held in
            // the playlist field, only the playback state is copied. If isSamePlaylist says the
            // lists differ, the method returns and the service keeps its own list.
            if (currentPlaylist != null)
            {
                Playlist.resetSeed();

                if (!currentPlaylist.isSameInstance((Object)playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currentTrackIndex = currentPlaylist.getCurrentIndex();

                    // The service list's own index is used only while its item is still the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first with indexOf and then by URL. Example: the service plays the
                    // track at index 4, and the reloaded list holds the same URL at index 2 where
                    // indexOf misses. indexOfUrl then gives 2, and the new list's current index
                    // becomes 2.
                    if ((currentTrackIndex == -1) ||
                        !AudioItem.isSameTrack(currentPlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);

                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUrl(currentTrack.url);
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as the list had it.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }

                // Copies the service's playback state so that the new list agrees with what is
                // playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset to 0 after every hand-over, including when the service had no
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog reads them,
     * and onSaveInstanceState saves them so that the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState saves it and
     * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 should show its contents; its OK button and its cancel both clear it.
     * onCreate also uses it to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog,
     * and kept across recreation under the GettingTrackInfo key.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Declared volatile, so a write from any thread is visible to the others without locking.
     * isDifferentFromLastHtml compares it with a track URL, and it is saved under LastBad7Html.
     */
    volatile String lastErrorHtml;

    /**
     * Builds the share text for one track: the title, then whichever of album, artist and year are
     * non-empty, comma-separated in that order inside parentheses, then the URL if it is
     * shareable. Example: title T, album A and year Y give "T (A, Y)", and title T with only
     * artist R gives "T (R)". With no title, only the URL is used. The result is always wrapped in
     * R.string.listening_to, also for a null track.
     */
    private String describeNowPlaying(AudioItem track)
    {
        String nowPlaying = "";

        if (track != null)
        {
            String title = track.title;

            if ((title != null) && (title.length() > 0))
            {
                nowPlaying = title;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";

                    if (hasAlbum)
                    {
                        nowPlaying += album;

                        if (hasArtist)
                        {
                            nowPlaying += ", " + artist;

                            if (hasYear)
                            {
                                nowPlaying += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                nowPlaying += ", " + year;
                            }
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            nowPlaying += artist;

                            if (hasYear)
                            {
                                nowPlaying += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                nowPlaying += year;
                            }
                        }
                    }

                    nowPlaying += ")";
                }

                // The URL follows a single space, so it stays a separate word in the shared text.
                if (track.hasShareableUrl() == true)
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += track.url;
                }
            }
            else
            {
                if ((track.url != null) && (track.url.length() > 0))
                    nowPlaying = track.url;
                else
                    nowPlaying = "";
            }
        }

        return(getString(R.string.listening_to, nowPlaying));
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When true, the first track plays as soon as both the service and the list are available, and
     * the flag is then cleared.
     */
    private boolean resumePending;
    /**
     * Decides whether the options menu keeps the refresh item. onCreate sets it from
     * playlistExpandable, and it survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner when this is set.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * True when the manager builds the playlist from the resource arrays instead of this activity
     * building it directly. It decides whether onStop saves the list and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private boolean cacheServiceBound;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind twice while
     * a connection is pending. onStop unbinds if either flag is set.
     */
    private boolean serviceConnected;
    private boolean serviceBinding;
    private int displayRotation = -1;
    private boolean retainingInstance;

    int defaultAccentColor = -1;
    private static boolean sFirstRun = true;

    /**
     * Every broadcast is ignored unless the service's playlist is this activity's playlist, so
     * playback of another list does not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
                    intent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name ends handling here, before the adapter
                    // refresh at the end of this branch.
                    if (stateString == null)
                    {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try
                    {
                        state = AudioService.PlaybackState.valueOf(stateString);
                    }
                    catch (IllegalArgumentException e)
                    {
                        return;
                    }

                    switch (state)
                    {
                        // Preparing shows the pause button and resets the display to 0:00 before
                        // playback starts. The blinker stops, and the time is made visible because
                        // the blinker may have left it hidden.
                        case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitleText(audioService.getCurrentTitle());

                            updatePlayPauseButtons(true);

                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;
                        }

                        // Stopped resets the progress and time to zero and shows the play button.
                        case Stopped:
                        {
                            // The seek bar is null after onStop clears it, so it is looked up
                            // again here.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is blanked only when it is not already the no-track text,
                            // so that message stays on screen.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");

                            break;
                        }

                        // refreshSeekBar also posts progressUpdater, which posts itself again each
                        // second while the service plays.
                        case Playing:
                        {
                            refreshSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }

                        // Paused starts the blinking time display, while Preparing, Stopped and
                        // Playing stop it.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                                blinker.start();

                            break;
                        }

                        default:
                            break;
                    }

                    // The rows redraw after any state change so that they reflect the new state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position uses the same units as the seek bar's max, which refreshSeekBar
                    // sets from getDuration. A missing extra resets the position to 0.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra(
                            "com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra(
                        "com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");

                    String trackTitle;

                    // Empty text shows the no-track message. Non-empty text is still blanked when
                    // the service is stopped and the current title is something other than the
                    // no-track text.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        trackTitle = getString(R.string.no_track);
                    }
                    else
                    {
                        trackTitle = nowPlayingText;

                        if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            trackTitle = "";
                        }
                    }

                    setTrackTitleText(trackTitle);
                }
                else if ("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Currently, don't need to do anything.
                }
                else if ("com.melvitec.birdsong.international.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra(
                        "com.melvitec.birdsong.international.extra.ERROR_MESSAGE");

                    // An error message replaces the title and becomes statusText, so it survives
                    // rotation.
                    if (message != null)
                        setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the player service's state. It returns a Boolean telling whether any record changed, and
     * onPostExecute redraws the list only in that case. The activity field must be set before
     * execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio233714 activity;

        @Override
        protected final Object doInBackground(Object[] arguments)
        {
            // Sync the state of the cache service with the actual play
            // state of the AudioService.

            boolean cacheChanged;

            // Without a playlist and a cache service there is nothing to sync, and the result is
            // false.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean keepCacheChecked = CachePreferences.isCacheEnabled();
                boolean queueCacheChecked = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // currentItem is the service's item only when the service holds this playlist;
                    // otherwise it is AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (isCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int count = activity.playlist.size();
                    cacheChanged = false;

                    // The loop checks isCancelled on each step, so the cancel(true) in onStop ends
                    // it early.
                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String fileName = item.url;

                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasItem(fileName))
                            {
                                CacheItem record = activity.cacheService.getItem(fileName);

                                // A record marked complete is reset when keep-cache is off or the
                                // cached file is gone. Example: keep-cache is on but the file was
                                // deleted, so isCached is false and setComplete(false) runs.
                                if (record.complete && !(keepCacheChecked && activity.isCached(fileName)))
                                {
                                    activity.cacheService.setComplete(fileName, false);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = record.state;

                                // With auto-download on, queued items that are downloadable and
                                // not live streams start downloading. Otherwise, a record left
                                // PLAYING or STREAMING for a track the service is not on goes back
                                // to STOPPED.
                                if (queueCacheChecked && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.url, false, false);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // from the service's state. A stopped service leaves the record as it
                            // is.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service, only the completeness check runs.
                    int count = activity.playlist.size();
                    cacheChanged = false;

                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String fileName = item.url;

                            if (activity.cacheService.hasItem(fileName) &&
                                activity.cacheService.getItem(fileName).complete &&
                                !(keepCacheChecked && activity.isCached(fileName)))
                            {
                                activity.cacheService.setComplete(fileName, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                cacheChanged = false;
            }

            return(new Boolean(cacheChanged));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The redraw is skipped after cancellation or when nothing changed.
            Boolean cacheChanged = (Boolean)result;

            if (!isCancelled() && cacheChanged && (activity.trackList != null))
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * File names handed to the cache service and the playlist manager. RESOURCE_FOLDER is the
     * asset folder used to build asset paths in onPrepareDialog and the folder given to built
     * playlists.
     */
    static final String CACHE_FILENAME = "Audio233714_cache.dat";
    static final String PLAYLIST_FILENAME = "Audio233714_playlist.json";
    static final String RESOURCE_FOLDER = "Audio233714/playlist_716162_245788_233714";

    /**
     * APP_PREFERENCES stores the shuffle and repeat modes. The three keys below go to
     * getPreferences, this activity's own preference file, and hold the list scroll position, the
     * playback state and the current index.
     */
    private static final String APP_PREFERENCES = "com.melvitec.birdsong.international.AudioActivity";
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * -1 means no request is pending. These fields carry a ringtone, notification or alarm request
     * across the permission dialogs, the settings screen and recreation.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyColorTheme. selectedColor tints active icons and text, and unselectedColor
     * tints inactive shuffle and repeat icons.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;
    private int toolbarColor;
    private boolean shareMenuVisible = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Copy of the title text. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * the no-track message, and it is saved so it survives recreation.
     */
    private String statusText;

    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask cacheObserver;
    /**
     * Content view of dialog 2. onCreateDialog creates it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;

    /**
     * Second step of setting a track as a sound: it checks WRITE_EXTERNAL_STORAGE and either runs
     * setTrackAsSound or asks for the permission. The pending fields are stored first because the
     * answer arrives later, in the dialog listener or in onRequestPermissionsResult, which read
     * them back.
     */
    private void saveToStorageOrRequestPermission(int requestType, int trackIndex)
    {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog explains it first. OK then requests the
            // permission with pendingRequestType as the request code, while Cancel, back or any
            // other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener okListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio233714.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener,
                    cancelListener);
            }
            else
            {
                // The request code is the type, so onRequestPermissionsResult can tell ringtone,
                // notification and alarm apart.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        }
        else
        {
            // The permission is already granted, so the type is carried out at once and the
            // pending state is cleared, since no callback will read it.
            switch (requestType)
            {
                case REQUEST_GRANT_RINGTONE_WRITE_PERMISSION:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_GRANT_NOTIFICATION_WRITE_PERMISSION:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_GRANT_ALARM_WRITE_PERMISSION:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio233714_PlaylistManager to read PLAYLIST_FILENAME, passing the max age in
     * milliseconds. PlaylistManagerReceiver handles the reply, and a NOT_LOADED reply leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent(
            "com.melvitec.birdsong.international.Audio233714.PlaylistManager.action.LOAD", null,
            this, Audio233714_PlaylistManager.class);

        loadIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        loadIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);

        startService(loadIntent);
    }

    /**
     * Entry point for metadata results. It clears the loader and the pending item at once, then
     * posts the dialog work to handler so that views are only touched on the handler's thread. A
     * null metadata, or the TrackMetadata.empty() instance compared by reference, shows only the
     * item title. Otherwise the stream title goes below the title and the listener statistics fill
     * the shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO);

                    if ((metadata == null) || (metadata == TrackMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // line.separator gives the platform newline, so each statistic appears on
                        // its own line.
                        String newline = System.getProperty("line.separator");

                        // Example: item title T and stream title S give T, two line separators,
                        // then S. An empty stream title leaves just T.
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline +
                                newline + metadata.getStreamTitle();
                        }
                        else
                            trackInfoTitle = item.title;

                        // Five lines: online or offline from metadata.online, where any non-zero
                        // value counts as online; then current and unique listeners, the peak, the
                        // maximum and the bitrate.
                        trackInfoShoutcast =
                            (metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                            + newline +
                            getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners),
                                Integer.valueOf(metadata.uniqueListeners)) + newline +
                            getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(metadata.peakListeners)) + newline +
                            getString(R.string.metadata_max_listeners,
                                Integer.valueOf(metadata.maxListeners)) + newline +
                            getString(R.string.metadata_bitrate,
                                Integer.valueOf(metadata.bitrate));
                    }

                    // Artist, album and year are cleared so that values from an earlier track do
                    // not appear, and the scroll is reset so that the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(SHOW_TRACK_INFO);

                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Only SHUFFLE tints the button with selectedColor and keeps its current image. SEQUENTIAL and
     * any other mode reset the image and tint it as inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(selectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(unselectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(unselectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the icon, and
     * stores the mode under PLAYLIST_MODE, which getShuffleModePreference reads. The local list is
     * shuffled at once so the display changes. The service's list is shuffled separately only when
     * it is a different object, so one shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // apply shuffle for display immediately
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // shuffle if we are applying shuffling to a different set of tracks
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameTracks = false;

                if (playlist != null)
                    sameTracks = servicePlaylist.isSameInstance(playlist);

                if (!sameTracks)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES,
            Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // commit writes synchronously, so the new mode is stored before the next
                // preference read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the control button path passes a message.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * ONE_TRACK and ALL_TRACKS are tinted as selected, with the single-track or the normal repeat
     * image. OFF and any other value use the normal image tinted as inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(selectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(selectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(unselectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(unselectedColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local list, then updates the icon and
     * stores the mode under REPEAT_MODE so that getRepeatModePreference returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES,
            Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. It also runs the one-time resume, playing the first track
     * when the service is stopped, or paused on a different playlist.
     */
    void refreshTrackList()
    {
        if (trackList != null)
        {
            if (trackList.getAdapter() == null)
            {
                // The adapter receives this activity three times: as the context, as the track
                // click listener and as the context menu listener.
                trackList.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio233714));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // getPreferences uses a file specific to this activity class, separate from
            // APP_PREFERENCES.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                int listIndex = prefs.getInt(LIST_INDEX, 0);

                if (trackLayoutManager != null)
                    trackLayoutManager.scrollToPosition(listIndex);
            }

            if ((resumePending == true) && (playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSamePlaylist(servicePlaylist);

                // Example: the service is paused on another list, so isThisPlaylist is false and
                // track 0 of this list starts. If it is paused on this list, nothing restarts.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
                    playTrackAt(0);

                resumePending = false;
            }
        }
    }

    /**
     * Looks the view up lazily, so it still works after onStop cleared the cached reference.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing, so the text is kept for recreation.
     */
    private void setTrackTitleText(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Polls the service once a second while it plays. Each run moves the seek bar and the time
     * text, and posts itself again only if the service is still playing, so pausing ends the loop
     * without any cancel call.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and other cancels.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    /**
     * A titleBarColor of -1 means no bar color was supplied, so only the text color is applied and
     * the controls keep their background.
     */
    @Override
    protected void onToolbarSwatchReady(int titleBarColor, int textColor)
    {
        if (titleBarColor != -1)
        {
            toolbarColor = titleBarColor;

            LinearLayout controlsContainer =
                (LinearLayout)findViewById(R.id.music_controls);

            if (controlsContainer != null)
                controlsContainer.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(textColor);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist. Example: another list is playing, so playing is true but
     * isThisPlaylist is false, and the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isThisPlaylist = false;

        if (playing)
            isThisPlaylist = isPlayingThisPlaylist();

        boolean playingThisTrack = (playing && isThisPlaylist);

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingThisTrack == false)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playingThisTrack == false)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    // True when the cached copy of the given file exists on disk.
    private boolean isCached(String url)
    {
        return((cacheService != null) && (url != null) && (url.length() > 0) &&
            new File(cacheService.getFilePath(url)).exists());
    }

    /**
     * True for a non-null url that differs from lastErrorHtml; a null url gives false.
     * onPrepareDialog uses it to choose between fetching stream metadata and opening the dialog
     * with empty metadata.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        boolean showDetails = false;

        if (url != null)
        {
            if (!url.equals(lastErrorHtml))
                showDetails = true;
        }

        return(showDetails);
    }

    /**
     * First step on API 23 and later: asks for WRITE_SETTINGS through a confirm dialog. OK opens
     * the system screen for this package with request code 50, and onActivityResult continues from
     * there using the pending fields stored first. Cancel, back or any other button drops the
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener okListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen directly on this app's
                            // entry.
                            intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                            startActivityForResult(intent, 50);

                            break;
                        }

                        default:
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            okListener, cancelListener);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the control colors. -1 takes the text color of the toolbar theme, and any other value
     * is used as it is. unselectedColor is then derived from it with getInactiveColor when the
     * theme attribute resolves. Play, pause, previous, next and both time texts get selectedColor;
     * shuffle and repeat start inactive and are tinted again by their update methods.
     */
    private void applyColorTheme(int newTextColor)
    {
        if (newTextColor == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            // If the theme attribute does not resolve, selectedColor keeps its earlier value.
            if (themeResId != 0)
            {
                Context styleId = ThemeUtils.getThemedContext(this, themeResId);
                selectedColor = ThemeUtils.getTextColor(styleId);
            }
        }
        else
            selectedColor = newTextColor;

        // unselectedColor starts equal to selectedColor and stays that way if the theme attribute
        // is missing.
        unselectedColor = selectedColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            Context styleId = ThemeUtils.getThemedContext(this, themeResId);
            unselectedColor = ThemeUtils.getInactiveColor(styleId, selectedColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null)
            playButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView)findViewById(R.id.track_title);

        if (titleText != null)
            titleText.setTextColor(selectedColor);

        TextView currTimeText = (TextView)findViewById(R.id.time_current);

        if (currTimeText != null)
            currTimeText.setTextColor(selectedColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setTextColor(selectedColor);
    }

    /**
     * Final step: validates the request, then hands the item, its folder and the RingtoneManager
     * type to SetRingtoneService. Each failed check shows a long toast instead: no mounted
     * external storage, no playlist, an invalid index, a live stream, or a ringtone on a device
     * without telephony.
     */
    private void setTrackAsSound(int contextIndex, int soundType)
    {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(contextIndex))
                    item = playlist.getItem(contextIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() &&
                            (soundType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                "com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra(
                                "com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            ringtoneIntent.putExtra(
                                "com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return(name);
    }

    /**
     * Two-step permission chain. Without write-settings rights, the settings request runs first
     * and resumes later through onActivityResult; with them, the storage permission check follows
     * directly. The notification and alarm variants below work the same way.
     */
    private void setTrackAsRingtone(int contextIndex)
    {
        if (canWriteSettings())
            saveToStorageOrRequestPermission(REQUEST_GRANT_RINGTONE_WRITE_PERMISSION, contextIndex);
        else
            requestWriteSettingsPermission(REQUEST_GRANT_RINGTONE_WRITE_PERMISSION,
                contextIndex);
    }

    private void setTrackAsNotification(int contextIndex)
    {
        if (canWriteSettings())
            saveToStorageOrRequestPermission(REQUEST_GRANT_NOTIFICATION_WRITE_PERMISSION, contextIndex);
        else
            requestWriteSettingsPermission(REQUEST_GRANT_NOTIFICATION_WRITE_PERMISSION,
                contextIndex);
    }

    private void setTrackAsAlarm(int contextIndex)
    {
        if (canWriteSettings())
            saveToStorageOrRequestPermission(REQUEST_GRANT_ALARM_WRITE_PERMISSION, contextIndex);
        else
            requestWriteSettingsPermission(REQUEST_GRANT_ALARM_WRITE_PERMISSION,
                contextIndex);
    }

    /**
     * Marks index as current, gives the service this playlist, and starts it with a play intent
     * carrying the index. If the service is not yet connected, it is also bound with the same
     * intent, and refreshSeekBar then runs from onServiceConnected; otherwise the seek bar is
     * refreshed now. An index for which the adapter returns no item only changes the current
     * index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                // TRACK_INDEX tells the service which row to start.
                startIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", index);

                startService(startIntent);

                // Setting this to null makes refreshSeekBar() send the current title
                // text to the status display.
                trackTitleView = null;

                if (!serviceConnected)
                {
                    serviceBinding = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshSeekBar();
                }
            }
        }
    }

    /**
     * True when the service's current playlist is this activity's according to isSamePlaylist,
     * whatever its play state. It is false without a service or a playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isThisPlaylist = false;

        if ((audioService != null) && (playlist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            isThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
        }

        return(isThisPlaylist);
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the right is taken as granted.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission;

        if (Build.VERSION.SDK_INT >= 23)
            hasPermission = Settings.System.canWrite(this);
        else
            hasPermission = true;

        return(hasPermission);
    }

    /**
     * Treats the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean deviceHasTelephony = true;

        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                deviceHasTelephony = false;
        }

        return(deviceHasTelephony);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that, it only sets
     * refreshAnimating, which onCreateOptionsMenu turns into a real start.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Clears refreshAnimating in every case, so a deferred start is cancelled as well.
     */
    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshAnimating = false;
    }

    /**
     * Reads REPEAT_MODE from APP_PREFERENCES, with OFF as the default. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant and never returns null, so
     * the fallback to the playlist, the service and OFF applies only when getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatModePreference()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES,
            Context.MODE_PRIVATE);

        if (prefs != null)
        {
            repeatMode =
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return(repeatMode);
    }

    /**
     * Same scheme as getRepeatModePreference, with the PLAYLIST_MODE key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleModePreference()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES,
            Context.MODE_PRIVATE);

        if (prefs != null)
        {
            shuffleMode =
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return(shuffleMode);
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, saving -1 (no row
     * fully visible) as 0, together with the playlist's playback state and current index. Nothing
     * is saved while the layout manager is missing.
     */
    private void savePlaybackState()
    {
        if (trackLayoutManager != null)
        {
            int firstVisibleItem =
                trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * service has the list to write.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent(
            "com.melvitec.birdsong.international.Audio233714.PlaylistManager.action.SAVE", null,
            this, Audio233714_PlaylistManager.class);

        saveIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        Audio233714_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Request code 50 comes from the write-settings screen. On return, the permission is checked
     * again, and the flow either continues to the storage step with the stored pending values or
     * drops them.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // If either pending value is -1, the chain ends here.
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                    saveToStorageOrRequestPermission(pendingRequestType, pendingTrackIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop go to the service as
     * intents and do nothing without a connected service.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this playlist to the service and starts at the list's
                    // current index, or at 0 if there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int currentIndex = 0;

                    if (playlist != null)
                        currentIndex = playlist.getCurrentIndex();

                    playIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only while it holds this playlist. Otherwise
                // they just move the local current index and redraw, and without a list a toast
                // reports it.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getSkipAction(),
                        null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the stored preference, not the list, so it flips the mode last
                // saved by setShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleModePreference();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatModePreference();

                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as set by
     * onCreateTrackContextMenu. An id of -1 or an unknown group goes to the superclass. Every
     * known group returns true, even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean success = false;
        int selectedIndex = menuItem.getItemId();

        if (selectedIndex != -1)
        {
            int group = menuItem.getGroupId();

            switch (group)
            {
                case CONTEXT_SET_RINGTONE_ID:
                {
                    if (ringtoneAllowed)
                        setTrackAsRingtone(selectedIndex);

                    success = true;
                    break;
                }

                case CONTEXT_SET_NOTIFICATION_ID:
                {
                    if (notificationAllowed)
                        setTrackAsNotification(selectedIndex);

                    success = true;
                    break;
                }

                case CONTEXT_SET_ALARM_ID:
                {
                    if (alarmAllowed)
                        setTrackAsAlarm(selectedIndex);

                    success = true;
                    break;
                }

                // Builds the same text as describeNowPlaying for the chosen track and sends it
                // with ACTION_SEND as plain text.
                case CONTEXT_SHARE_ID:
                {
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(selectedIndex);

                            if (track != null)
                            {
                                String nowPlaying = describeNowPlaying(track);

                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to,
                                        ColorResolver.resolve(this, defaultAccentColor));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(Audio233714.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio233714.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    success = true;
                    break;
                }

                // Only records the track and opens dialog 3; onPrepareDialog starts the actual
                // fetch.
                case CONTEXT_INFO_ID:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(selectedIndex);

                        if (track != null)
                        {
                            track.type.isLiveStream();

                            pendingTrackInfoItem = track;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }

                    success = true;
                    break;
                }

                case CONTEXT_MENU_PLAY_ID:
                {
                    playTrackAt(selectedIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    success = true;
                    break;
                }

                case CONTEXT_STREAM_ID:
                {
                    playTrackAt(selectedIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    success = true;
                    break;
                }

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                case CONTEXT_PAUSE_ID:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean isThisPlaylist = false;

                        if (playlist.isSamePlaylist(serviceList) &&
                            playlist.isCurrentIndex(selectedIndex))
                            isThisPlaylist = true;

                        if (isThisPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    success = true;
                    break;
                }

                case CONTEXT_STOP_ID:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean isThisPlaylist = false;

                        if (playlist.isSamePlaylist(serviceList) &&
                            playlist.isCurrentIndex(selectedIndex))
                            isThisPlaylist = true;

                        if (isThisPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    success = true;
                    break;
                }

                // Reset seeks the service to 0 for the current track, and sets the cached progress
                // to 0 for any track while the cache service is bound. The list redraws only if
                // one of these happened.
                case CONTEXT_RESET_ID:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean isThisPlaylist = false;

                        if (playlist.isSamePlaylist(serviceList) &&
                            playlist.isCurrentIndex(selectedIndex))
                            isThisPlaylist = true;

                        boolean updateUi = false;

                        if (isThisPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUrl(selectedIndex), 0);

                            updateUi = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(selectedIndex), 0);
                            updateUi = true;
                        }

                        if (updateUi)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    success = true;
                    break;
                }

                case CONTEXT_CACHE_STOP_ID:
                {
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem track = playlist.getItem(selectedIndex);

                        if (track != null)
                        {
                            String fileName = track.url;
                            cacheService.cancelDownload(fileName);
                        }
                    }

                    success = true;
                    break;
                }

                // Both cache actions skip live streams and items that are not downloadable. With a
                // bound cache service they call download directly, differing only in the last
                // argument. Otherwise they start AudioCacheService with a DOWNLOAD intent whose
                // AUTOPLAY extra matches that argument.
                case CONTEXT_CACHE_INSTANT_ID:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(selectedIndex);

                        if ((track != null) && track.isDownloadable())
                        {
                            if (!track.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(track.url, false, false);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                        "com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI",
                                        track.url);
                                    downloadIntent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY",
                                        false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }

                    success = true;
                    break;
                }

                case CONTEXT_CACHE_NOW_ID:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(selectedIndex);

                        if ((track != null) && track.isDownloadable())
                        {
                            if (!track.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(track.url, false, true);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                        "com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI",
                                        track.url);
                                    downloadIntent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY",
                                        true);
                                    startService(downloadIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    success = true;
                    break;
                }

                // Delete goes through the bound cache service, or through a DELETE intent to
                // AudioCacheService when none is bound.
                case CONTEXT_DELETE_ID:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(selectedIndex);

                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(track.url);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent(
                                    "com.melvitec.birdsong.international.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI",
                                    track.url);
                                startService(deleteIntent);
                            }
                        }
                    }

                    success = true;
                    break;
                }

                default:
                    return(super.onContextItemSelected(menuItem));
            }
        }
        else
        {
            success = super.onContextItemSelected(menuItem);
        }

        return(success);
    }

    /**
     * Sets up the controls and the list and restores state from the bundle. It then obtains the
     * playlist in one of three ways: wait for a load or expansion the manager is already running,
     * load the saved file for an expandable list, or build the list straight from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233714_activity_title);

        ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);

        // The controls stub is inflated in place, and it is hidden if inflating yields no view.
        if (stubView != null)
        {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(-1);
            View inflatedControls = stubView.inflate();

            if (inflatedControls == null)
                stubView.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (defaultAccentColor == -1)
            defaultAccentColor = ColorResolver.resolve(this);

        boolean currentTrackIsStream = false;

        // The keys here match onSaveInstanceState, and a restored StatusText is pushed to the
        // title view at once.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a fetch was pending or dialog 2 was open when the state was saved.
            // Together with showingTrackInfo, it makes the later load use a max age of 0.
            currentTrackIsStream = (pendingTrackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitleText(statusText);

            refreshAnimating =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType =
                savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex =
                savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // resumePending starts false here, so the resume branches in refreshTrackList and
        // onServiceConnected stay idle unless something sets it later.
        resumePending = false;

        // A manager run already in progress is not restarted. playlistExpandable is recomputed
        // only on a fresh start, because otherwise the bundle supplied it, and the spinner resumes
        // if the run is an expansion.
        if (Audio233714_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233714_track_types, R.array.Audio233714_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio233714_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio233714_track_types, R.array.Audio233714_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Saved playlists expire after one day unless track info is being shown.
                long expirationTime = 86400000L;

                if (showingTrackInfo || currentTrackIsStream)
                    expirationTime = 0L;

                loadPlaylist(expirationTime);
            }
            else
            {
                // A non-expandable list is built synchronously from the resource arrays with the
                // stored modes and shown at once, with no round trip through the manager.
                Playlist.PlaylistBuilder playlistBuilder =
                    new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = RESOURCE_FOLDER;
                playlistBuilder = playlistBuilder.fromResources(this,
                    R.array.Audio233714_track_files,
                    R.array.Audio233714_track_titles,
                    R.array.Audio233714_track_descriptions,
                    R.array.Audio233714_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleModePreference();
                playlistBuilder.repeatMode = getRepeatModePreference();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshTrackList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adFrame);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyColorTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs for their ids. Because removeDialog discards a dialog, the
     * next showDialog builds a fresh one. The contents are filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item, so onSaveInstanceState no longer saves it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case SHOW_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, so onPrepareDialog stops
                            // filling the dialog and the flag is saved as false.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return(dialog);
    }

    /**
     * When shareMenuVisible is set, share is always shown as an action with its icon; otherwise it
     * is removed. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Cancels any running fetch, drops the service reference and stops the blinker. onStop, which
     * runs first, already undid the binding.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        if (blinker != null)
            blinker.stop();
    }

    /**
     * The share text prefers the service's current title and shareable URL when the service has a
     * track. Otherwise it describes the list's current item. An empty result gets a fallback built
     * with R.string.listening_to.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String nowPlaying = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();

                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableUrl())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += currentItem.url;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = describeNowPlaying(currentItem);
                    }
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ColorResolver.resolve(this, defaultAccentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Saves the scroll position and playback state first, so refreshTrackList can
                // scroll back to the same row once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The shuffle menu items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            // This action only reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            default:
                break;
        }

        // Unhandled items, the shuffle items, and repeat items with no playlist all reach the
        // superclass.
        return((handled == true) || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the view. For
     * dialog 3 it starts the right fetch for pendingTrackInfoItem, whose result later leads to
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO)
        {
            // Nothing is filled unless showingTrackInfo is set and the view exists, so a dialog 2
            // shown after the flag was cleared keeps its old contents.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView contentView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);

                if (contentView != null)
                {
                    String contentString;

                    // A missing or empty title shows the no-title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        contentString = trackInfoTitle;
                    else
                        contentString = getString(R.string.track_has_no_title);

                    contentView.setText(contentString);
                }

                // Each of artist, album, year, shoutcast and description has a heading, a divider
                // line and a text view. All three are shown or hidden together, depending on
                // whether the text is non-empty.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (contentView != null)
                    {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (contentView != null)
                        contentView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (contentView != null)
                    {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (contentView != null)
                        contentView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (contentView != null)
                    {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (contentView != null)
                        contentView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (contentView != null)
                    {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (contentView != null)
                        contentView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (contentView != null)
                    {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after layout. It is restored
                            // only when there is a description.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (contentView != null)
                        contentView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO)
        {
            // Read once into a final local so the posted runnable below shows the same item even
            // after the field is cleared.
            final AudioItem pendingItem = pendingTrackInfoItem;

            if (pendingItem != null)
            {
                // Live streams fetch stream metadata from the URL, unless isDifferentFromLastHtml
                // is false, in which case the dialog opens with empty metadata.
                if (pendingItem.type.isLiveStream())
                {
                    if (isDifferentFromLastHtml(pendingItem.url))
                    {
                        pendingTrackInfoItem = pendingItem;

                        // the listener also keeps a bad stream page as lastErrorHtml
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio233714FetchListener(this, pendingItem));

                        trackInfoLoader = metadataFetchTask;
                        // The URL is the only task argument, and trackInfoLoader keeps the task so
                        // that cancelling dialog 3 can reach it.
                        metadataFetchTask.execute(new String[]{pendingItem.url});
                    }
                    else
                    {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = pendingItem;

                    // shows the info with the file's tags (artist, album, year)
                    TrackInfoListener fileCallback = new Audio233714TrackInfoListener(this, pendingItem);

                    // Files among the app's assets are read through a file descriptor. Anything
                    // else is read from its URL by RemoteMetadataTask.
                    if (pendingItem.isAsset())
                    {
                        AssetMetadataTask audioMetadataTask = new AssetMetadataTask(fileCallback);

                        trackInfoLoader = audioMetadataTask;

                        try
                        {
                            String fileUrl = pendingItem.url;
                            // Example: folder F and url a.mp3 give F/a.mp3, while an empty or null
                            // folder leaves a.mp3. Without a playlist, RESOURCE_FOLDER is used as
                            // the folder.
                            String folder = (playlist != null) ? playlist.folder : RESOURCE_FOLDER;
                            String assetPath = ((folder != null) && !"".equals(folder)) ?
                                folder + "/" + fileUrl : fileUrl;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor.
                            audioMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException exception)
                        {
                            // A failed open clears the fetch state and posts showTrackInfo with
                            // empty metadata, so the dialog still opens with the title and
                            // description.
                            exception.printStackTrace();

                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(pendingItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(fileCallback);

                        trackInfoLoader = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{pendingItem.url});
                    }
                }
            }
            else if (handler != null)
            {
                // With no item to load, the progress dialog is removed after this prepare call
                // returns, and a toast tells the info can't be had.
                handler.post(new Audio233714UnableToGetInfoTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
     * mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleTypeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleTypeItem != null)
        {
            SubMenu sub = shuffleTypeItem.getSubMenu();

            if (sub != null)
            {
                Playlist.ShuffleMode mode = getShuffleModePreference();
                int selectedItem;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    selectedItem = R.id.shuffle_mode_off;
                else
                    selectedItem = R.id.shuffle_mode_on;

                MenuItem selectedMenuItem = sub.findItem(selectedItem);

                if (selectedMenuItem != null)
                    selectedMenuItem.setChecked(true);
            }
        }

        MenuItem listModeItem = menu.findItem(R.id.repeat_mode);

        if (listModeItem != null)
        {
            SubMenu sub = listModeItem.getSubMenu();

            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatModePreference();
                int selectedItem;

                switch (mode)
                {
                    case OFF:
                    {
                        selectedItem = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        selectedItem = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem selectedMenuItem = sub.findItem(selectedItem);

                if (selectedMenuItem != null)
                    selectedMenuItem.setChecked(true);
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Maps the request code back to a sound type and carries it out for pendingTrackIndex when the
     * first result is granted. An empty result array counts as denied. The pending state is
     * cleared afterwards in every case, including unknown codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_GRANT_RINGTONE_WRITE_PERMISSION:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_GRANT_NOTIFICATION_WRITE_PERMISSION:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_GRANT_ALARM_WRITE_PERMISSION:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable lists. An EXPANDED status reruns the expansion, and SAVED reloads
     * the file with a max age of 86,400,000 ms, which is 24 hours. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio233714_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Set while a configuration change keeps the instance; onPause resets it to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        Object retainObject = super.onRetainCustomNonConfigurationInstance();
        return(retainObject);
    }

    /**
     * Saves everything onCreate reads back. The info dialog's scroll offset is read from the live
     * ScrollView only while the dialog is showing; otherwise TrackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when set, so onCreate reads null otherwise.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo",
                pendingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            refreshAnimating);

        savedInstanceState.putBoolean("NeedRefreshAction",
            needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);

        savedInstanceState.putInt("PendingPermissionType",
            pendingRequestType);
        savedInstanceState.putInt("PendingTrackIndex",
            pendingTrackIndex);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once, guarded by both flags so a pending bind is not repeated. It
     * registers the three receivers only if they are not already registered, then refreshes the
     * seek bar. onStop undoes each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;

            Intent startIntent = new Intent("com.melvitec.birdsong.international.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Registration goes through AudioCacheService.registerAppReceiver, and onStop removes
            // each receiver with unregisterReceiver.
            if (audioServiceReceiver != null)
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.melvitec.birdsong.international.Audio233714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.melvitec.birdsong.international.Audio233714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.melvitec.birdsong.international.Audio233714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.melvitec.birdsong.international.Audio233714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.melvitec.birdsong.international.Audio233714.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
        }

        refreshSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds, unregisters every receiver and forgets the cached views,
     * leaving onStart to recreate them.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (Audio233714_PlaylistManager.isSavingOrExpanding(this) == false)
                savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is undone here whether it completed or is still pending.
        if (serviceConnected || serviceBinding)
        {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart. A null
        // trackTitleView also makes refreshSeekBar send the title again.
        trackTitleView = null;
        seekBar = null;
        // Stopping the spinner here also clears any deferred start.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Seeds the manager with a playlist that carries the folder, the modes and the owner but is
     * built without fromResources. It then sends the resource array ids so that the manager fills
     * the list, with SAVE_AFTER_EXPANDING set. The spinner starts now and stops in the EXPANDED or
     * ERROR branch of PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
            "com.melvitec.birdsong.international.Audio233714.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio233714_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =
            new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = RESOURCE_FOLDER;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModePreference();
        playlistBuilder.repeatMode = getRepeatModePreference();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio233714_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio233714_track_files);
        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio233714_track_titles);
        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio233714_track_descriptions);
        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio233714_track_types);

        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Only user drags act. The service seeks only while it holds this playlist, but the time text
     * follows the thumb either way.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
        new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && (audioService != null))
                {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        };

    /**
     * Always looks the seek bar up again, then enables it only when the service holds this
     * playlist. With a track loaded, it sets the max to the duration and sets the progress and
     * both time texts, using 0:00 for a position or duration of -1, and starts progressUpdater if
     * playing. It also attaches the change listener again and updates the play and pause buttons.
     * A disabled bar is otherwise left as it is.
     */
    void refreshSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            boolean enableSeekBar = false;

            if ((audioService != null) && isPlayingThisPlaylist())
                enableSeekBar = true;

            seekBar.setEnabled(enableSeekBar);

            if (enableSeekBar == true)
            {
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getCurrentTitle());

                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                boolean isPlaying = audioService.isPlaying();

                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index >= 0)
        {
            playTrackAt(index);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    /**
     * Adds items whose group is the action and whose id is the track index, which
     * onContextItemSelected reads back. An invalid index adds nothing. A null track keeps the
     * generic title and leaves out the info entry, and the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int contentIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(contentIndex))
        {
            AudioItem track = playlist.getItem(contentIndex);

            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_INFO_ID, contentIndex, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(CONTEXT_SET_RINGTONE_ID, contentIndex, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(CONTEXT_SET_NOTIFICATION_ID, contentIndex, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(CONTEXT_SET_ALARM_ID, contentIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(CONTEXT_SHARE_ID, contentIndex, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }
}
