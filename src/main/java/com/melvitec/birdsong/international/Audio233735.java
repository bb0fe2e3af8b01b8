/*
 * Runs one audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands tracks to a bound AudioService that does the playing. Player state comes back as
 * broadcasts caught by AudioServiceReceiver, which updates the seek bar, time labels, play and
 * pause buttons and status title, while PlaylistManagerReceiver swaps in playlists that
 * Audio233735_PlaylistManager loads or expands in the background. Shuffle and repeat modes live in
 * a shared preferences file and are copied onto both the local and the service playlist. Setting a
 * track as a ringtone, notification or alarm sound passes through a write-settings check and a
 * storage permission request; the track info dialog is filled by background metadata tasks, and
 * its state is saved in the instance bundle so it survives recreation.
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
 * Takes every transport button click through onClick, and row taps and context-menu creation
 * through the PlaylistAdapter that refreshList installs; the adapter reports rows as playlist
 * positions. The activity owns the local Playlist, but after onServiceConnected or
 * syncServicePlaylist the bound AudioService may hold that very instance, so a change made through
 * one is seen by the other.
 */
public class Audio233735 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable consults it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    // Track info shown in the track info dialog
    String trackInfoTitle;
    /**
     * showTrackInfo fills these fields, setting artist, album and year to empty strings and
     * building the shoutcast text only from fetched stream metadata. Each one is written in
     * onSaveInstanceState and read back in onCreate, so a recreated dialog shows the same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's ScrollView. It is captured in onSaveInstanceState only while
     * the dialog is showing, reset to 0 for every newly shown track, and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    // Track item currently being queried for track info
    AudioItem gettingTrackInfo;

    // View for track info dialog
    private View trackInfiView;

    // Retrieves track info on a background thread
    TrackInfoTask trackInfoTask;

    // Stream URL whose track info is not fetched again
    volatile String mLastBadHtml;

    /**
     * Holds ColorResolver.resolve(this) from the first onCreate; -1 means not yet resolved. Both
     * share paths pass it back to ColorResolver.resolve when they have no track text to send.
     */
    int listenerId = -1;

    // Action to continue once permissions were granted
    private int pendingRequestCode = -1;

    // Item index about to be set as sound
    private int pendingItemIndex = -1;

    // Playback controls
    private ImageButton playButton;
    /**
     * Both buttons are looked up lazily, and the lookup in onCreate is skipped when a reference is
     * already set. updatePlayPauseButtons makes exactly one of the two visible.
     */
    private ImageButton pauseButton;

    // Service binder for the background player
    private AudioService audioService;

    // Used for queueing files to be downloaded
    private AudioCacheService cacheService;

    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and nulls the field, so a start and stop pair never registers the same
     * receiver twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver serviceReceiver;
    private CacheStatusTask cacheStatusTask;

    // Data
    private Playlist playlist;
    private CacheLoadTask cacheHelper;

    /**
     * onCreate calls methods on recyclerView without a null check, so the audio_main layout must
     * contain the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu keeps the refresh item. While it is null,
     * showRefreshAction records the request in startProgressWhenReady instead of expanding
     * anything.
     */
    private MenuItem refreshMenuItem;

    /**
     * True only for an expandable playlist; it decides whether onCreateOptionsMenu keeps the
     * refresh item. It is saved in the bundle because onCreate skips recomputing it while the
     * manager is already loading or expanding.
     */
    private boolean needRefreshAction;
    /**
     * Set when the spinner was requested before the menu existed. onCreateOptionsMenu then expands
     * the refresh item, and showRefreshAction clears the flag once it succeeds.
     */
    private boolean startProgressWhenReady;

    /**
     * onCreate clears this on every creation. While it stays false, neither onServiceConnected nor
     * refreshList starts a track on its own.
     */
    private boolean restoreProgress;

    private boolean retainingConfig;

    // Track info display
    boolean showingTrackInfo;
    private int displayRotation = -1;

    /**
     * Whether the track arrays describe a playlist the manager must expand. When false, the
     * playlist is built directly from resources and nothing is loaded, saved or refreshed through
     * the manager.
     */
    private boolean playlistExpandable;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and replayed in onCreate, and
     * the stop handling compares it against the no_track string before blanking it.
     */
    private String statusText;

    // Main thread handler
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Each run flips the label. The flag starts false, so the first run hides the time
                // and sets the flag true, the second run shows it again, and so on until
                // stopBlinking.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Last vibrant swatch colour, painted onto the music controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Both start at the same placeholder value; applyToolbarColors, called at the end of onCreate
     * and again from onToolbarSwatchReady, replaces them before the indicators are redrawn.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind a second time while a connection is pending. onStop clears both flags after
     * unbinding; onServiceDisconnected clears only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    // Track playback type
    private PlayerType playbackType = PlayerType.STREAM;

    // A single Toast instance whose text is updated
    private Toast toast = null;

    // Sound options
    private boolean allowRingtone = true;
    /**
     * Each flag gates one context menu entry in onCreateTrackContextMenu and is checked again in
     * onContextItemSelected. allowShareMenu instead decides whether the toolbar share item stays
     * in the options menu.
     */
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;

    /**
     * Loads audio_main, which must provide the recycler, the music_controls stub and the control
     * views that the rest of the activity looks up by id.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and
     * recyclerView and layoutManager exist before any branch reaches refreshList. Bundle state is
     * read before the playlist decision, because the track info flags change the maximum age of a
     * loaded playlist.
     */
    public void onCreate(Bundle bs) {
        super.onCreate(bs);
        this.setToolbarTitle(R.string.Audio233735_activity_title);

        // The stub may be absent from the layout. When present, its music_controls layout is
        // inflated, and with NO_ID as the inflated id the root keeps the id from its own layout. A
        // null result hides the stub.
        ViewStub s = (ViewStub) findViewById(R.id.music_controls);
        if (s != null) {
            s.setLayoutResource(R.layout.music_controls);
            s.setInflatedId(View.NO_ID);
            View v = s.inflate();
            if (v == null) {
                s.setVisibility(View.GONE);
            }
        }

        // Use a single button click listener
        if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
        // All transport buttons share the activity as their listener; onClick tells them apart by
        // view id, and any button missing from the layout is skipped.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        final ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance. The value is kept for the lifetime of this object and passed
        // back to ColorResolver.resolve by the share fallback.
        if (listenerId == -1) {
            listenerId = ColorResolver.resolve(this);
        }

        // Set if track info was shown or being retrieved before the activity was recreated
        boolean restoringTrackInfo = false;

        // Runs only on recreation and reads back, under the same keys, everything
        // onSaveInstanceState wrote. Missing ints default to -1 for the pending permission pair,
        // meaning no pending action, and to 0 for the scroll offset.
        if (bs != null) {
            showingTrackInfo = bs.getBoolean("ShowingTrackInfo");

            // Restores the stream URL whose metadata was already fetched, so a recreated activity
            // also skips fetching it again.
            mLastBadHtml = bs.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) bs.getParcelable("GettingTrackInfo");
            // True if the dialog was on screen or a metadata fetch was running when the old
            // instance went away. The load below then uses a zero maximum age.
            restoringTrackInfo = gettingTrackInfo != null || showingTrackInfo;

            trackInfoTitle = bs.getString("TrackInfoTitle");
            trackInfoAlbum = bs.getString("TrackInfoAlbum");
            trackInfoArtist = bs.getString("TrackInfoArtist");
            trackInfoYear = bs.getString("TrackInfoYear");
            trackInfoShoutcast = bs.getString("TrackInfoShoutcast");
            trackInfoDescription = bs.getString("TrackInfoDescription");
            trackInfoScrollY = bs.getInt("TrackInfoScrollY", 0);
            statusText = bs.getString("StatusText");
            // Replays the last status line into the title view; setTrackTitle also stores it back
            // into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh menu item does not exist yet in onCreate(), so the state is stored
            startProgressWhenReady = bs.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bs.getBoolean("NeedRefreshAction");
            playlistExpandable = bs.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = bs.getInt("PendingPermissionType", -1);
            pendingItemIndex = bs.getInt("PendingTrackIndex", -1);
        }

        restoreProgress = false;

        // If the playlist manager is already loading or expanding, no new load starts here. Its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the playlist to
        // PlaylistManagerReceiver once onStart has registered it.
        if (Audio233735_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bs == null) {
                // On a fresh start nothing was restored, so expandability is computed from the
                // track arrays, and the refresh item is wanted exactly when the playlist is
                // expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233735_track_types, R.array.Audio233735_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the refresh spinner. The menu does not exist yet, so
            // showRefreshAction just sets startProgressWhenReady.
            if (Audio233735_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // With the manager idle, expandability is always recomputed, overriding any value
            // restored from the bundle.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233735_track_types, R.array.Audio233735_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;

                // The maximum age is 86400000 ms, which is 24 hours, on a normal start, and 0 when
                // track info was shown or being fetched. For example, rotating the device while
                // the info dialog is open reloads with maxAge 0.
                if (!(showingTrackInfo || restoringTrackInfo)) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // A plain playlist is built synchronously from the four resource arrays under the
                // fixed asset folder, given the stored shuffle and repeat modes, and shown at
                // once. No manager load, save or expansion takes part.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio233735/playlist_716162_245788_233735";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio233735_track_files, R.array.Audio233735_track_titles, R.array.Audio233735_track_descriptions, R.array.Audio233735_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Advertisement
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // applyToolbarColors treats 0xFFFFFFFF as "take the colour from the toolbar theme";
        // onToolbarSwatchReady later calls it again with a real colour.
        applyToolbarColors(0xFFFFFFFF);
    }

    protected void onRestoreInstanceState(Bundle bs) {
        super.onRestoreInstanceState(bs);
    }

    /**
     * Undoes what onStop tears down: it reads the player type, binds the AudioService and
     * registers the three receivers. Each step checks its own flag or field before acting.
     */
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);
        // serviceBinding marks the request as pending until onServiceConnected sets serviceBound;
        // both stay set until onStop unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent i = new Intent("com.melvitec.birdsong.international.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers for the service's state, now-playing text, position, track and error
        // broadcasts. AudioServiceReceiver ignores them unless the service holds this activity's
        // playlist.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, serviceReceiver, filter);
            }
        }

        // Listens for the result broadcasts of SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's load, save, expand and error broadcasts for this
        // screen's playlist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
            }
        }

        // On a first start the service has not connected yet, so audioService is null and the seek
        // bar is only disabled; onServiceConnected runs this again with the service.
        setupPlaybackControls();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes every key that onCreate reads back, so the track info dialog, a running metadata
     * fetch, the refresh spinner, a pending sound request and the status line all survive
     * recreation.
     */
    public void onSaveInstanceState(Bundle bs) {
        super.onSaveInstanceState(bs);

        // Written only while a fetch is running. Without it, onCreate reads null and treats the
        // fetch as finished.
        if (gettingTrackInfo != null) {
            bs.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        bs.putString("LastBad7Html", mLastBadHtml);

        bs.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember scroll position of the track info dialog
        if (showingTrackInfo && trackInfiView != null) {
            View scrollView = trackInfiView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bs.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bs.putString("TrackInfoTitle", trackInfoTitle);
        bs.putString("TrackInfoAlbum", trackInfoAlbum);
        bs.putString("TrackInfoArtist", trackInfoArtist);
        bs.putString("TrackInfoYear", trackInfoYear);
        bs.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bs.putString("TrackInfoDescription", trackInfoDescription);

        // Kept because onCreate cannot show the spinner itself; the new instance's
        // onCreateOptionsMenu picks the flag up.
        bs.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bs.putBoolean("NeedRefreshAction", needRefreshAction);
        bs.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bs.putInt("PendingPermissionType", pendingRequestCode);
        bs.putInt("PendingTrackIndex", pendingItemIndex);
        bs.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs only for expandable playlists when the screen returns from a stop. A manager status of
     * EXPANDED starts a fresh expansion, SAVED reloads the saved file with the same 86400000 ms
     * maximum age that onCreate uses, and any other status leaves the current list alone.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus remoteStatus = Audio233735_PlaylistManager.getSavedStatus(this);

            if (remoteStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (remoteStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the first fully visible row and the playlist's state each time the screen loses
     * focus, so refreshList can scroll back to that row.
     */
    protected void onPause() {
        super.onPause();

        // Save list position and playback state for quick restoration
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Tears down roughly in reverse of onStart. It saves an expandable playlist, unbinds the
     * service, stops blinking, unregisters the receivers, and forgets cached views and the spinner
     * state.
     */
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second SAVE does not
        // overlap one in flight.
        if (playlistExpandable && !Audio233735_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds even when only a bind request is pending, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Blinking restarts from onServiceConnected when the service is still paused after onStart.
        if (blinker != null) {
            blinker.stop();
        }
        // Blinking may have stopped with the label hidden; forcing it visible keeps the time
        // readable after the stop.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The receivers are registered through AudioCacheService.registerAppReceiver but released
        // with the activity's unregisterReceiver. Each field is nulled so onStart registers a
        // fresh one.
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

        // Dropping these makes setTrackTitle and setupPlaybackControls look the views up again. A
        // null trackTitleView also lets setupPlaybackControls rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears startProgressWhenReady, so a restarted screen
        // does not show a stale spinner.
        hideRefreshAction();
    }

    /**
     * Cancels a metadata fetch that is still running and drops the service reference; unbinding
     * happens in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the activity type, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233735_activity_title);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Lists the class names of possible parent screens, taken from the activity_000_classes
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A vibrantColor of -1 means there is no swatch, so the controls bar keeps its background.
     * rgbColor goes to applyToolbarColors either way, where 0xFFFFFFFF selects the theme colour.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int rgbColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            final LinearLayout bottom = (LinearLayout) findViewById(R.id.music_controls);
            if (bottom != null) {
                bottom.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(rgbColor);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * True for any non-null URL other than mLastBadHtml. mLastBadHtml is set to a stream URL after
     * its metadata was fetched, so opening the same stream's info again skips the fetch. A null
     * URL counts as not new.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(mLastBadHtml);
    }

    /**
     * Continues a sound request after the system write-settings screen that
     * requestWriteSettingsAndSet opened. If writing is now allowed and both pending values are
     * set, the request resumes at the storage-permission step; otherwise the pending pair is
     * cleared. Every result is passed on to the superclass afterwards.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A null view is ignored. Play and pause go to the service only when it is bound. Previous and
     * next go to the service when it holds this playlist, and otherwise move the local playlist
     * cursor. Shuffle and repeat cycle the stored modes.
     */
    public void onClick(View view) {
        if (view == null) return;

        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Hands the local playlist to the service before starting it, and asks for the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                startService(i);

                // Analytics event data
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, REWIND is sent and the service moves.
            // Otherwise only the local cursor steps back, and every row is rebound through
            // notifyDataSetChanged.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Same split as previous: SKIP goes to the service, or the local playlist takes a
            // MANUAL advance.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles against the mode loadShuffleMode reports from preferences, not against the
            // playlist field.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF. setRepeatMode stores the new mode, so the next tap starts from it.
            final Playlist.RepeatMode r = loadRepeatMode();
            switch (r) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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

    /**
     * Polls the service once a second: it sets the seek bar and the current time, then reposts
     * itself only while the service reports playing, so a pause or stop ends the loop after one
     * more run. setupPlaybackControls starts each loop.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int p = audioService.getCurrentPosition();
                    // -1 means the service has no position, and the label then shows 0:00.
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Service binder - connect to background player service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service through the binder's serviceReference and refreshes the controls. With
        // a local playlist, the service gets ours when it has none or an empty one; if it holds
        // the same playlist, its instance replaces ours and the adapter is pointed at it, so both
        // share one object. The shuffle and repeat indicators are then redrawn from the stored
        // modes.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            setupPlaybackControls();

            // A service left paused from an earlier visit makes the current time blink again,
            // after onStop stopped the blinker.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Hands ours over without starting playback.
                    audioService.setAutoPlay(false);
                } else {
                    // A different playlist in the service is left alone. The service keeps it, and
                    // setupPlaybackControls has already disabled the seek bar because
                    // isPlayingCurrentPlaylist is false.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter listAdapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (restoreProgress) {
                    playTrackAt(0);

                    restoreProgress = false;
                }
            }

            // Fix player status icons
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache("Audio233735_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Maps a RingtoneManager type to the display name used in toasts. Any other type throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        String s;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    /**
     * Second step in setting a sound, reached once write settings are allowed. The request code
     * and row are stored first, so an asynchronous permission answer can still find them. Without
     * storage permission it asks, with a rationale dialog when the platform suggests one; with the
     * permission it maps the code to a RingtoneManager type, calls setAsSound and clears the
     * pending pair.
     */
    private void setAsSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the stored code, so onRequestPermissionsResult can
                                // pick the sound type from it.
                                ActivityCompat.requestPermissions(Audio233735.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling clears the pending pair, so a later
                                // onActivityResult cannot resume the request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 select ringtone, notification and alarm. Any other code
            // does nothing but still clears the pending pair.
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_READ_RINGTONE_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_READ_NOTIFICATION_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_READ_ALARM_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is a valid
     * index, the track is not a live stream, and that a ringtone is set only on a device with
     * telephony; the first failing check shows a toast. When all pass, SetRingtoneService receives
     * the item, the playlist folder and the type, and reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int itemIndex, int type) {
        final String s = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(s)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range row leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ids for managed dialogs. The platform builds each one through onCreateDialog, runs
     * onPrepareDialog before every show, and builds it again after removeDialog discards it.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfiView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfiView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops saving
                // the scroll offset and a recreated activity no longer counts the dialog as shown.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfiView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and discards the dialog;
                // with no task set, the dialog only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
     * For the info dialog, fills each section from the trackInfo fields. For the progress dialog,
     * starts the metadata fetch for gettingTrackInfo, which is why gettingTrackInfo is saved: when
     * the platform restores managed dialogs after recreation, this runs again and restarts the
     * fetch.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled unless showingTrackInfo is set and the view exists; showTrackInfo
            // sets the flag just before showDialog.
            if (showingTrackInfo && trackInfiView != null) {
                TextView tv = null;
                View vHeading = null;
                View vDivider = null;

                tv = ((TextView) trackInfiView.findViewById(R.id.title_text));
                if (tv != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                vHeading = trackInfiView.findViewById(R.id.artist_heading);
                vDivider = trackInfiView.findViewById(R.id.artist_line);
                tv = ((TextView) trackInfiView.findViewById(R.id.artist_text));
                // Each optional section follows one rule: heading, divider and text are all
                // visible when the text is present, and all gone when it is null or empty.
                // showTrackInfo sets artist, album and year to empty strings, so when it fills the
                // dialog those three sections are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vHeading != null)
                        vHeading.setVisibility(View.VISIBLE);
                    if (vDivider != null)
                        vDivider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null)
                        vHeading.setVisibility(View.GONE);
                    if (vDivider != null)
                        vDivider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                vHeading = trackInfiView.findViewById(R.id.album_heading);
                vDivider = trackInfiView.findViewById(R.id.album_line);
                tv = ((TextView) trackInfiView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vHeading != null)
                        vHeading.setVisibility(View.VISIBLE);
                    if (vDivider != null)
                        vDivider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null)
                        vHeading.setVisibility(View.GONE);
                    if (vDivider != null)
                        vDivider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                vHeading = trackInfiView.findViewById(R.id.year_heading);
                vDivider = trackInfiView.findViewById(R.id.year_line);
                tv = ((TextView) trackInfiView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vHeading != null)
                        vHeading.setVisibility(View.VISIBLE);
                    if (vDivider != null)
                        vDivider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null)
                        vHeading.setVisibility(View.GONE);
                    if (vDivider != null)
                        vDivider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                vHeading = trackInfiView.findViewById(R.id.shoutcast_heading);
                vDivider = trackInfiView.findViewById(R.id.shoutcast_line);
                tv = ((TextView) trackInfiView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vHeading != null)
                        vHeading.setVisibility(View.VISIBLE);
                    if (vDivider != null)
                        vDivider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null)
                        vHeading.setVisibility(View.GONE);
                    if (vDivider != null)
                        vDivider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                vHeading = trackInfiView.findViewById(R.id.description_heading);
                vDivider = trackInfiView.findViewById(R.id.description_line);
                tv = ((TextView) trackInfiView.findViewById(R.id.description_text));
                // The saved scroll offset is reapplied only when the description is present.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vHeading != null)
                        vHeading.setVisibility(View.VISIBLE);
                    if (vDivider != null)
                        vDivider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfiView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // text.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (vHeading != null)
                        vHeading.setVisibility(View.GONE);
                    if (vDivider != null)
                        vDivider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Start retrieving the track info in the background
            final AudioItem item = gettingTrackInfo;

            if (item != null) {
                // Live streams use MetadataFetchTask on the stream URL. Other tracks use the tag
                // readers with Audio233735TrackInfoListener.
                if (item.type.isLiveStream()) {

                    // A stream whose metadata was already fetched once, or one with a null URL, is
                    // shown at once with empty metadata and no network call.
                    if (isNewTrackHtml(item.url)) {
                        gettingTrackInfo = item;

                        TrackInfoTask.FetchListener listener = new TrackInfoTask.FetchListener() {
                            // Results are handed to the main thread through handler; recording the
                            // URL there marks this stream as fetched for isNewTrackHtml.
                            public void onMetadataFetched(final TrackMetadata m) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            mLastBadHtml = item.url;
                                            showTrackInfo(item, m);
                                        }
                                    });
                                }
                            }

                            // On failure the fetch is forgotten and the progress dialog removed,
                            // with no info dialog shown.
                            public void onFetchError(String html, int code) {
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        // The task is kept in trackInfoTask so cancelling the progress dialog, or
                        // onDestroy, can stop it.
                        final MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = item;

                    // Shows the info with the file's tags (artist, album, year).
                    TrackInfoListener listener = new Audio233735TrackInfoListener(this, item);

                    // Bundled assets are opened as file descriptors; other tracks are read from
                    // their URL by RemoteMetadataTask.
                    if (item.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try {
                            String fn = item.url;
                            // The asset path is the playlist folder, or the fixed folder when
                            // there is no playlist, joined to the item URL; a null or empty folder
                            // leaves the URL as the path. For example, folder f and URL a.mp3 give
                            // f/a.mp3.
                            String fld = playlist != null ? playlist.folder : "Audio233735/playlist_716162_245788_233735";
                            if (fld != null && !"".equals(fld)) {
                                fn = fld + "/" + fn;
                            }

                            // openFd throws IOException for a missing asset, which lands in the
                            // catch below.
                            final AssetFileDescriptor afd = getAssets().openFd(fn);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            // Removal is posted so it runs after onPrepareDialog returns rather
                            // than inside the dialog's own preparation; the info is shown without
                            // tags.
                            if (handler != null) {
                                handler.post(new Audio233735ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        final RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // No item: a toast tells the info can't be had.
                handler.post(new Audio233735UnableToGetInfoTask(this));
            }
        }
    }

    // Fills the track info fields and shows the track info dialog on the main thread
    void showTrackInfo(final AudioItem item, final TrackMetadata metaData) {
        // Clears the fetch bookkeeping at once on the calling thread, then builds and shows the
        // dialog in a posted task, so the fields and dialogs are touched on the thread that owns
        // handler.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed first, so only the info dialog remains.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String sep = System.getProperty("line.separator");

                    // metaData is compared by reference with TrackMetadata.empty(); any other
                    // non-null value counts as fetched stream data and fills the title and
                    // shoutcast sections.
                    if (metaData != null && metaData != TrackMetadata.empty()) {
                        if (metaData.getStreamTitle().length() > 0) {
                            // A non-empty stream title follows a blank line: item title Dawn
                            // Chorus and stream title Robin give Dawn Chorus, two line separators,
                            // then Robin.
                            trackInfoTitle = item.title + sep + sep + metaData.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        final String onlineStatus = (metaData.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        // Five lines joined by the system line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted through its string resource.
                        trackInfoShoutcast = onlineStatus + sep + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, metaData.peakListeners) + sep + getString(R.string.metadata_max_listeners, metaData.maxListeners) + sep + getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Only the description comes from the playlist item.
                    trackInfoDescription = item.description;

                    // Reset scroll because a new track is shown
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so that onPrepareDialog, which runs inside
                    // showDialog, fills the view.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrackHtml(item.url);
                }
            });
        }
    }

    /**
     * Builds the share text for one item: the title with a bracketed list of the non-empty artist,
     * album and year, then the URL if it is shareable; without a title, just the URL. For example,
     * title Robin, artist A, no album and year 2001 give "Robin (A, 2001)". The result is always
     * wrapped in the listening_to string, even when empty.
     */
    private String buildListeningText(AudioItem item) {
        String s = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                s = item.title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // The brackets appear only when at least one of the three values is present, and
                // the values are joined with ", " in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                // The title is non-empty on this path, so a space always separates it from the
                // URL.
                if (item.hasShareableUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    s = item.url;
                }
            }
        }

        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * SEQUENTIAL and any other mode reset the default shuffle icon with the inactive tint. SHUFFLE
     * keeps the current icon and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        final ImageButton v = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (v != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon tinted inactive. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the plain icon, both tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView v = ((ImageView) findViewById(R.id.indicator_repeat));
        if (v != null) {
            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * button, and the preferences file that loadShuffleMode reads. Switching to SHUFFLE reshuffles
     * each distinct playlist once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String logMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service shares our instance, that instance was already shuffled above;
                // shuffling it here would reorder it a second time.
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Remember setting for next time
        SharedPreferences p = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                // Stored by enum name; loadShuffleMode parses it back with valueOf.
                e.putString("PLAYLIST_MODE", playlistMode.name());
                e.commit();
            }
        }

        // Menu selections pass null, so only the toolbar buttons give toast feedback.
        if (logMessage != null && logMessage.length() > 0) {
            showToast(logMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service is told through
     * setRepeatMode and the local playlist field is set directly. The preference key is
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String logMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Remember setting for next time
        SharedPreferences p = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (logMessage != null && logMessage.length() > 0) {
            showToast(logMessage);
        }
    }

    /**
     * One Toast is created on first use and then reused, so each message updates that toast's text
     * instead of creating another. Null or empty messages are ignored.
     */
    private void showToast(String m) {
        if (m != null && m.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(m);
                toast.show();
            }
        }
    }

    /**
     * Inflates the list menu, then removes what this screen does not offer: the share item when
     * allowShareMenu is false, and the refresh item when no refresh action is needed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater i = getMenuInflater();
        i.inflate(R.menu.audio_list_options_menu, menu);

        if (allowShareMenu) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here because the menu is the earliest place it exists; a
        // spinner requested earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Nulling the field keeps showRefreshAction from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(i, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored modes. The modes are read fresh each time
     * the menu is prepared, so toolbar button changes show up here too.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes in the submenus
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode sm = loadShuffleMode();
                // Any mode other than SEQUENTIAL ticks shuffle on.
                int id = (sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode rm = loadRepeatMode();
                int id = 0;
                switch (rm) {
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
                }

                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * ret stays true for items handled here. The shuffle entries, and the repeat entries when
     * there is no playlist, set it false, so the superclass also sees them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll the new
                // list back to that row.
                savePlaybackState();
                expandPlaylist();
                // Analytics event data
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.share: {
                String listeningText = "";

                // With a track in the service, the text is its current title, unless that is empty
                // or the no_track placeholder, followed by the track URL when it is shareable.
                // Otherwise the local playlist's current item is described by buildListeningText.
                if (audioService != null && audioService.hasTrack()) {
                    String t = audioService.getCurrentTitle();
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, t);
                    }

                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null && serviceTrack.hasShareableUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += serviceTrack.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                String editText = listeningText;

                // With no track text, the fallback wraps ColorResolver.resolve(this, listenerId)
                // in listening_to.
                if (editText.length() == 0) {
                    editText = getString(R.string.listening_to, ColorResolver.resolve(this, listenerId));
                }

                // The text goes out as a plain-text ACTION_SEND intent started directly.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, editText);
                startActivity(i);
            }
            break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    ret = false;
                }
                break;
            // Stop does nothing without a bound service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;
            // Answers only with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            default:
                ret = false;
        }

        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions are ignored; any other position starts that row through playTrackAt.
        if (position >= 0) {
            playTrackAt(position);

            // Analytics event data
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int type) {
        // type is used as the row position: it must be a valid playlist index, and it becomes the
        // item id of every entry added here, which is how onContextItemSelected gets the row back.
        if (playlist == null || !playlist.isValidIndex(type)) return;

        final AudioItem item = playlist.getItem(type);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry appears only when the row has an item; without one the menu
            // gets a generic title.
            menu.add(6, type, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices that hasTelephony accepts.
        if (allowRingtone && hasTelephony()) {
            menu.add(1, type, 0, R.string.audio_context_menu_ringtone);
        }

        if (allowNotificationSound) {
            menu.add(2, type, 0, R.string.audio_context_menu_notification_sound);
        }

        if (allowAlarmSound) {
            menu.add(3, type, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (allowShare) {
            menu.add(4, type, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a manager reporting
     * PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Each context menu item carries the row position as its item id and the action as its group
     * id: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share and 6 track info are the groups
     * onCreateTrackContextMenu adds. An item id of -1 carries no position and goes straight to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        boolean ret = false;

        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Ringtone, notification and alarm share one path. With write settings allowed
                    // it goes straight to the storage permission step; otherwise the user is first
                    // sent to the system write-settings screen. The disabled case still returns
                    // true, consuming the selection.
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(MY_PERMISSIONS_REQUEST_READ_RINGTONE_SOUND, position);
                        } else {
                            requestWriteSettingsAndSet(MY_PERMISSIONS_REQUEST_READ_RINGTONE_SOUND, position);
                        }
                    }
                    ret = true;
                    break;
                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(MY_PERMISSIONS_REQUEST_READ_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsAndSet(MY_PERMISSIONS_REQUEST_READ_NOTIFICATION_SOUND, position);
                        }
                    }
                    ret = true;
                    break;
                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(MY_PERMISSIONS_REQUEST_READ_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsAndSet(MY_PERMISSIONS_REQUEST_READ_ALARM_SOUND, position);
                        }
                    }
                    ret = true;
                    break;
                case 4:
                    if (allowShare) {
                        Intent i = null;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String editText = buildListeningText(selectedItem);

                                if (editText.length() == 0) {
                                    editText = getString(R.string.listening_to, ColorResolver.resolve(this, listenerId));
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, editText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    ret = true;
                    break;
                // Records the item and shows the progress dialog; onPrepareDialog then starts the
                // matching metadata fetch.
                case 6: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            gettingTrackInfo = item2;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                }
                ret = true;
                break;
                // Groups 11 to 19 are not added in onCreateTrackContextMenu; each acts on the row
                // at position. Group 11 downloads a downloadable, non-live track with autoplay on,
                // through the bound cache service or, when it is not bound, through a DOWNLOAD
                // intent to AudioCacheService.
                case 11: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.url, false, true);
                            } else {
                                final Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Analytics event data
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                ret = true;
                break;
                // Same download as group 11, with autoplay off.
                case 12: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.url, false, false);
                            } else {
                                final Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                ret = true;
                break;
                // Cancelling needs the bound cache service; without it the selection is consumed
                // with no effect.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            final AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                cacheService.cancelDownload(item2.url);
                            }
                        }
                    }
                }
                ret = true;
                break;
                // Groups 14 and 15 both start the row through playTrackAt.
                case 14: {
                    playTrackAt(position);

                    // Analytics event data
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                ret = true;
                break;
                case 15: {
                    playTrackAt(position);

                    // Analytics event data
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                ret = true;
                break;
                // Pause here, like stop in group 17, is sent only when the service holds this
                // playlist and the row is its current index; autoplay is switched off first.
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                ret = true;
                break;
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                ret = true;
                break;
                case 18: {
                    // Restart the track from the beginning
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        // For the current track the service seeks to 0 and the cached progress for
                        // its URL is reset. For any other row only the cached progress is reset,
                        // which needs the cache service. changed records whether anything
                        // happened, and only then are the rows rebound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                ret = true;
                break;
                // Deletes the cached file for the row's URL, directly, or through a DELETE intent
                // when the cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item2.url);
                            } else {
                                final Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
                                startService(intent);
                            }
                        }
                    }
                }
                ret = true;
                break;
                default:
                    break;
            }
        }

        // Anything not handled above, including position -1 and unknown groups, goes to the
        // superclass.
        if (!ret) {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    /**
     * Last step of a sound request: a grant in the first result sets the stored row as the
     * matching sound type. Whatever the answer, and for other request codes after the superclass
     * has run, the pending pair is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_RINGTONE_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_READ_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_READ_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * First step when write settings are not yet allowed: the request is stored, and after
     * confirmation the system write-settings page for this package opens. onActivityResult resumes
     * from there.
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects this app's own entry on the settings page.
                        i.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                        startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch cancels through cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        boolean b = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            b = Settings.System.canWrite(this);
        }
        return b;
    }

    /**
     * Request code for the write-settings screen. The three codes below serve both as permission
     * request codes and as sound type selectors.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final int MY_PERMISSIONS_REQUEST_READ_RINGTONE_SOUND = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_READ_ALARM_SOUND = 3;

    /**
     * True whenever the bound service holds a playlist matching this screen's, playing or not;
     * updatePlayPauseButtons combines it with isPlaying.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Moves the local cursor, then, if the row has an adapter item and the service is bound, hands
     * the playlist to the service and sends PLAY with the row index. Without a bound service only
     * the cursor moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist, and serves only to decide
        // whether playback starts.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes setupPlaybackControls write the new track's
            // title.
            trackTitleView = null;

            // If the service is not bound yet, the same PLAY intent is used to bind, and
            // onServiceConnected sets up the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupPlaybackControls();
            }
        }
    }

    /**
     * The seek bar is enabled only when the bound service holds this playlist. Its range then
     * becomes the track duration, the position and both time labels are shown, the one-second
     * updater starts if the service is playing, and user drags seek the service.
     */
    void setupPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the service's duration, so getCurrentPosition values map
                    // straight onto it; -1 for position or duration shows 0:00.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    final int p = audioService.getCurrentPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int d = audioService.getDuration();
                    if (d != -1) {
                        setTotalTimeText(TimeFormatter.format(d));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progressUpdater loop, which ends by itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek: setProgress calls from the updater and the receivers
                // arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause visibility follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause is shown only when the service is playing this playlist; in every other case play is
     * shown. Buttons missing from the fields are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playingAudio = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null) {
            if (playingAudio) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) {
            if (playingAudio) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles player broadcasts only while the service holds this playlist, so playback of a
     * different playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent i) {
            final String action = i.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = i.getStringExtra("com.melvitec.birdsong.international.extra.STATE");

                    // A missing or unknown STATE name is ignored.
                    if (state == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Preparing shows the new title, shows pause early and zeros the position.
                    // Stopped resets the bar and blanks a real status line. Playing rebuilds the
                    // controls. Paused shows play and makes the time blink.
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
                            // Reset status text after stopping the player
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            setupPlaybackControls();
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

                    // Every row is rebound after any state change.
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        final int position = i.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = i.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder. While the service is stopped,
                    // new text is blanked unless statusText is null or already that placeholder.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(action) && "com.melvitec.birdsong.international.broadcast.ERROR".equals(action)) {
                    final String errorMessage = i.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it can still be saved and
     * replayed.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Looks the label up on first use; the blinker toggles the same currentTimeView.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent i) {
            final String action = i.getAction();
            if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies what the manager delivers: LOADED and EXPANDED replace the local playlist,
     * NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent i) {
            final String action = i.getAction();

            if ("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingAudio = false;

                // Computed against the old local playlist, before it is replaced: true when the
                // service has no playlist or holds the same one.
                if (audioService != null) {
                    playingAudio = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                final boolean wasPlaying = playingAudio;

                // Stored modes are read first and stamped onto the loaded playlist, so the user's
                // stored choice wins over the loaded values.
                Playlist.RepeatMode r = loadRepeatMode();
                Playlist.ShuffleMode sm = loadShuffleMode();

                // The manager passes the playlist through a static slot rather than the intent; a
                // null result leaves the screen unchanged.
                Playlist loaded = Audio233735_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = r;
                    playlist.shuffleMode = sm;

                    // Must follow the assignment to playlist, since syncServicePlaylist compares
                    // the service's playlist with that field.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Saves the freshly loaded playlist back through the manager.
                    savePlaylist();

                    // wasPlaying can only be true when audioService was non-null at the check,
                    // which this dereference relies on.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupPlaybackControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved yet, so expand the playlist
                expandPlaylist();
            } else if ("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED, except the expanded playlist is not saved
                // here, since expandPlaylist asked the manager to save after expanding, and the
                // spinner is hidden even when no playlist came back.
                boolean playingAudio = false;

                if (audioService != null) {
                    playingAudio = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                final boolean wasPlaying = playingAudio;

                Playlist.RepeatMode r = loadRepeatMode();
                Playlist.ShuffleMode sm = loadShuffleMode();

                Playlist loaded = Audio233735_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = r;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melvitec.birdsong.international.Audio233735.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes anything
                // here.
                final String statusString = i.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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
        public void onReceive(Context context, Intent i) {
        }
    }

    // Hands a newly loaded playlist to the player service, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service aligned with a new playlist. When the service holds a different
        // instance of the same playlist, the new one takes over its current track; when it holds
        // an unrelated playlist, the method returns and the service keeps it. Otherwise the
        // service's playback state is copied onto the new playlist, which then becomes the
        // service's playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSeed();
                // Both callers assign playlist before calling, so this compares the service's
                // playlist with the new one itself; a shared instance needs no index carried over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the track the
                    // service is playing; otherwise the track is looked up in the new playlist by
                    // item, then by URL. For example, service index 4 that matches its current
                    // item is reused as 4; if it does not match and the item sits at 7 in the new
                    // list, 7 is used.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentTrack.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist, so such a service simply receives
            // this one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only once the label exists, and leaves it visible whatever phase the blink stopped in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeros it and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and save it
     * afterwards. A skeleton playlist carrying the folder, modes and owner is put in the manager's
     * static slot first; PLAYLIST_EXPANDED or ERROR later reach PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent expand = new Intent("com.melvitec.birdsong.international.Audio233735.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233735_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio233735/playlist_716162_245788_233735";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio233735_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids travel in the intent instead of the array contents.
        expand.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233735_track_files);

        expand.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233735_track_titles);

        expand.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233735_track_descriptions);

        expand.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233735_track_types);
        expand.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233735_playlist.json");

        // Save the playlist once it has been expanded
        expand.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        // The spinner runs until the receiver hides it after an expansion or an expansion error.
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists it sets
     * startProgressWhenReady instead, which onCreateOptionsMenu and the bundle carry forward.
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
     * Clears startProgressWhenReady even without a menu item, so a deferred spinner is cancelled
     * too.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist goes to the manager through its static slot, and the SAVE intent names the
     * file; PLAYLIST_SAVED follows when done.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.melvitec.birdsong.international.Audio233735.PlaylistManager.action.SAVE", null, this, Audio233735_PlaylistManager.class);
        saveIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233735_playlist.json");
        Audio233735_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxCheckInMillis is forwarded as the maximum age, and the callers here pass 86400000 or 0.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxCheckInMillis) {
        final Intent intent = new Intent("com.melvitec.birdsong.international.Audio233735.PlaylistManager.action.LOAD", null, this, Audio233735_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233735_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCheckInMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the row savePlaybackState stored under listIndex, or 0 when none was stored.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233735));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences p = getPreferences(0);
            if (p != null) {
                final int pos = p.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // With restoreProgress set, the first track starts only if the service is stopped, or
            // is paused on another playlist; the flag is cleared either way.
            if (restoreProgress && playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                restoreProgress = false;
            }
        }
    }

    /**
     * Uses the activity's own preferences, unlike the modes, which live in the shared file. A -1
     * from findFirstCompletelyVisibleItemPosition, as with an empty list, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            final SharedPreferences p = getPreferences(0);
            if (p != null) {
                final SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    // Save status of activity
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared file that setRepeatMode writes, defaulting to OFF when the
     * key is absent. The fallbacks to the playlist, the service and OFF apply only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode r = null;

        final SharedPreferences p = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (p != null) {
            r = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (r == null) {
            if (playlist != null) {
                r = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    r = audioService.getRepeatMode();
                } else {
                    r = Playlist.RepeatMode.OFF;
                }
            }
        }

        return r;
    }

    /**
     * Mirror of loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode r = null;

        final SharedPreferences p = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (p != null) {
            r = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (r == null) {
            if (playlist != null) {
                r = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    r = audioService.getShuffleMode();
                } else {
                    r = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return r;
    }

    // Brings the cache states of the playlist's tracks up to date
    final class CacheStatusTask extends AsyncTask {

        /**
         * Read throughout doInBackground, so it must be set before execute.
         */
        Audio233735 activity;

        /**
         * Returns whether any cache entry changed. With the service bound, it clears the completed
         * flag of entries whose file is gone, downloads QUEUED items when auto download is on,
         * resets PLAYING or STREAMING states to STOPPED on every row except the loaded playlist's
         * current track, and marks that track PLAYING, STREAMING or PAUSED. Without the service
         * only the completed-file check runs. Cancellation is checked before each item.
         */
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentTrack;

                    if (isPlaylistLoaded) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    final int l = activity.playlist.size();

                    for (int i = 0; i < l; i++) {
                        if (isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isCurrentItem = item.isSameTrack(currentTrack);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem f = activity.cacheService.getItem(uri);

                                if (f.complete) {
                                    // A complete entry stays complete only while caching is
                                    // enabled and its file exists at getFilePath; otherwise it is
                                    // marked incomplete.
                                    boolean validAudioFile = cacheEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && (new File(activity.cacheService.getFilePath(uri)).exists());

                                    if (!validAudioFile) {
                                        activity.cacheService.setComplete(uri, false);
                                        needsUpdate = true;
                                    }
                                }

                                CacheItem.CacheState currentState = f.state;
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // A playing state is left over unless this is the current track of the loaded playlist
                                    if (!isPlaylistLoaded || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The current track's playback state is written even when it has no
                            // cache entry.
                            if (isPlaylistLoaded && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    final int l = activity.playlist.size();

                    for (int i = 0; i < l; i++) {
                        if (isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete) {
                                boolean validAudioFile = cacheEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && (new File(activity.cacheService.getFilePath(uri)).exists());

                                if (!validAudioFile) {
                                    activity.cacheService.setComplete(uri, false);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needsUpdate);
        }

        /**
         * Rebinds the list only when something changed and the task was not cancelled.
         */
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (needsUpdate) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    /**
     * 0xFFFFFFFF takes the active colour from the toolbar theme's text colour, keeping the
     * previous value when there is no theme; any other value is used as is. The inactive colour is
     * derived from the active one through the theme, and equals it when there is no theme. Play,
     * pause, previous, next, the title and both time labels get the active colour.
     */
    private void applyToolbarColors(int listenerStatusTextColor) {
        if (listenerStatusTextColor == 0xFFFFFFFF) {
            int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
            }
        } else {
            activeColor = listenerStatusTextColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId), activeColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat are reset to the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator apply the real modes once the service connects.
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }
}
