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
import android.graphics.Color;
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
 * Acts as its own click listener for the control buttons and as both adapter callbacks, so
 * refreshList hands this same object to the PlaylistAdapter in three roles.
 */
public class Audio233717 extends AndromoActivity
                        implements View.OnClickListener,
                                   PlaylistAdapter.TrackClickListener,
                                   PlaylistAdapter.ContextMenuListener {

    /**
     * Sent as the FILENAME extra with every load, save and expand request, so all three manager
     * actions work on the same stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio233717_playlist.json";
     /**
      * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on only
      * one side silently drops that piece of state after recreation.
      */
     static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
     static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
     static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
     static final String STATE_TRACK_INFO_DESC = "TrackInfoDescription";
     static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
     static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
     static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
     static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
     static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
     static final String STATE_LAST_BAD_HTML = "LastBad7Html";
     static final String STATE_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
     static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
     static final String STATE_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
     /**
      * Holds pendingRequestCode, one of the REQUEST_CODE_ values or -1, so a permission flow that
      * spans a configuration change can still finish with the right sound type.
      */
     static final String STATE_PENDING_PERMISSION_TYPE = "PendingPermissionType";
     static final String STATE_PENDING_TRACK_INDEX = "PendingTrackIndex";
     static final String STATE_STATUS_TEXT = "StatusText";

    // Context menu groups
    private static final int MENU_RINGTONE                  = 1;
    /**
     * These values, together with MENU_RINGTONE, are used as the group id of each context-menu
     * entry, while the item id carries the track position; onContextItemSelected switches on the
     * group id, so every value here must stay distinct.
     */
    private static final int MENU_NOTIFICATION_SOUND        = 2;
    private static final int MENU_ALARM_SOUND               = 3;
    private static final int MENU_SHARE                     = 4;
    private static final int MENU_TRACK_INFO                = 6;
    private static final int MENU_DOWNLOAD2                 = 11;
    private static final int MENU_DOWNLOAD                  = 12;
    private static final int MENU_CANCEL_DOWNLOAD           = 13;
    private static final int MENU_START_PLAYING             = 14;
    private static final int MENU_START_STREAMING           = 15;
    private static final int MENU_PAUSE                     = 16;
    private static final int MENU_STOP                      = 17;
    private static final int MENU_START_FROM_BEGINNING      = 18;
    private static final int MENU_DELETE                    = 19;

    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as pendingRequestCode
     * values; requestWritePermission and onRequestPermissionsResult map each of them to one
     * RingtoneManager type.
     */
    private static final int REQUEST_CODE_RINGTONE            = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND  = 2;
    private static final int REQUEST_CODE_ALARM_SOUND         = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it must
     * differ from the three permission codes above.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS      = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO              = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO     = 3;

    private static boolean sFirstRunPending         = true;

    /**
     * One checker shared by every instance of this activity, queried by isParentReachable.
     */
    private static ParentChecker parentChecker      = new ParentChecker();

    private int                   toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved in the bundle so the title line survives
     * recreation, and is compared with the no_track string before the title is cleared on a stop.
     */
    private String                statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until the first bind
     * completes, so each use checks it first.
     */
    private AudioService          audioService;
    private AudioServiceReceiver  audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection; audioCacheService is only used after a null
     * check, so cache actions fall back to intents sent to AudioCacheService when it is absent.
     */
    private boolean               cacheServiceBound;
    private AudioCacheService     audioCacheService;
    private SetRingtoneReceiver   setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a running scan does not outlive the visible activity.
     */
    private CacheRefreshTask      cacheRefreshTask;
    /**
     * Inflated once in onCreateDialog for the info dialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View                  infoDialogView;
     /**
      * The trackInfo fields hold what the info dialog shows; showTrackInfo fills them, the bundle
      * carries them across recreation, and onPrepareDialog reads them. They are package-private,
      * so other classes in the package can reach them.
      */
     int                   trackInfoScrollY;
     String                trackInfoTitle;
     String                trackInfoAlbum;
     String                trackInfoArtist;
     String                trackInfoYear;
     String                trackInfoShoutcast;
     String                trackInfoDescription;
     /**
      * The track whose info is being fetched or has just been fetched; non-null in the saved
      * bundle tells onCreate that a fetch was running, and onPrepareDialog starts the fetch for
      * it.
      */
     AudioItem             trackInfoItem;
     /**
      * The running metadata task; it is cancelled when the progress dialog is cancelled and in
      * onDestroy, and cleared by showTrackInfo once a result arrives.
      */
     TrackInfoTask         trackInfoTask;
     /**
      * URL of a stream whose page could not be used; isDifferentFromLastHtml compares against it
      * to skip another fetch. It is volatile because it is read and written without locks.
      */
     volatile String       lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand; it
     * chooses between loading and building in onCreate and gates the work in onRestart and the
     * save in onStop.
     */
    private boolean               playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then resets it;
     * onCreate always starts it at false.
     */
    private boolean               needsPlaylistRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean               retainingInstance;
    /**
     * Created in onCreate from R.id.recycler and used without null checks in several handlers, so
     * the layout must provide that view.
     */
    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh item; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem              refreshMenuItem;
    /**
     * Records that the refresh progress should be shown once the menu item exists;
     * onCreateOptionsMenu honours it, and the bundle keeps it across rotation.
     */
    private boolean               startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is true whenever the playlist is
     * expandable.
     */
    private boolean               needRefreshAction;
     /**
      * True while the info dialog is open, cleared by its OK button or by cancelling it; it is
      * saved so onCreate can tell that the dialog was open.
      */
     boolean               showingTrackInfo;
    /**
     * The list shown by the adapter; after onServiceConnected it can be the very same instance the
     * service plays, so changes to one show in the other.
     */
    private Playlist              playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask         downloadTask;
    /**
     * These views are found lazily and cached; onStop drops seekBar and trackTitleView so the next
     * use looks them up again.
     */
    private SeekBar               seekBar;
    private TextView              currentTimeView;
    private TextView              totalTimeView;
    private TextView              trackTitleView;
    private ImageButton           playButton;
    private ImageButton           pauseButton;
     /**
      * Color.WHITE here means not yet resolved; onCreate replaces it with
      * ColorResolver.resolve(this) on the first pass.
      */
     int                   defaultColor = Color.WHITE;
    /**
     * -1 means no request pending; these two remember which sound type and which track position a
     * permission flow is for while dialogs, the settings screen and the permission prompt run.
     */
    private int pendingRequestCode                  = -1;
    private int pendingTrackIndex                   = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType                   = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the one still showing instead of
     * queueing behind it.
     */
    private Toast toast                             = null;
    /**
     * Tint colors for the player controls; applyToolbarColors recomputes both, so these initial
     * values apply only until then.
     */
    private int activeColor                         = 0xDFFFFFFF;
    private int inactiveColor                       = 0xDFFFFFFF;
    /**
     * bindPending turns true as soon as bindService is called and serviceBound once it connects;
     * onStart binds only when both are false, and onStop unbinds when either is true, because a
     * bind that has not yet connected must still be unbound.
     */
    private boolean serviceBound                    = false;
    private boolean bindPending                     = false;
    /**
     * These flags gate both the context-menu entries and the actions run when those entries are
     * chosen.
     */
    private boolean  ringtoneEnabled           = true;
    private boolean  notificationSoundEnabled  = true;
    private boolean  alarmSoundEnabled         = true;
    private boolean  shareEnabled              = true;
    private boolean  shareInActionBar          = true;
    /**
     * Flipped by the blinkHelper runnable on every tick.
     */
    private boolean    blinkVisible                = false;
    /**
     * Created during construction, so it posts to the thread that built the activity; background
     * metadata callbacks use it to run dialog work there.
     */
    private final Handler handler                  = new Handler();
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int lastRotation                       = -1;

    /**
     * Connects to AudioService. The framework calls onServiceConnected on the main thread after
     * bindService from onStart or playTrackAt succeeds, so the view updates below need no handler.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder from this process, so the service object is used
            // directly.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            // From here on audioService is non-null, which updateSeekBar and the indicator updates
            // below rely on.
            serviceBound = true;

            // Enables the seek bar and sets its range and position only if the service is playing
            // this activity's playlist; otherwise it stays disabled.
            updateSeekBar();

            // A service that was paused before the bind gets the blinking time display back
            // without waiting for a new STATE_CHANGED broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // Give the service this activity's playlist, or take over the service's playlist
            // when it is the same one.
            if (playlist != null && audioService != null) {
                // An empty service is given this list with auto-play off; a service playing some
                // other non-empty list is left alone, and neither branch below runs.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // With an equal list in the service, the activity adopts the service's
                    // instance, so the current index and playback state shown in the rows are the
                    // ones the service changes; the adapter is switched to that same instance.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh starts the first track once the service is available, then the
                // flag is reset so it happens only once.
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Both indicators are drawn from the stored preferences rather than from the service,
            // since those are what getShuffleMode and getRepeatMode read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference gives the cache service object
            // directly.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            // Asks the cache service for the cache data file of this activity by its fixed name.
            audioCacheService.requestFile("Audio233717_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A running download task is dropped along with the connection.
            downloadTask = null;
        }

    };

    /**
     * Each tick flips currentTimeView between visible and invisible. blinkVisible starts false, so
     * the first tick hides the time and the next shows it; the callers that stop the timer set the
     * view back to VISIBLE themselves.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Update the slider seek bar to the current position of the player.
     */
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and time text to the service position and reposts itself every 1000
        // ms while the service is playing; once playback stops it does not repost, and
        // updateSeekBar starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is available, so the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the shared checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable()            { return parentChecker.isReachable(this, "material"); }
    /**
     * The class names come from the string-array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray()      { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()            { return "Audio".toLowerCase() + "_event"; }

    /**
     * Builds the controls, restores saved state, then picks the playlist source: a manager that is
     * already busy, a manager load for an expandable list, or a direct build from the resources.
     * The order matters because the restored showingTrackInfo and trackInfoItem values decide the
     * load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233717_activity_title);

        // Inflates the music_controls layout into the stub; with NO_ID the inflated root keeps the
        // id from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need their listener.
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
        // Any control the layout lacks is skipped, so a layout without some buttons still works.
        ImageButton imgb = (ImageButton)findViewById(R.id.prev);
        if (imgb != null) {
            imgb.setOnClickListener(this);
        }
        imgb = (ImageButton)findViewById(R.id.next);
        if (imgb != null) {
            imgb.setOnClickListener(this);
        }
        imgb = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgb != null) {
            imgb.setOnClickListener(this);
        }
        imgb = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imgb != null) {
            imgb.setOnClickListener(this);
        }

        // Fixed size is allowed because the rows do not change the size of the RecyclerView
        // itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first pass resolves the color; a value already changed from WHITE is kept.
        if (defaultColor == Color.WHITE) {
            defaultColor = ColorResolver.resolve(this);
        }

        // True when the restored state shows a running info fetch or an open info dialog; it is
        // only used to choose the load age below.
        boolean debugShowProgressTrackInfo = false;
        if (savedInstanceState != null) {
            // Everything below is read only when recreating; a fresh start keeps the field
            // defaults.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            // restore the item that is being queried, or has already been queried
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved trackInfoItem means a fetch was still running when the state was saved,
            // which counts the same as an open dialog.
            debugShowProgressTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    STATE_TRACK_INFO_DESC);
            // A missing scroll value falls back to 0, the top of the description.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            // restore the text in the title that shows status information
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The status title is written back at once so the line does not flash empty before the
            // service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These two decide in onCreateOptionsMenu whether the refresh item is kept and whether
            // its progress starts at once.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_REFRESH_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_PLAYLIST_EXPANDABLE);

            // -1 for either value means that no permission flow was pending when the state was
            // saved.
            pendingRequestCode = savedInstanceState.getInt(STATE_PENDING_PERMISSION_TYPE, -1);
            pendingTrackIndex = savedInstanceState.getInt(STATE_PENDING_TRACK_INDEX, -1);
        }

        // Always reset here, so a restart does not auto-start the first track from a stale flag.
        needsPlaylistRefresh = false;
        // The manager is idle, so this activity starts the loading itself or builds the list
        // directly.
        if (!Audio233717_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist is not being refreshed currently.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233717_track_types,
                    R.array.Audio233717_track_files);
            // Keeping the refresh item lets the user force an expansion. The load age is 86400000
            // ms, which is 24 hours, on a normal start; the manager answers with PLAYLIST_LOADED,
            // or with PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // load without an age limit while track info is being shown
                loadPlaylist(!showingTrackInfo && !debugShowProgressTrackInfo ? 86400000L : 0L);
            } else {
                // The Playlist can be built from the array resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The asset folder string also appears in expandPlaylist and as the fallback in
                // onPrepareDialog; all three must match for asset paths to resolve.
                builder.folder = "Audio233717/playlist_716162_245788_233717";
                // Reads four parallel arrays: files, titles, descriptions and track types.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio233717_track_files,
                        R.array.Audio233717_track_titles,
                        R.array.Audio233717_track_descriptions,
                        R.array.Audio233717_track_types);
                // Shuffle and repeat come from the stored preferences so a rebuilt list keeps the
                // choices the user made; ownerClassName ties the list to this activity class.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();

                // Creates the adapter on the first call, or gives the existing one the new list,
                // and restores the saved scroll position.
                this.refreshList();
            }
        } else {
            // The manager is already busy, so no new request is sent; only a fresh start computes
            // expandability, while a restore keeps the saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233717_track_types, R.array.Audio233717_track_files);
            }

            // A service is already working on the playlist.
            if (Audio233717_PlaylistManager.isExpanding(this)) {
                // The progress shows at once if the menu item exists, or is deferred through
                // startProgressWhenReady until it does; the PLAYLIST_EXPANDED or ERROR broadcast
                // hides it.
                showRefreshAction();
            }
        }
        // The hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display can be null, so lastRotation can keep its -1 default.
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 as an int equals Color.WHITE (0xFFFFFFFF), so this call takes the branch that reads
        // the active color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Asks the playlist manager service to load the stored playlist if it is no older than maxAge
     * milliseconds. The answer is a broadcast that PlaylistManagerReceiver handles while it is
     * registered, from onStart to onStop.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233717.PlaylistManager.action.LOAD",
                null, this, Audio233717_PlaylistManager.class);
        // The same file name is used by savePlaylist and expandPlaylist.
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hand a newly loaded or expanded playlist to the audio service, keeping the service's
     * current track selected in it when the service holds the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. If the service holds no list yet,
        // the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.resetSeed();
                // When the service already holds this activity's own list instance, the index
                // lookup is skipped and only the playback state is copied.
                if (!currentPlaylist.isSameInstance(playlist)) {
                    // The service plays some other list, so its playlist is left as it is.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // the current track's index could have changed
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the item the service is
                    // playing. Otherwise the item is looked up in the new list, first as an item
                    // and then by URL; for example, if expansion moved the playing track from
                    // position 3 to 5, the lookup returns 5.
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(
                                    currentPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                // try again based on URL
                                currentIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the playback state lets the rows of the new list show the track as
                // playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset each time the service gets a list, as at every other hand-over
            // in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded list replaces the local one, keeps the
     * stored shuffle and repeat choices, goes to the service, and redraws the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Computed before the playlist field is replaced, so it compares the service with the
            // old local list: the new list is handed over only if the service had none or was
            // playing the previous version of this list.
            boolean updateServicePlaylist =
                audioService != null
                && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.Audio233717.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The modes stored in the preferences override whatever modes the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through its static current-playlist slot, not
                // through the intent.
                Playlist newPlaylist = Audio233717_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track selected in the new list before the rows
                    // are redrawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again at once; the expand path needs no save here
                    // because expandPlaylist sends SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // After a load while this list is paused in the service, the time display
                    // starts blinking again.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if ("com.melvitec.birdsong.international.Audio233717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored list was usable, so a full expansion from the resources follows; its
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.melvitec.birdsong.international.Audio233717.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio233717_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // As for a load, the service's playing track is kept selected before the
                    // hand-over.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden even when no list arrived, so the spinner does
                // not stay on.
                hideRefreshAction();
            } else if ("com.melvitec.birdsong.international.Audio233717.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.melvitec.birdsong.international.Audio233717.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; Enum.valueOf throws
                // IllegalArgumentException for an unknown name. Only ERROR_EXPANDING hides the
                // refresh progress.
                String statusStr = intent.getStringExtra(
                        "com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into control updates; it is registered in onStart for five
     * actions and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // events from another list do not change these controls.
            if (isPlaylistPlaying()) {
                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
                    intent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);

                    // A missing or unknown STATE name is ignored.
                    if (stateStr == null) {
                        // A missing STATE extra leaves the controls as they are.
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    // Enum.valueOf throws IllegalArgumentException for a name it does not know,
                    // which is caught and treated like a missing extra.
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(stateStr);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Each state sets the play or pause button, the seek bar and the blinking
                    // time; only Paused starts the blinking, and every other handled state stops
                    // it and shows the time.
                    switch (playbackState) {
                        case Stopped:
                            // onStop drops the cached seekBar, so it is looked up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the title unless it already shows the no_track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // The title switches to the new track as soon as it starts preparing,
                            // before it plays.
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar sets the duration and restarts the one-second
                            // progressUpdater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null)
                                blinkHelper.start();
                            break;
                        default:
                            break;
                    }

                    // Redraws every row so the playing, paused or stopped marks follow the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar jumps to the reported position and the time text follows; with
                    // no cached seek bar both are skipped.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra(
                                "com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra(
                            "com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text is blanked when
                    // the service is stopped and the title is not already no_track, so a stopped
                    // player shows an empty title rather than a stale one.
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (audioService != null
                                && audioService.getPlaybackState()
                                   == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.melvitec.birdsong.international.broadcast.ERROR".equals(action)) {
                    // Errors from the service are shown in the title line; a missing message
                    // leaves it unchanged.
                    String errorMsg = intent.getStringExtra(
                            "com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()  { return false; }

    //region Getters
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio233717_activity_title); }
    /**
     * Fixed type label reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()  { return "Audio";            }
    @Override
    protected boolean isDetailActivity()            { return false; }
    @Override
    protected boolean isToolbarEnabled()            { return true; }
    //endregion

    private String getSoundTypeName(int soundMask) {
        // Gives the label used in the toast texts; values other than the three RingtoneManager
        // types throw, so callers pass only those.
        switch (soundMask) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundMask);
        }
    }

    /**
     * Stores the pending request, then asks the user to confirm opening the system write-settings
     * screen. OK starts that screen, and the result comes to onActivityResult; Cancel or backing
     * out of the dialog clears the pending request.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // display confirmation dialog about using permissions to Write settings
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS opens the page of the app named by this
                        // package URI.
                        intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog with back or a tap outside clears the pending request just like
        // Cancel.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogListener, onCancelListener);
    }

    /**
     * The second stage of setting a sound. If storage write permission is missing, it shows a
     * rationale dialog when the platform asks for one, or otherwise requests the permission, with
     * the answer in onRequestPermissionsResult; if it is already granted, it sets the sound at
     * once and clears the pending values.
     */
    private void requestWritePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // check for permission
        int permissionCheckResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
            // A rationale is wanted after the user has refused once; the request then runs only
            // after the user confirms the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // display confirmation dialog about using permissions to access storage
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode, set at the top
                                // of this method, so the permission answer maps back to the same
                                // sound type.
                                ActivityCompat.requestPermissions(Audio233717.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                         pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale dialog drops the pending request.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogListener, onCancelListener);
            } else {
                // Request the permission. Result returned in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission already exists
            switch (requestCode) {
                // Maps the request code to its RingtoneManager type; any other code sets nothing.
                case REQUEST_CODE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The flow has finished, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
     * without one. This hides the ringtone menu entry and refuses ringtones on such devices.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) the write-settings permission is granted at install, so no check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Update the device setting so the user can select one audio file from the playlist to play
     * as a specific sound, such as ringtone, notification, or alarm sound.
     * @param position Index in the items array for the audio file to use.
     * @param type One of: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or
     *             RingtoneManager.TYPE_ALARM. Live streams cannot be selected.
     */
    private void setAsSound(int position, int type) {
        // Checks run in order: external storage must be mounted, the position must be valid, the
        // track must not be a live stream, and a ringtone needs a phone; each failure only shows a
        // toast.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid position yields null and the could-not-get-item toast.
            AudioItem trackItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else  if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    // A ringtone is refused on a device without a phone, while notification and
                    // alarm sounds are still allowed.
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The result arrives in the SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service gets the item, the playlist folder that locates its file, and
                    // the sound type.
                    intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found on first use and cached; a layout without it makes this a no-op.
     */
    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; the blink timer and the receiver also use the cached
     * field.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Builds share text from a track. With title "T", artist "A" and year "Y" but no album, the
     * text is "T (A, Y)", then a space and the URL if the item has a shareable one. Without a
     * title the URL alone is used, and it is not checked for shareability. The result is always
     * wrapped in the listening_to string, even when empty.
     */
    private String getNowPlayingText( AudioItem trackItem) {
        String nowPlaying = "";
        if (trackItem != null) {
            if (trackItem.title != null && trackItem.title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = trackItem.title;
                // The parentheses are added only when at least one of artist, album or year is
                // present, with ", " between those present.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                if (trackItem.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += trackItem.url;
                }
            } else if (trackItem.url != null && trackItem.url.length() > 0){
                // The fallback needs a non-empty URL; otherwise the text inside listening_to stays
                // empty.
                nowPlaying = trackItem.url;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Called by the metadata listeners when a fetch ends. It clears the pending fetch at once,
     * then posts the work to the handler so the dialogs change on the thread that owns them.
     */
    void showTrackInfo( final AudioItem forTrackItem,
                                final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, so the next fetch
                    // creates it anew and onPrepareDialog starts a new task.
                    Audio233717.this.removeDialog(Audio233717.DIALOG_PROGRESS_TRACK_INFO);
                    // No metadata, or the shared empty instance compared by reference, shows only
                    // the item title and an empty trackInfoShoutcast, which hides that section.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = forTrackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title follows the item title after a blank line.
                        if (trackMetadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = forTrackItem.title + lineSeparator + lineSeparator
                                    + trackMetadata.getStreamTitle();
                        } else {
                            trackInfoTitle = forTrackItem.title;
                        }
                        // The status block gives online or offline from a non-zero online value,
                        // then current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast = (trackMetadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSeparator + getString(
                                R.string.metadata_current_listeners,
                                trackMetadata.currentListeners,
                                trackMetadata.uniqueListeners) + lineSeparator + getString(
                                R.string.metadata_peak_listeners,
                                trackMetadata.peakListeners) + lineSeparator + getString(
                                R.string.metadata_max_listeners,
                                trackMetadata.maxListeners) + lineSeparator + getString(
                                R.string.metadata_bitrate,
                                trackMetadata.bitrate);
                    }
                    // Artist, album and year are set to empty here, so onPrepareDialog hides those
                    // rows for info shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = forTrackItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog, which runs inside it, fills the
                    // rows.
                    showingTrackInfo = true;
                    Audio233717.this.showDialog(DIALOG_TRACK_INFO);

                    Audio233717.this.isDifferentFromLastHtml(forTrackItem.url);
                }
            });
        }
    }

    /**
     * Shows exactly one of the two buttons. The pause button appears only when the caller reports
     * playing and the service holds this list, so another list playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super saves the managed dialogs and views first; the fields below add what this class
        // needs.
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending, since onCreate reads the presence of this key as
        // a fetch to resume.
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll position is read from the open dialog; when the dialog is closed the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putInt(STATE_PENDING_PERMISSION_TYPE, pendingRequestCode);
        outState.putInt(STATE_PENDING_TRACK_INDEX, pendingTrackIndex);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * False for a null URL or one equal to lastBadHtml. For example, once a stream URL is stored
     * as lastBadHtml, asking for its info again shows empty metadata instead of fetching again.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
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
     * Only an expandable playlist is refreshed here. A status of EXPANDED runs a new expansion,
     * SAVED reloads the file with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio233717_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs each time the activity becomes visible. It binds the service unless a bind is live or
     * pending, registers the three receivers if they are not registered yet, and refreshes the
     * seek bar; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action and PLAYER_TYPE 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service when it is not running.
            Intent intent = new Intent("com.melvitec.birdsong.international.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // One filter carries all five service actions that AudioServiceReceiver tests for.
            IntentFilter intentFilter = new IntentFilter(
                    "com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registration goes through AudioCacheService.registerAppReceiver; onStop removes
                // the receiver with unregisterReceiver.
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, intentFilter);
            }
        }

        // The filter covers every result the manager broadcasts for this activity, including
        // PLAYLIST_SAVED, which the receiver ignores.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melvitec.birdsong.international.Audio233717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233717.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, intentFilter);
            }
        }

        // If the bind has not completed yet, this disables the seek bar; onServiceConnected calls
        // it again.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and, when a list exists, its playback state and current
        // index.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, updates the indicator,
     * stores the mode under PLAYLIST_MODE, and shows the toast text if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When both fields refer to one instance, the list is shuffled only once, in the block
            // above, not twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // make sure it is not the same as the local playlist
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the next getShuffleMode call already reads the new
        // value.
        SharedPreferences prefs = getSharedPreferences(
                "com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToastMessage(toastText);
        }
    }

    /**
     * The service receives the mode through its own setter, while the local list's field is set
     * directly; the indicator and the stored REPEAT_MODE follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToastMessage(toastText);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to "OFF"; with nothing stored the
     * result is OFF. An unknown stored name makes Enum.valueOf throw. The fallbacks to the list,
     * the service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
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
     * Same pattern as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks
     * apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache scan, unbinds, unregisters the three receivers, drops cached
     * views and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipping the save while the manager is busy keeps an older list from overwriting the
            // one it is about to write.
            if (!Audio233717_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A bind requested but not yet connected is also unbound, so no connection outlives the
        // stop.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // This also clears startProgressWhenReady, so a deferred progress request does not survive
        // the stop.
        hideRefreshAction();
    }

    /**
     * Runs every time the menu is shown, so the checked shuffle and repeat entries always follow
     * the stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu modeMenu = modeMenuItem.getSubMenu();
            if (modeMenu != null) {
                int checkedItemId
                        = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem checkedItem = modeMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatMenuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A repeat mode without a menu entry falls back to checking the off entry.
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(repeatMenuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInActionBar the share entry is shown as an action button with its icon;
        // otherwise it is removed.
        if (shareInActionBar) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for an expandable list; a progress request that came
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for the entries handled here; the shuffle entries, and the repeat entries when
     * there is no list, report false, so the item is also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // The share text prefers the service's current track: its title unless it is
                // no_track, plus the URL if shareable. Without a service track it uses the local
                // list's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to,
                        ColorResolver.resolve(this, defaultColor)) : nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Stop goes to the service as a start command with its stop action; a missing service
            // makes it a no-op.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            // Stores the scroll position first, then starts a full expansion, which also shows the
            // refresh progress.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat entries take effect only when a list exists.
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
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the content is
     * filled, or the fetch started, in onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in infoDialogView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both closing paths clear showingTrackInfo, so a later save does
                                // not reopen the dialog on restore.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the running task, forgets the item, and removes the
                // dialog so a later request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog it shows each section only when its text is non-empty. For the progress
     * dialog it starts the fetch for trackInfoItem; because this runs whenever the managed dialog
     * is shown, the fetch also starts again when the dialog is restored with trackInfoItem read
     * back from the bundle.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The rows are filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleView = (TextView)infoDialogView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);
                // Heading, divider line and text of each section are shown or hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied only when a description is present,
                        // since the description is what makes the view scroll.
                        final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the text has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posting waits until the new text has been laid out;
                                    // scrolling before that would clamp to the old height.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_TRACK_INFO) {
            // Read into a final local so the callbacks below keep this item even after the field
            // is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream already known to give an unusable page gets empty metadata at once
                    // instead of a new fetch.
                    if (isDifferentFromLastHtml(item.url)) {
                        trackInfoItem = item;
                        // the listener also keeps a bad stream page as lastBadHtml
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio233717FetchListener(this, item));
                        trackInfoTask = shoutcastTask;
                        // The task fetches the stream URL in the background and reports to the
                        // listener, which leads to showTrackInfo.
                        shoutcastTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // shows the info with the file's tags (artist, album, year)
                    TrackInfoListener callback = new Audio233717TrackInfoListener(this, item);
                    // Asset tracks are read from the packaged files through a file descriptor; any
                    // other track is fetched by URL.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : "Audio233717/playlist_716162_245788_233717";
                            // For example, folder "F" and url "a.mp3" give "F/a.mp3"; a null or
                            // empty folder leaves the url as is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; then the task is dropped and basic info is shown
                            // instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // The pending fetch is forgotten before the fallback, so a save does
                            // not resume it.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks are fetched from their URL in the background, with the
                        // same listener as assets.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // no item: the dialog is removed and a toast tells the info can't be had
                handler.post(new Audio233717UnableToGetInfoTask(this));
            }
        }
    }

    /**
     * Only the first grant result counts. A grant for one of the three sound codes sets the sound
     * for pendingTrackIndex; any other code goes to super. The pending values are cleared in every
     * case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the write-settings screen continues a pending request to the storage
     * permission stage if writing is now allowed, and drops it otherwise; super still sees every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a request cleared meanwhile is not resumed.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list.
     * Previous and next go to the service while it holds this list; otherwise they only move the
     * local current index and redraw. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK
     * and ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service always gets this list before playing, so pressing play switches
                    // it over from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying makes sure audioService is non-null before it is used here.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass()));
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL tells the playlist that the user moved it, as opposed to an automatic
                    // advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each press moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // Tests whether the service holds an equal playlist, not whether it is playing: a paused
        // or stopped service on this list also returns true.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks each playlist item's cache entry against the cached files and the player state.
     */
    final class CacheRefreshTask extends AsyncTask {
            /**
             * The activity whose fields are read; the scan runs on a worker thread and reads them
             * without locks.
             */
            Audio233717 activity;

        /**
         * Walks the list, stopping early if cancelled, and aligns each item's cache entry with the
         * cache settings and the service state; it returns true if any entry changed so
         * onPostExecute redraws the rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemChanged;

            // Without a list or a bound cache service nothing is checked and no change is
            // reported.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCachedFiles = CachePreferences.isCacheEnabled();
                boolean resumeQueuedDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current one, so no row counts as current.
                    AudioItem currentItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    itemChanged = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            // Only items the cache knows are adjusted; unknown URLs are skipped.
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // An entry keeps its complete flag only when caching is enabled
                                // and its file still exists at the cache path.
                                boolean mustBeCached = keepCachedFiles
                                        && activity.audioCacheService != null
                                        && itemUrl != null && itemUrl.length() > 0
                                        && new File(
                                        activity.audioCacheService.getFilePath(itemUrl))
                                        .exists();
                                if (cacheItem.complete && !mustBeCached) {
                                    activity.audioCacheService.setComplete(itemUrl, false);
                                    itemChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued entry restarts its download
                                // unless the item is not downloadable or is a live stream.
                                if (resumeQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentTrack)) {
                                    // A row still marked playing or streaming that is not the
                                    // current track of this list is reset to STOPPED.
                                    activity.audioCacheService.setStatus(
                                            itemUrl,
                                            CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            if (isSamePlaylist && isCurrentTrack) {
                                // The current track takes STREAMING or PLAYING from the service,
                                // or PAUSED; a stopped service leaves its status as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                itemUrl, CacheItem.CacheState.STREAMING);
                                        itemChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                itemUrl, CacheItem.CacheState.PLAYING);
                                        itemChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            itemUrl, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the complete flags are checked against the files on
                    // disk.
                    int itemCount = activity.playlist.size();
                    itemChanged = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.audioCacheService.hasItem(itemUrl)
                                    && activity.audioCacheService.getItem(itemUrl).complete) {
                                boolean mustBeCached = keepCachedFiles
                                        && activity.audioCacheService != null
                                        && itemUrl != null && itemUrl.length() > 0
                                        && new File(
                                        activity.audioCacheService.getFilePath(itemUrl))
                                        .exists();
                                if (!mustBeCached) {
                                    activity.audioCacheService.setComplete(itemUrl, false);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                itemChanged = false;
            }

            // The result is returned as an Object because the task uses raw types.
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean)result;

            // No redraw after a cancel or without a change.
            if (!isCancelled() && itemChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Update the SeekBar position and the time texts from the service state.
     */
    void updateSeekBar() {
        // Looked up again each call because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is disabled unless the service holds this list, so the user cannot seek
            // another list's track from here.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The duration sets the seek bar's range, so progress values are in the same
                    // units as the positions from the service.
                    int mediaDuration = audioService.getDuration();
                    seekBar.setMax(mediaDuration);

                    // The title is written only when no view is cached, which is the case after
                    // onStop or playTrackAt clear it.
                    if (trackTitleView == null) {
                        String nowPlayingText = audioService.getCurrentTitle();
                        setTrackTitle(nowPlayingText);
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // total duration might be -1 when streaming
                    int totalDuration = audioService.getDuration();
                    // A streamed track can report -1 as its duration, and then the total time
                    // shows 0:00.
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the periodic updater; it stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // No track loaded: the bar goes back to the start.
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only drags by the user seek, and only while
                // this list is in the service; the time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean isFromUser) {
                        if (isFromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The buttons follow the service's playing flag, limited again to this list by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action. Each sound entry first
     * checks the write-settings permission and then the storage permission, so on API 23 without
     * write access, choosing ringtone for position 4 runs requestSettingsPermission(1, 4), the
     * settings screen, onActivityResult, requestWritePermission(1, 4), and finally setAsSound(4,
     * TYPE_RINGTONE).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id carries the playlist position, as set in onCreateTrackContextMenu, and the group id
        // selects the action. NO_POSITION (-1) is passed to super.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            handled = true;
            switch (item.getGroupId()) {
                // Disabled entries do nothing, but the selection still counts as handled.
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_CODE_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_CODE_ALARM_SOUND, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
                        }
                    }
                    break;
                // The share text is built from the chosen row, not from the playing track.
                case MENU_SHARE:
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        String nowPlaying = "";
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                nowPlaying = getNowPlayingText(trackItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying
                                            = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                // Records the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for it.
                case MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Downloads and plays when done (AUTOPLAY true). Without a bound cache service the
                // same request goes as an intent to AudioCacheService; items that cannot be
                // downloaded and live streams are skipped.
                case MENU_DOWNLOAD2: {
                    // download and play when done
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url,
                                        false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI",
                                        trackItem.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as the entry above but with AUTOPLAY false, so the file is only stored.
                case MENU_DOWNLOAD: {
                    // download without playing
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url,
                                        false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI",
                                        trackItem.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // The deletion goes to the bound cache service, or else to AudioCacheService as a
                // DELETE intent.
                case MENU_DELETE: {
                    // delete a downloaded audio file from the cache
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(trackItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.melvitec.birdsong.international.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI",
                                        trackItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one this does nothing.
                case MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                }
                // For the current track of this list in the service, playback seeks to 0 and the
                // saved progress is reset; for any other track only the saved progress is reset.
                // The rows are redrawn only if something changed.
                case MENU_START_FROM_BEGINNING: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUrl(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUrl(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Both play entries call playTrackAt the same way.
                case MENU_START_PLAYING: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_START_STREAMING: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only on the current track of this list in the service; on any
                // other row they do nothing.
                case MENU_PAUSE: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                case MENU_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            // NO_POSITION (-1) items belong to the base class.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Cancels a running info fetch and drops the service reference and the pending item; the blink
     * timer is stopped so it no longer touches the views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    /**
     * Asks the manager to save the current list to PLAYLIST_FILENAME. The list travels through the
     * manager's static current-playlist slot, so it is stored there before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233717.PlaylistManager.action.SAVE",
                null, Audio233717.this, Audio233717_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio233717_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows a Toast message for a short duration. The message is not displayed if null or an
    // empty String "" is passed into this method.
    private void showToastMessage(String message) {
        // null and the empty string show nothing.
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text; later calls only change the text and show
            // it again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts a full expansion from the resource arrays. An empty list carrying the folder, stored
     * modes and owner class is placed in the manager's slot first, the array ids and file name go
     * with the intent, and SAVE_AFTER_EXPANDING makes the manager save the result; the refresh
     * progress shows until PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, so it does not hold this activity.
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233717.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio233717_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio233717/playlist_716162_245788_233717";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio233717_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the tracks list to resource.
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233717_track_files);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233717_track_titles);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233717_track_descriptions);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233717_track_types);

        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expanding is why the PLAYLIST_EXPANDED branch of the receiver does not save
        // again.
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and menu listener, or
     * gives the existing adapter the new list. It then scrolls to the saved "listIndex" and
     * handles a pending refresh.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this,
                        playlist, R.layout.audio_list_row_audio233717));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The index comes from savePreferences; 0 is used when none was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                // sameAudioItem is true when the service already holds an equal list.
                boolean sameAudioItem = playlist.isSamePlaylist(audioService.getPlaylist());
                // With a pending refresh, the first track is started if the service is stopped,
                // or paused on another list.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameAudioItem)) {
                    // A pending refresh starts track 0 only if the service is stopped, or paused
                    // on a different list; a list that is playing is not interrupted.
                    playTrackAt(0);
                }
                // The flag is reset whether or not a track was started.
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row as "listIndex", plus the list's playback state name and
     * current index when a list exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // Find the index of the first visible view
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible; 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Expands the refresh action view when the menu item exists; otherwise it sets the flag that
     * onCreateOptionsMenu uses to show it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred request is cancelled too.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A body color of WHITE is not used as the background of the controls; any other value is
     * stored and applied to the music_controls layout. The title color then goes through
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        // The swatch color is used as the background of the player controls.
        if (bodyTextColor != Color.WHITE) {
            toolbarColor = bodyTextColor;
            LinearLayout llColor = (LinearLayout)findViewById(R.id.music_controls);
            if (llColor != null) {
                llColor.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Apply the color via some color filters on the ImageViews.
     */
    private void applyToolbarColors(int newTitleColor) {
        // A title color other than WHITE becomes the active color; WHITE, which is -1 as an int,
        // means none was given, and the toolbar theme's text color is used if the theme attribute
        // resolves.
        int toolbarTheme;
        if (newTitleColor != Color.WHITE) {
            activeColor = newTitleColor;
        } else {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                        this, toolbarTheme));
            }
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // inactive variant when the theme attribute resolves.
        inactiveColor = activeColor;

        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(
                    this, toolbarTheme), activeColor);
        }

        // icons
        ImageView imgButton = (ImageView)findViewById(R.id.play);
        // Play, pause, previous, next and both time texts get the active color.
        if (imgButton != null) {
            imgButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgButton = (ImageView)findViewById(R.id.pause);
        if (imgButton != null) {
            imgButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView)findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
        txtView = (TextView)findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }

        imgButton = (ImageView)findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgButton = (ImageView)findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; their update methods switch them to
        // active when the mode is on.
        imgButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            imgButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgButton != null) {
            imgButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        txtView = (TextView)findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
    }

    /**
     * Update the shuffle indicator to reflect whether the playlist is in Shuffle mode or not.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
        // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL or any other value
        // resets the shuffle drawable and tints it inactive.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (newShuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (newRepeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int themePrimaryColor = ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary);
                    repeatImageView.setColorFilter(themePrimaryColor);
                    // This second filter replaces the primary-color filter set just before, so
                    // ALL_TRACKS ends up tinted with activeColor.
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener runs when the dialog is dismissed without a button.
     */
    private void showConfirmDialog(String message,
            android.content.DialogInterface.OnClickListener dialogListener,
            android.content.DialogInterface.OnCancelListener onDismissListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(
                message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(onDismissListener).create().show();
    }

    /**
     * Negative positions, such as NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            // analytics
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the position in the list, then, if the adapter has an item there and a service is
     * bound, hands this list to the service and asks it to play that index. Without an adapter
     * item nothing plays, although the list's current index has already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, Audio233717.this, audioService.getClass());
                // The service picks the track by TRACK_INDEX, which is why the list is handed over
                // first.
                intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached view makes updateSeekBar write the new title.
                trackTitleView = null;

                // If no bind is live, the play intent is also used to bind, so later broadcasts
                // and seek updates reach this activity; a live bind updates the seek bar at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Set the text that shows the title of the track or status information.
     */
    private void setTrackTitle(String nowPlayingText) {
        // The text is stored even when the view is missing, so it is saved and restored with the
        // bundle.
        statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Each entry carries the position as its item id and the action as its group id, which
     * onContextItemSelected reads back. An invalid position adds no entries; a null item still
     * gets a header but no track-info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasCellularPhone()) {
                    menu.add(MENU_RINGTONE, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                    menu.add(MENU_NOTIFICATION_SOUND, position,
                            Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_ALARM_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout audio_main is used as the content view of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
