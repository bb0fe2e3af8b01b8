/*
 * Runs a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService by starting it with play, pause, stop, skip and
 * rewind action intents. Tracks come straight from resource arrays, or, when Playlist.isExpandable
 * says so, through Audio233706_PlaylistManager, whose LOADED and EXPANDED broadcasts reach
 * PlaylistManagerReceiver and replace the activity's playlist. Shuffle and repeat modes live in
 * one shared preferences file and are pushed to the playlist, the service's playlist and the
 * indicator buttons together. Context menu items open track info dialogs, start cache downloads
 * through AudioCacheService, or set a track as ringtone, notification or alarm sound once the
 * write-settings and storage permissions are held. onStart binds the service and registers three
 * receivers, and onStop undoes all of it.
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

public class Audio233706 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not resolved yet; onCreate fills it once from ColorResolver.resolve, so a value
     * already set is kept.
     */
    int themeColor = -1;
    /**
     * Swatch color from onToolbarSwatchReady, copied onto the bottom music controls bar so both
     * bars match.
     */
    private int toolbarColor;
    /**
     * Set true in onRetainCustomNonConfigurationInstance when the activity is torn down for a
     * configuration change, and reset to false in every onPause.
     */
    private boolean configChangeRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Activity's own playlist. It stays null until loading finishes on the expandable path.
     * onServiceConnected can swap it for the service's instance, and the playlist manager
     * broadcasts can swap it for the manager's.
     */
    private Playlist playlist;
    /**
     * Cleared in onCreate; while true, refreshPlaylistView and onServiceConnected start track 0
     * and then clear it.
     */
    private boolean pendingTrackRestart;
    private CacheSyncTask cacheSyncTask;
    /**
     * Bound cache service; while null, download and delete requests go to AudioCacheService as
     * startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheLoadTask pendingTask;
    /**
     * Chooses the path for the tracks: through the playlist manager when true, built in place from
     * resources when false. It is kept in the instance state so a recreated activity does not
     * recompute it while a load is running.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item whose action view shows load progress; null before the options menu exists
     * or when the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the menu existed;
     * onCreateOptionsMenu then expands the action view.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Ringtone, notification or alarm request (1, 2 or 3) waiting on a permission step; -1 means
     * none pending.
     */
    private int pendingRequestType = -1;
    /**
     * Track index for the pending sound request; -1 means none. It lives across the permission
     * dialog and the system settings screen and is saved in the instance state.
     */
    private int pendingTrackIndex = -1;
    private static boolean sFirstRun = true;

    /**
     * A single ParentChecker shared by every instance of this class; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sNavigationHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233706_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared checker; the answer decides whether up
        // navigation to a parent screen is offered.
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates are the class names listed in the activity_000_classes string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass onCreate calls setContentView(), so audio_main is inflated before any
        // findViewById below.
        super.onCreate(savedInstanceState);

        // Set title
        setToolbarTitle(R.string.Audio233706_activity_title);
        // Layout
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is null when audio_main has no such stub. Passing -1 (View.NO_ID) to
        // setInflatedId lets the inflated root keep the id from its own layout.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        // Buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
        // lazy lookup, so both paths end up holding the same views.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // audio_main must contain R.id.recycler: playTrackAt, the click handlers and the receivers
        // all call recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set theme color
        if (themeColor == -1) {
            themeColor = ColorResolver.resolve(this);
        }

        // Get member variables from arguments
        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;
        // These keys must match those written in onSaveInstanceState, including the "LastBad7Html"
        // spelling; a key missing from the bundle gives null, false or the given default of -1 or
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a track info fetch was running when the state was
            // saved.
            wasGettingTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            wasShowingTrackInfo = showingTrackInfo;
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status or error text back on the title view right away, before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // Load playlist
        pendingTrackRestart = false;

        // Start loading the list of tracks for the playlist.
        if (!Audio233706_PlaylistManager.isLoadingOrExpanding(this)) {
            // Nothing else is loading the playlist.
            // Get list of tracks.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233706_track_types,
                    R.array.Audio233706_track_files);
            if (playlistExpandable) {
                // Load the expandable playlist through the playlist manager.
                needRefreshAction = true;
                // 86400000 ms is 24 hours. It is sent as MAX_AGE_MILLISECS with the LOAD action.
                // When the restored state shows a track info dialog was open or being fetched, 0
                // is sent instead.
                long maxAgeMillis = 86400000;
                if (wasShowingTrackInfo || wasGettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistService(maxAgeMillis);
            } else {
                // Build the playlist directly from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same asset folder is hardcoded in expandPlaylist and in the track info asset
                // lookup of onPrepareDialog, so all three must change together.
                builder.folder = "Audio233706/playlist_716162_245788_233706";
                Playlist.PlaylistBuilder sourcedBuilder = builder.fromResources(
                        this,
                        R.array.Audio233706_track_files,
                        R.array.Audio233706_track_titles,
                        R.array.Audio233706_track_descriptions,
                        R.array.Audio233706_track_types
                );
                sourcedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the shared preferences, so a rebuilt playlist keeps the user's
                // last shuffle and repeat choice.
                sourcedBuilder.shuffleMode = loadShuffleMode();
                sourcedBuilder.repeatMode = loadRepeatMode();
                sourcedBuilder.ownerClassName = getClass().getName();
                playlist = sourcedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist is loading (or expanding) and will be
            // expanded later (or refreshed).
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233706_track_types,
                        R.array.Audio233706_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, this shows progress now. If the menu does not exist
            // yet, expandRefreshAction only sets startProgressWhenReady.
            if (Audio233706_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay can return null; displayRotation then keeps its initial -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the active tint from the toolbar theme, because no
        // swatch has arrived yet.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Save toolbar color
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            // Transfer toolbar color to the bottom bar
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Request codes 1, 2 and 3 are the requestType values that requestStorageAndSetSound
        // passes to requestPermissions, mapped here to the ringtone, notification and alarm sound
        // types.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not and for codes left to the superclass, so a
        // later result cannot reuse a stale track index; setSoundFromItem reads pendingTrackIndex
        // before this reset.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // 50 is the request code of the system write-settings screen that
        // requestWriteSettingsAndSetSound opens. The outcome is read from canWriteSettings, not
        // from resultCode; when the permission now holds, the flow moves on to the storage
        // permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Configure the necessity/availability of the share action item
        if (showShareMenu) {
            // Share is always shown as a toolbar action with its icon when enabled, and removed
            // from the menu when not.
            MenuItem menuItem;
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Configure the refresh action
        if (needRefreshAction) {
            // The item is kept so expandRefreshAction and collapseRefreshAction can reach its
            // action view later. A progress request that arrived before the menu existed is
            // carried out here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the check marks follow the stored preferences even when
     * the mode was changed with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuItem subItem;
        SubMenu subMenu;
        // Configure the check mark for the shuffle mode submenu
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // Configure the check mark for the repeat mode submenu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                subItem = null;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                // When the service holds a track, the share text describes what the service plays,
                // which may belong to another playlist; otherwise it describes the current item of
                // this screen's playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // The placeholder title the service reports with no track is left out. For
                    // example, title T with a shareable URL U gives listening_to filled with T,
                    // then a space, then U.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                itemHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, so refreshPlaylistView can scroll back to it
                // after the PLAYLIST_EXPANDED broadcast replaces the list.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Not marked as handled; the superclass decides the result.
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Not marked as handled; the superclass decides the result.
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist, the repeat items are left unhandled and go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            }
        }
        // Only items this switch did not mark as handled reach the superclass, including the two
        // shuffle items.
        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success;

        // onCreateTrackContextMenu stores the track index as the item id and the action as the
        // group id, so position is an index into the playlist.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Setting a sound takes two steps: the write-settings permission (Android 6.0 and
                // later), then the storage permission, and only then setSoundFromItem.
                case 1: {
                    // Ringtone
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, position);
                        } else {
                            requestWriteSettingsAndSetSound(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    // Notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, position);
                        } else {
                            requestWriteSettingsAndSetSound(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, position);
                        } else {
                            requestWriteSettingsAndSetSound(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share
                    if (showShareOption) {
                        intent = null;
                        if (playlist != null) {
                            // An index outside the playlist gives a toast instead of a share
                            // intent; nothing is started then.
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String nowPlayingText = buildNowPlayingText(track);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                // showDialog(3) creates the progress dialog, and its onPrepareDialog starts the
                // fetch for pendingTrackInfoItem; the result arrives in onTrackInfoReady.
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(position);
                        if (audioItem2 != null) {
                            // Save in instance
                            pendingTrackInfoItem = audioItem2;
                            // Show progress indicator
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Live streams and items that are not downloadable are skipped. With the cache
                // service bound, download runs directly with autoplay true; otherwise
                // AudioCacheService is started with a DOWNLOAD intent carrying the URL and
                // AUTOPLAY=true.
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(position);
                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem2.url, false, true);
                            } else {
                                // AudioCacheService not running
                                intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", audioItem2.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as group 11 with autoplay false; the break inside the if leaves the switch
                // before the fallback intent is built.
                case 12: {
                    // Download only
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(position);
                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem2.url, false, false);
                                break;
                            }
                            // AudioCacheService not running
                            intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", audioItem2.url);
                            intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; when it is not bound, nothing is sent.
                case 13: {
                    // Cancel downloading
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem2 = playlist.getItem(position);
                        if (audioItem2 != null) {
                            audioCacheService.cancelDownload(audioItem2.url);
                        }
                    }
                    break;
                }
                case 14: {
                    // Play selected track
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Acts only when the service plays this playlist and the chosen row is its current
                // track, so pausing another row does nothing.
                case 16: {
                    // Pause selected track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    // Stop selected track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the chosen row is the service's current track, this seeks to 0 and also
                // resets the cached progress. For any other row, only the cached progress is
                // reset, and only when the cache service is bound. The list is redrawn whenever
                // something changed.
                case 18: {
                    // Start selected track at the beginning
                    boolean needsUpdate = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            needsUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file for the track: directly when the cache service is bound,
                // otherwise through a DELETE intent to AudioCacheService.
                case 19: {
                    // Delete
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(position);
                        if (audioItem2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem2.url);
                                break;
                            }
                            // AudioCacheService not running
                            intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", audioItem2.url);
                            startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups return at once, so success is never set to true for them.
                    return super.onContextItemSelected(item);
                }
            }
            // Any group handled above counts as consumed, even when a flag or a missing playlist
            // meant nothing was done.
            success = true;
        } else {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog dialog2;
        switch (id) {
            // Dialog 2 shows the fetched track info; its view is kept in trackInfoView so
            // onPrepareDialog and onSaveInstanceState can reach the rows and scroll view.
            case 2: {
                // Inflate layout from XML
                trackInfoView = LayoutInflater.from(Audio233706.this).inflate(
                        R.layout.audio_track_info, null);
                // Create the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recording an open dialog, and stops onPrepareDialog from
                                // refilling it.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            // Dialog 3 is the indeterminate progress shown while onPrepareDialog fetches the info.
            case 3: {
                // Create a progress dialog
                dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel fetching the info
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dialog2;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view2;
        View view3;
        TextView textView3;
        TextView textView4;
        TextView textView5;
        TextView textView6;
        TextView textView7;
        // Runs on every showDialog(2). It fills each row from the trackInfo fields that
        // onTrackInfoReady set or onCreate restored.
        if (id == 2) {
            if (!showingTrackInfo)
                return;
            if (trackInfoView == null)
                return;
            // Set title
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Set artist
            view2 = trackInfoView.findViewById(R.id.artist_heading);
            view3 = trackInfoView.findViewById(R.id.artist_line);
            textView3 = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional row (heading, divider line and text) is shown only for a non-empty
            // value and hidden as a group otherwise; the album, year, stream and description rows
            // below work the same way.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(trackInfoArtist);
                    textView3.setVisibility(View.VISIBLE);
                }
            } else {
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            // Set album
            view2 = trackInfoView.findViewById(R.id.album_heading);
            view3 = trackInfoView.findViewById(R.id.album_line);
            textView4 = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(trackInfoAlbum);
                    textView4.setVisibility(View.VISIBLE);
                }
            } else {
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            // Set year
            view2 = trackInfoView.findViewById(R.id.year_heading);
            view3 = trackInfoView.findViewById(R.id.year_line);
            textView5 = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(trackInfoYear);
                    textView5.setVisibility(View.VISIBLE);
                }
            } else {
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            // Set Shoutcast stream info
            view2 = trackInfoView.findViewById(R.id.shoutcast_heading);
            view3 = trackInfoView.findViewById(R.id.shoutcast_line);
            textView6 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(trackInfoShoutcast);
                    textView6.setVisibility(View.VISIBLE);
                }
            } else {
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
            // Set description
            view2 = trackInfoView.findViewById(R.id.description_heading);
            view3 = trackInfoView.findViewById(R.id.description_line);
            textView7 = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                }
                if (textView7 != null) {
                    textView7.setText(trackInfoDescription);
                    textView7.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has laid out the
                    // description; scrolling earlier would be clamped to the unmeasured height.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.GONE);
                }
                if (textView7 != null) {
                    textView7.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The task goes in trackInfoTask so the dialog's cancel listener and onDestroy can
            // cancel it.
            if (pendingTrackInfoItem != null) {
                final AudioItem trackInfoItem = pendingTrackInfoItem;
                if (trackInfoItem.type.isLiveStream()) {
                    // Fetch stream metadata unless this stream already failed
                    String url = trackInfoItem.url;
                    // A stream whose URL equals lastBadHtml skips the network fetch and is shown
                    // at once with empty metadata.
                    if (isDifferentFromLastHtml(url)) {
                        pendingTrackInfoItem = trackInfoItem;
                        // Shows the info, and keeps a bad status page's address in lastBadHtml.
                        MetadataFetchTask.FetchListener listener = new Audio233706FetchListener(this, trackInfoItem);
                        MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                        trackInfoTask = streamTask;
                        String params[] = new String[]{url};
                        streamTask.execute(params);
                    } else {
                        onTrackInfoReady(trackInfoItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackInfoItem;
                    // Shows the info with the file's tags (artist, album, year).
                    TrackInfoListener listener = new Audio233706TrackInfoListener(this, trackInfoItem);
                    // Bundled assets are opened by path inside the playlist folder. For example,
                    // url "a.mp3" with the default folder opens
                    // "Audio233706/playlist_716162_245788_233706/a.mp3"; a null or empty folder
                    // opens the bare url.
                    if (trackInfoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = trackInfoItem.url;
                            String folder = playlist != null ? playlist.folder : "Audio233706/playlist_716162_245788_233706";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            AssetFileDescriptor params[] = new AssetFileDescriptor[]{assetFd};
                            assetTask.execute(params);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // On a failed open, the state is cleared so no stale fetch remains.
                            // Removal is posted so it runs after showDialog has finished showing
                            // the dialog now being prepared.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.could_not_get_track_info_fd,
                                                trackInfoItem.title,
                                                trackInfoItem.url));
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is fetched remotely from its URL.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        String params[] = new String[]{trackInfoItem.url};
                        remoteTask.execute(params);
                    }
                }
            } else {
                // Reached when showDialog(3) runs with no pending item, for example after a
                // restore that carried none; the progress dialog is removed again on the next
                // message loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showToast(getString(R.string.no_item_selected_to_get_track_info));
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save list position
        saveListPosition();

        configChangeRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Update playlist if necessary
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio233706_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference change made elsewhere
        // applies when the user comes back.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        Intent intent;
        // bindRequested blocks a second bindService while the first is still waiting for
        // onServiceConnected; both flags are cleared in onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.melvitec.birdsong.international.audio.action.START", null,
                    this, AudioService.class);
            // The same PLAYER_TYPE extra value, 0, is sent by the play button handler.
            intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen to AudioService broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, intentFilter);
        }

        // Listen to SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, intentFilter);
        }

        // Listen to Audio233706_PlaylistManager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, intentFilter);
        }

        // Set the current position on the seek bar
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio233706_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache synchronization task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Un-bind from AudioService
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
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

        // Forget views
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh progress spinner and clears any deferred request for it.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dialogs
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Audio service
        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save member variables
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is open; otherwise the key is
        // not written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is about to be destroyed
        // due to a configuration change, e.g. device rotation.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            // Play gives the service this playlist before the PLAY intent, so playback starts on
            // this list at its current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the playlist of the audio service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Launch the play action
                    intent = new Intent(audioService.getPlayAction(), null, Audio233706.this, audioService.getClass());
                    intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Issue the pause action
                    intent = new Intent(audioService.getPauseAction(), null, Audio233706.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio233706.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service as REWIND
                // and SKIP. Otherwise only the cursor of this screen's playlist moves, and the
                // list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getRewindAction(), null, Audio233706.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move only in the current playlist
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Audio233706.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getSkipAction(), null, Audio233706.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Advance only in the current playlist
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Audio233706.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
                // new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then OFF
                // again.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Interface method
    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrackAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Interface method
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        // An index outside the playlist gives an empty menu. The ringtone entry also needs a phone
        // radio, and every entry stores the track index as its item id for onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void requestStorageAndSetSound(final int requestType, final int trackIndex) {
        // The request is recorded before any permission check, so onRequestPermissionsResult knows
        // which track to act on once the user answers.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission granted
            switch (requestType) {
                case 1: {
                    // Ringtone
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    // Notification sound
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    // Alarm sound
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // When the permission was already granted, the request finishes here and the pending
            // values are cleared at once.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        } else {
            // The rationale dialog is shown only when Android says the user already denied once;
            // otherwise the system prompt opens directly, with requestType as its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request before asking again
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request permission
                                ActivityCompat.requestPermissions(
                                        Audio233706.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            // With no break, the negative button falls into the default branch and
                            // clears the pending request; only the positive button keeps it for
                            // the permission result.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Do nothing!
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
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
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
    }

    private void requestWriteSettingsAndSetSound(int requestType, int trackIndex) {
        // Recorded first, because the answer comes back in onActivityResult after the system
        // settings screen closes.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user lets this package write system
                        // settings; returning from it gives request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    // With no break, cancel falls into the default branch and clears the pending
                    // request.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Do nothing!
                    }
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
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
        showConfirmDialog(message, listener, cancelListener);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by the which argument. Dismissing
        // with back or an outside tap goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private boolean hasCellularPhone() {
        boolean result = false;
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device is assumed to have a phone; otherwise only
        // PHONE_TYPE_NONE counts as having none.
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                result = true;
        } else {
            result = true;
        }
        return result;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no grant at run time, so the
        // check always passes there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private void expandRefreshAction() {
        // With no menu item yet, the request is stored, and onCreateOptionsMenu expands the action
        // view once the menu is built.
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even with no menu item, so a later onCreateOptionsMenu does not show progress
        // for a load that has already ended.
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.melvitec.birdsong.international.Audio233706.PlaylistManager.action.SAVE", null, Audio233706.this,
                Audio233706_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233706_playlist.json");
        // The manager reads the playlist from this static slot, so it must be set before the SAVE
        // intent is started.
        Audio233706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences;
        // Repeat and shuffle modes share one preferences file, named after the audio activity, so
        // every screen that uses it sees the same modes.
        preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // The stored enum name is parsed with valueOf; OFF is the default name when nothing
            // has been saved yet.
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Reached when no preferences object was returned; the mode then comes from the playlist,
        // then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences;
        preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        // Update the service
        if (audioService != null) {
            // Update the property of the service
            audioService.setRepeatMode(repeatMode);
        }
        // Update the property of the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the UI
        updateRepeatIndicator(repeatMode);
        // Save the property in the preferences
        SharedPreferences preferences = getSharedPreferences(
                "com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so they change the mode without a toast; the indicator button
        // passes a message.
        if (description != null && description.length() > 0)
            showToast(description);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String description) {
        if (playlist != null) {
            // Update the playlist
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the order again, even when shuffle was already on;
            // choosing SEQUENTIAL only records the mode here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // Update the service playlist
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when it is a different instance,
            // so a playlist shared with the service is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(
                "com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
            showToast(description);
    }

    private void playTrackAt(int index) {
        Intent intent;
        if (playlist != null) {
            // The item is taken from the adapter at the same index, so the adapter must be showing
            // this playlist for the index to match.
            playlist.setCurrentIndex(index);
        }
        // Get current item
        AudioItem currentAudioItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            currentAudioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (currentAudioItem != null) {
            if (audioService != null) {
                // autoPlay is set false and TRACK_INDEX carries the row, so the PLAY intent starts
                // exactly that track.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPlayAction(), null, Audio233706.this, audioService.getClass());
                intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", index);
                startService(intent);
                // Setting trackTitleView to null makes the next updateSeekBar take the title from
                // the service. When the bind was undone in onStop, the same intent binds again,
                // and onServiceConnected refreshes the bar.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            // Compares the tracks of the two playlists only; the service may be paused or stopped
            // and this still returns true.
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    // Synchronize the new playlist with the one in the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.resetSeed runs before the playlists are compared; the callers set the
                // playlist field to newPlaylist just before calling, so the check below compares
                // the service's playlist with the new instance.
                Playlist.resetSeed();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playing a different list keeps its own playlist; only the same
                    // tracks in a new instance are handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Different tracks: leave the service playlist alone
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item the service
                    // plays. Otherwise the new playlist is searched for that item, first by item
                    // and then by URL; for example a track at position 4 of the new list gives
                    // index 4.
                    if (playlistIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentAudioItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUrl(currentAudioItem.url);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The playback state is copied so the new instance shows the same playing, paused
                // or stopped state in the list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
        // Cleared before the post so the dialog's cancel listener and onSaveInstanceState no
        // longer treat the fetch as running.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Everything that touches views runs in a Runnable on handler, which was created with
            // the activity and posts to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // Set title
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getStreamTitle().length() > 0) {
                            // A stream title is put below the track title after a blank line; for
                            // example track T with stream title S gives T, two line separators,
                            // then S.
                            trackInfoTitle =
                                    item.title
                                            + separator
                                            + separator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Set Shoutcast stream info
                        trackInfoShoutcast =
                                (metadata.online != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + separator
                                        + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)
                                        + separator
                                        + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                        + separator
                                        + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                        + separator
                                        + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Set artist
                    trackInfoArtist = "";
                    // Set album
                    trackInfoAlbum = "";
                    // Set year
                    trackInfoYear = "";
                    // Set description
                    trackInfoDescription = item.description;
                    // Reset the scroll position of the track description
                    trackInfoScrollY = 0;
                    // Show track info
                    showingTrackInfo = true;
                    // Setting showingTrackInfo first makes onPrepareDialog fill the rows; removing
                    // dialog 3 first keeps the progress and info dialogs from stacking.
                    showDialog(2);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    private boolean isDifferentFromLastHtml(String html) {
        // A null URL never counts as different, so a stream without a URL is not fetched.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // A single Toast is reused, so a new message replaces the text on screen instead of
            // waiting behind older toasts; null or empty text is ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void expandPlaylist() {
        Intent intent;
        // Update the playlist
        intent = new Intent("com.melvitec.birdsong.international.Audio233706.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio233706_PlaylistManager.class);
        // The manager gets a playlist shell holding only the folder, modes and owner, plus the ids
        // of the four resource arrays, and fills in the tracks itself.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio233706/playlist_716162_245788_233706";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio233706_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233706_track_files);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233706_track_titles);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233706_track_descriptions);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233706_track_types);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233706_playlist.json");
        // SAVE_AFTER_EXPANDING lets the manager write the result to the same JSON file, which is
        // why the PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show progress bar
        expandRefreshAction();
    }

    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.melvitec.birdsong.international.Audio233706.PlaylistManager.action.LOAD", null,
                this, Audio233706_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233706_playlist.json");
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist.
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private String buildNowPlayingText(AudioItem item) {
        String templateValue = "";
        if (item != null) {
            templateValue = item.title;
            // Artist, album and year go in parentheses, joined by ", ", with empty ones left out.
            // For example title "Wren" with artist "A", no album and year "2000" gives "Wren (A,
            // 2000)", then a space and the URL when it can be shared.
            if (templateValue != null && templateValue.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && artist.length() > 0;
                boolean hasAlbum = (album != null) && album.length() > 0;
                boolean hasYear = (year != null) && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    templateValue += " (";
                    if (hasArtist) {
                        templateValue += artist;
                        if (hasAlbum) {
                            templateValue += ", " + album;
                        }
                        if (hasYear) {
                            templateValue += ", " + year;
                        }
                    } else if (hasAlbum) {
                        templateValue += album;
                        if (hasYear) {
                            templateValue += ", " + year;
                        }
                    } else if (hasYear) {
                        templateValue += year;
                    }
                    templateValue += ")";
                }
                if (item.hasShareableUrl()) {
                    if (templateValue.length() > 0)
                        templateValue += " ";
                    templateValue += item.url;
                }
            } else {
                // With no title, the URL alone is used, or an empty string when there is no URL
                // either; a null item also gives an empty value inside listening_to.
                if (item.url != null && item.url.length() > 0) {
                    templateValue = item.url;
                } else {
                    templateValue = "";
                }
            }
        }
        String nowPlaying = getString(R.string.listening_to, templateValue);
        return nowPlaying;
    }

    private static String buildEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void applyThemeColors(int textColor) {
        int typedColor;
        typedColor = textColor;
        // -1 means no text color was given: the active tint then comes from the toolbar theme
        // attribute, and stays as it was when that attribute is missing.
        if (typedColor == -1) {
            int attributeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attributeId != 0)
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attributeId));
        } else {
            activeTint = typedColor;
        }
        // The inactive tint starts equal to the active one and is replaced by a themed inactive
        // shade when the toolbar theme attribute resolves.
        inactiveTint = activeTint;
        int attributeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attributeId), activeTint);
        }
        ImageView view;
        TextView textView;
        view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when their mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

    void updateSeekBar() {
        // Looked up again on each call, because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist; for any other
            // playlist it is disabled and left untouched.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // After playTrackAt or a restart, trackTitleView is null, so the title is
                    // refreshed from the service here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int offset = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0 and "0:00", and so is a duration of -1.
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        setCurrentTimeText(TimeFormatter.format(offset));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater moves the bar once a second; each run
                    // schedules the next one only while playback continues.
                    if (audioService.isPlaying()) {
                        // Post runnable to update seek bar
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist; updates the code makes itself are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Runs only on the enabled path, so the buttons follow the service only while it
                // plays this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is not available or plays another playlist
                seekBar.setEnabled(false);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; when no row is fully visible (NO_POSITION), 0
            // is saved.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state and current index are saved with the scroll position;
                        // commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as its track click and context
            // menu listener; later calls only give it the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio233706
                ));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }
            // Restore list position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the row saved by saveListPosition, or to the top when nothing
                // was saved.
                int firstVisibleItem = preferences.getInt(
                        "listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }
            // Play the first track, if required
            if (pendingTrackRestart && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending restart plays track 0 when the service is stopped, or when it is paused
                // on a different playlist. The flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                pendingTrackRestart = false;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // Shuffle button
        if (shuffleButton != null) {
            // Only the SHUFFLE case keeps the current drawable and changes the tint alone.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton;
        repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        // Repeat button
        if (repeatButton != null) {
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
            // differ only in tint.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTrackTitle(final String title) {
        // Recording statusText here means the text is saved in the instance state and checked by
        // the Stopped and NOW_PLAYING_TEXT_CHANGED handling.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service playing another playlist always shows the play button here, so this screen
        // never shows pause for someone else's track.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setSoundFromItem(int itemIndex, int itemType) {
        Intent intent;
        AudioItem item;
        String status = Environment.getExternalStorageState();
        // Checked in order: storage mounted, playlist present, valid index, not a live stream,
        // then for ringtones a phone radio. Each failure gives its own toast and nothing is
        // started.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasCellularPhone() || itemType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type, and reports back with RINGTONE_SET or ERROR
                            // broadcasts.
                            intent = new Intent(Audio233706.this, SetRingtoneService.class);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", itemType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio233706.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio233706.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(itemType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio233706.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio233706.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not available
            Toast.makeText(Audio233706.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(itemType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int itemType) {
        String typeName = null;
        switch (itemType) {
            // Only the three RingtoneManager types are accepted; any other value throws
            // IllegalArgumentException. The callers here pass only these three.
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + itemType);
        }
        return typeName;
    }

    //----------------------------------------------------------------------------------------------
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder, and its serviceReference gives back the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Set the current position on the seek bar
            updateSeekBar();

            // Start blinking when the current playlist is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            // Set the current playlist to the service and start new track
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Sync to the current playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the same playlist instance as the service
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Sync the current playlist to the recycler view adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist; set the current playlist to it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingTrackRestart) {
                    playTrackAt(0);
                    pendingTrackRestart = false;
                }
            }

            // Indicators are refreshed from the preferences once the service is known, because the
            // tint it was drawn with may have changed.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still holds its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // On connect, the cache service is given this playlist's cache file name.
            audioCacheService.requestFile("Audio233706_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending load task is dropped when the connection is lost.
            pendingTask = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so this screen never shows state
            // for tracks it does not list.
            if (isPlayingCurrentPlaylist()) {
                // Update the play and pause buttons
                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action)) {
                    String extra = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
                    // A missing or unknown STATE name is ignored.
                    if (extra == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(extra);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing counts as playing for the buttons, and resets the bar and time
                        // to zero for the new track.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getCurrentTitle());
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blink; Preparing, Playing and Stopped stop it and
                        // leave the time view visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null)
                                blinkTask.start();
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On Stop, the title is blanked only when it shows text other than the
                            // no-track placeholder, such as a title left from the last track.
                            if (statusText == null
                                    || statusText.equals(getString(R.string.no_track))) {
                                // No error message is displayed
                            } else {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws the list, so the row icons follow the playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seek bar
                    if (seekBar != null) {
                        // Defaults to 0 when the broadcast has no position.
                        int position = intent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update the track title
                    String text = intent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the placeholder. A text arriving while the service is
                    // stopped is blanked unless the title already shows the placeholder.
                    if (text == null || text.length() == 0) {
                        // No media player or no track is set
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track
                } else if ("com.melvitec.birdsong.international.broadcast.ERROR".equals(action)) {
                    // Show the error message as the track title
                    String text = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistFromService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlistFromManager;
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays (or may play) this playlist
                playlistFromService = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Save flags
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                // Set playlist from manager
                playlistFromManager = Audio233706_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced and the view rebuilt before the re-save, so the saved
                    // copy holds the synced current index.
                    syncServicePlaylist(playlist);
                    // Update view
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (playlistFromService) {
                        // The current playlist is the one that is being played
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Start blinking immediately
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist does not exist yet.
                expandPlaylist();
            } else if ("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service plays (or may play) this playlist
                playlistFromService = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Save flags
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                // Set playlist from manager
                playlistFromManager = Audio233706_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Update view
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playlistFromService) {
                        // The current playlist is the one that is being played
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is collapsed even when the manager had no playlist to give.
                collapseRefreshAction();
            } else if ("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melvitec.birdsong.international.Audio233706.PlaylistManager.broadcast.ERROR".equals(action)) {
                String temp = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                if (temp != null) {
                    // Only ERROR_EXPANDING stops the spinner; other error statuses leave it as it
                    // is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(temp);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio233706 activity = null;
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] ignoredParams) {
            boolean changed = false;
            // Without the playlist or the cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching turned off, every entry marked complete is reset, even when its
                // file still exists.
                boolean keepFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service is running
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentAudioItem = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.url;
                        boolean sameTrack = audioItem.isSameTrack(currentAudioItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            // Sync cache state
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A complete entry is reset when caching is off or its file is
                            // missing. For example, a downloaded track whose file was deleted
                            // becomes incomplete, and the list is redrawn.
                            if (cacheItem.complete) {
                                // Sync complete state
                                if (!keepFiles
                                        || activity.audioCacheService == null
                                        || uri == null || uri.length() == 0
                                        || !new File(activity.audioCacheService.getFilePath(uri)).exists()) {
                                    // The file does not exist in the cache folder
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, queued entries start downloading; live
                            // streams and items that are not downloadable stay queued.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // Download queued items
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.url, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                // Reset when the current track was stopped
                                if (!isSamePlaylist || !sameTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track is then marked STREAMING, PLAYING or PAUSED
                        // from the live service state, which overrides the reset above.
                        if (isSamePlaylist && sameTrack) {
                            // Update play status of the current track
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // AudioService is not running
                    int playlistLength = activity.playlist.size();
                    // Without the service, only the complete flags are checked; play states are
                    // not touched.
                    for (int i = 0; i < playlistLength && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.url;
                        if (activity.audioCacheService.hasItem(uri)) {
                            // Sync cache state
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.complete) {
                                // Sync complete state
                                if (!keepFiles
                                        || activity.audioCacheService == null
                                        || uri == null || uri.length() == 0
                                        || !new File(activity.audioCacheService.getFilePath(uri)).exists()) {
                                    // The file does not exist in the cache folder
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService;
                    audioCacheService = activity.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged cache does not redraw the
            // list.
            boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Toast toast = null;
    private BlinkTimer blinkTask;
    /**
     * True while the track info dialog is open or about to be shown; it is saved in the instance
     * state so the dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Scroll offset of the info description: captured on save and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is parcelled across recreation so onCreate can pick
     * the fetch up again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from any thread visible to the main thread's reads in
     * isDifferentFromLastHtml.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBound is true only after onServiceConnected; bindRequested is true from bindService
     * until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlayerType playbackMode = PlayerType.STREAM;
    private String statusText;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so every post to it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Reads the service position once a second; the loop ends on its own when playback stops or
     * onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // SeekBar clamps a progress of -1 to its minimum, so the bar shows the
                        // start of the track.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Post runnable to update seek bar
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Blinks the current time view while playback is paused
    {
        // Each run flips the current time view between visible and invisible; blinkOn holds the
        // state for the next run, and the timer is started on pause and stopped on any other
        // state.
        Runnable blinkRunnable = new Runnable() {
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
        };
        blinkTask = new BlinkTimer(blinkRunnable);
    }

}
