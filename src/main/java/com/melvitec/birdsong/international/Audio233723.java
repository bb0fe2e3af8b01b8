/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by binding to AudioService and sending it action
 * intents. Loading, saving and expanding go through the Audio233723_PlaylistManager service, which
 * hands playlists over through its static current-playlist slot; PlaylistManagerReceiver then
 * adopts the result and syncs it with the audio service. Broadcasts from the audio service drive
 * the seek bar, the play and pause buttons, the title text and a blinking time display, and
 * shuffle and repeat modes are stored in shared preferences and mirrored onto both playlists. The
 * audio service binding and the receivers last from onStart to onStop, so most service calls are
 * null-checked.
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
import android.graphics.drawable.Drawable;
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

public class Audio233723 extends AndromoActivity implements View.OnClickListener,
                                                                        PlaylistAdapter.TrackClickListener,
                                                                        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog and onPrepareDialog fills it:
     * the first shows fetched track metadata, the second is an indeterminate progress dialog whose
     * preparation starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sInitialized = true;

    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be
     * reached, passing this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    private boolean configurationRetained = false;
    /**
     * Last text written to the title view by setTrackTitleText. It is saved as StatusText so
     * onCreate can restore the title after recreation, and it is compared with the no_track string
     * when playback stops or new now-playing text arrives.
     */
    private String statusText;
    /**
     * The list this screen shows. It is replaced by a playlist adopted from the manager's
     * broadcasts, or by the service's own instance when both describe the same list, after which
     * the activity and the service share one object.
     */
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private Toast toast = null;
    private boolean cacheServiceBound;
    /**
     * Once connected this keeps the cache service reference and asks it for the
     * Audio233723_cache.dat file; on disconnect the bound flag and the cache loader are cleared.
     * The download, cancel, delete and restart context actions use the reference when it is set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestFile("Audio233723_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask cacheLoader;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenActionReady records a refresh animation that was requested before the
     * refresh menu item existed; needRefreshAction decides whether that item stays in the options
     * menu. Both survive recreation through the saved bundle.
     */
    private boolean startProgressWhenActionReady, needRefreshAction;
    /**
     * True when the track resources can be expanded by the playlist manager. It switches on the
     * manager-based load in onCreate, the status check in onRestart and the save in onStop; a
     * fixed playlist skips all three.
     */
    private boolean playlistIsExpandable;
    /**
     * -1 means no ringtone request is pending; otherwise this holds 1, 2 or 3, paired with
     * pendingTrackIndex, which holds the playlist index.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * When set, track 0 is played once the service and the playlist are both available, either in
     * onServiceConnected or in refreshList, whichever gets there first.
     */
    private boolean pendingPlaylistRefresh;
    protected LinearLayoutManager layoutManager;
    /**
     * activeColor tints the transport controls and enabled indicators and inactiveColor the
     * disabled indicators; applyThemeColors recomputes both from the toolbar theme or the toolbar
     * swatch.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
    /**
     * serviceStarting is set as soon as bindService is called and serviceBound only when the
     * connection arrives, so onStart does not bind a second time while a bind is pending and
     * onStop unbinds in either state.
     */
    private boolean serviceBound = false, serviceStarting = false;
    /**
     * Takes the AudioService reference from the binder and reconciles playlists. A service with no
     * playlist, or an empty one, receives this activity's playlist without autoplay; a service
     * already holding the same list makes the activity adopt the service's instance and repoint
     * the adapter at it, so both sides edit one object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar and play and pause buttons can only reflect the service once its
            // reference exists, so they are refreshed here.
            updateSeekBar();
            // A track that is already paused when the connection arrives starts the elapsed-time
            // blink, just as the Paused broadcast branch does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    /*
                    Notify the RecyclerView that the playlist has changed
                     */
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the service plays the first track now, and the
                // flag is cleared so refreshList does not play it again.
                if (pendingPlaylistRefresh) {
                    /*
                    Play the first track
                     */
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // The indicators are redrawn from the modes stored in preferences, which
            // getShuffleMode and getRepeatMode read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each tick flips currentTimeView between visible and invisible. blinkVisible starts false, so
     * the first tick hides the time and the second shows it. Callers stop the blinker and force
     * the view visible when playback is preparing, playing or stopped.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Text for the sections of the track info dialog, filled by setTrackInfo and saved in the
     * bundle so the dialog can be rebuilt after recreation; a null or empty value hides its
     * section in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; captured in onSaveInstanceState while the dialog shows,
     * reapplied when it is prepared, and reset to 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is on screen; its OK button and cancel listener clear it, and
     * showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch, held so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose metadata is to be fetched. The Track Info context action sets it before showing
     * the progress dialog; it is cleared when the fetch finishes, fails or is cancelled, and saved
     * as GettingTrackInfo across recreation.
     */
    AudioItem pendingTrackInfoItem;
    private boolean blinkVisible = false;
    /**
     * Constructed with the activity, on the main thread, so everything posted to it runs on the UI
     * thread; the fetch callbacks use it for all dialog work.
     */
    private final Handler mainHandler = new Handler();
    /**
     * volatile so a write on one thread is seen by the next read on another. isNewBadHtml compares
     * URLs with it, and the bundle carries it under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Reads the service position and reposts itself every 1000 ms while the service reports
     * playing; once playback stops the chain ends until updateSeekBar starts it again. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Tint from onToolbarSwatchReady, used as the music controls background.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through ColorResolver; the share fallbacks hand it back to
     * ColorResolver.resolve to build their text.
     */
    int accentColorIndex = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only non-negative indices start playback; playTrackAt selects the track and hands the
     * playlist to the service.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds one item per enabled action, with the track index as item id and the action as group
     * id: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
     * decodes the pair. An invalid index builds no menu at all, and a null item keeps the actions
     * but loses the track info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices whose telephony reports no phone type never see the ringtone entry.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233723_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted and a ringtone request is pending,
     * the flow moves on to the storage permission step with the same type and index; if access is
     * still missing the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings() == true) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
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
     * Dispatches the music control buttons by view id. Play, pause and stop become intents built
     * from the audio service's own action names and class, so they do nothing until the service is
     * bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and starts it at the playlist's
                // current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                                                    this, audioService.getClass());
                    int index = playlist != null? playlist.getCurrentIndex(): 0;
                    audioIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", index);
                    audioIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are service actions;
                // otherwise only the local selection moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null) {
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
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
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
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a press while in
                // ONE_TRACK, for example, switches to ALL_TRACKS and shows the repeating_all_songs
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean wasHandled = false;
        // The group id selects the action and the item id carries the playlist index, as set in
        // onCreateTrackContextMenu. Known groups report handled even when their feature flag is
        // off, so super never sees them.
        int index = item.getItemId();
        // An item id of -1 skips the group switch and goes straight to super.
        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm first need write-settings access. With it the
                // storage permission step runs at once; without it the user is asked to grant
                // access, and onActivityResult resumes the flow with the same type and index.
                // Disabled flags still mark the item handled.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    wasHandled = true;
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    wasHandled = true;
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    wasHandled = true;
                    break;
                }
                // Share sends plain text built by formatTrackTitle. An empty result falls back to
                // the listening_to string formatted with the ColorResolver value; a missing
                // playlist or item shows an error toast and nothing is sent.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String title = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                title = formatTrackTitle(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                                    ColorResolver.resolve(this, accentColorIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    wasHandled = true;
                    break;
                }
                // Track info only records the item and shows the progress dialog; the fetch itself
                // starts in onPrepareDialog for that dialog.
                case 6: {
                    /*
                    Track Info
                     */
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    wasHandled = true;
                    break;
                }
                // Download now and download to cache differ only in the last flag given to
                // download, mirrored by the AUTOPLAY extra when the cache service is not bound and
                // the request goes out as an intent instead. Live streams and items that are not
                // downloadable are skipped.
                case 11: {
                    /*
                    Download Now
                     */
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.url, false, true);
                                }
                                else {
                                    final Intent intent =
                                        new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item1.url);
                                    intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    wasHandled = true;
                    break;
                }
                case 12: {
                    /*
                    Download To Cache
                     */
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.url, false, false);
                                }
                                else {
                                    final Intent intent =
                                        new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item1.url);
                                    intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    wasHandled = true;
                    break;
                }
                // Cancel needs the bound cache service; without it nothing happens.
                case 13: {
                    /*
                    Cancel Download
                     */
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.url);
                        }
                    }
                    wasHandled = true;
                    break;
                }
                // Play now and play both just play the track at the chosen index.
                case 14: {
                    /*
                    Play Now
                     */
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    wasHandled = true;
                    break;
                }
                case 15: {
                    /*
                    Play
                     */
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    wasHandled = true;
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so picking another row leaves the playing track alone.
                case 16: {
                    /*
                    Pause Now
                     */
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                            Audio233723.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    wasHandled = true;
                    break;
                }
                case 17: {
                    /*
                    Stop Now
                     */
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                            Audio233723.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    wasHandled = true;
                    break;
                }
                // Restart rewinds the service to 0 when the row is the current track of the
                // service's playlist, and resets the cache service's stored progress for that URL
                // to 0 whenever the cache service is bound. The list is redrawn only when one of
                // these happened.
                case 18: {
                    /*
                    Restart Track
                     */
                    if (audioService != null && playlist != null) {
                        boolean needNotify = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String url = playlist.getUrl(index);
                                audioCacheService.setProgress(url, 0);
                            }
                            needNotify = true;
                        }
                        else if (audioCacheService != null) {
                            String url = playlist.getUrl(index);
                            audioCacheService.setProgress(url, 0);
                            needNotify = true;
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    wasHandled = true;
                    break;
                }
                // Delete goes to the bound cache service directly, or as a DELETE intent that
                // starts the cache service otherwise.
                case 19: {
                    /*
                    Delete Download
                     */
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item1.url);
                            }
                            else {
                                final Intent intent =
                                    new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item1.url);
                                startService(intent);
                            }
                        }
                    }
                    wasHandled = true;
                    break;
                }
                default: {
                    wasHandled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            wasHandled = super.onContextItemSelected(item);
        }
        return wasHandled;
    }

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before any playlist reaches refreshList, and saved
     * state is restored before the playlist load picks its max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233723_activity_title);
        /*
        Inflate the PopUp Player controls
         */
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; NO_ID keeps the inflated view's own
        // id, and a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields so updatePlayPauseButtons can toggle them; every
        // control button routes to onClick.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColorIndex == -1) {
            accentColorIndex = ColorResolver.resolve(this);
        }
        boolean gettingTrackInfo = false;
        // Reads back the keys written by onSaveInstanceState. gettingTrackInfo is true when a
        // fetch was pending, or else equals showingTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        /*
        Load the playlist
         */
        pendingPlaylistRefresh = false;
        // When the manager is idle, an expandable playlist is requested from it, while a fixed one
        // is built directly from the four track resource arrays and shown at once.
        if (!Audio233723_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio233723_track_types, R.array.Audio233723_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms; a max age of 0 is passed instead
                // when the info dialog was open or a fetch was pending.
                final int MillisecondsPerDay = 24 * 60 * 60 * 1000;
                long maxAge = MillisecondsPerDay;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistIfStale(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio233723/playlist_716162_245788_233723";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio233723_track_files,
                        R.array.Audio233723_track_titles,
                        R.array.Audio233723_track_descriptions,
                        R.array.Audio233723_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // While the manager is already loading or expanding no second request is sent. On a
            // fresh start the expandable flag is computed here; otherwise it came from the bundle.
            // The spinner starts only for an expansion.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio233723_track_types, R.array.Audio233723_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio233723_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme; onToolbarSwatchReady may recolor
        // them later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Dismissing the info dialog clears showingTrackInfo;
     * cancelling the progress dialog while a fetch is held cancels the task, drops the pending
     * item and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dlg = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dlg = super.onCreateDialog(id);
                break;
            }
        }
        return dlg;
    }

    /**
     * The share item is forced onto the action bar when sharing is visible and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set; capturing it here lets a
     * refresh animation requested before the menu existed start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch, drops the pending item and the service reference, and stops the
     * blinker after the base class is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    /**
     * Share builds its text from the service when it has a track: the listening_to string for the
     * current title, then a space and the item's URL if it is shareable. For a title Robin with a
     * shareable URL, that is the listening_to text for Robin, a space and the URL. A title equal
     * to no_track is skipped; without a service track the local current item goes through
     * formatTrackTitle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        switch (item.getItemId()) {
            case R.id.share:
                wasHandled = true;
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = formatTrackTitle(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ColorResolver.resolve(this, accentColorIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                wasHandled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                        this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Repeat items change the mode only when a playlist exists; without one they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Shuffle items leave wasHandled false, so super.onOptionsItemSelected also receives
            // them after the mode is set.
            case R.id.shuffle_mode_on:
                wasHandled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                wasHandled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Refresh stores the list position first, then asks the manager to rebuild the
            // playlist from resources; the PLAYLIST_EXPANDED broadcast brings the result back.
            case R.id.refresh:
                wasHandled = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                wasHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        if (!wasHandled) {
            wasHandled = super.onOptionsItemSelected(item);
        }
        return wasHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position, playback state and current index go to activity preferences on every
        // pause, so refreshList can scroll back to the same row later.
        savePlaylistState();
        configurationRetained = false;
    }

    /**
     * The info dialog is reused between shows, so each prepare rewrites every section: a section's
     * heading, divider line and text are shown together when its value is non-empty and hidden
     * together otherwise. An empty title is shown as the track_has_no_title string rather than
     * hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View v;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        tv.setText(trackInfoTitle);
                    }
                }

                v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, after this prepare
                        // call has set the new text, and only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            /*
            Get the track info
             */
            if (pendingTrackInfoItem != null) {
                // Non-live items fetch metadata from the file itself: assets through an
                // AssetFileDescriptor, anything else by URL. Both tasks report to the same
                // listener.
                if (!pendingTrackInfoItem.type.isLiveStream()) {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.FetchListener listener = new TrackInfoTask.FetchListener()
                    {
                        // This listener closes the progress dialog and shows the track info
                        // dialog. UI work is posted to mainHandler, which runs on the activity's
                        // thread.
                        @Override
                        public void onMetadataFetched(final TrackMetadata meta) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTrackInfo(audioItem, meta);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetName = audioItem.url;
                            // The asset path joins the playlist folder and the item's URL, e.g.
                            // folder Music and URL a.mp3 give Music/a.mp3; a null or empty folder
                            // leaves the URL as the path, and a missing playlist uses the fixed
                            // folder.
                            String assetFolder = playlist != null ? playlist.folder : "Audio233723/playlist_716162_245788_233723";
                            String assetPath = assetName;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            task.execute(descriptor);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened the fetch is abandoned: both fields
                            // are cleared and, on the main thread, the progress dialog is removed
                            // and a no-info toast shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio233723.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    }
                }
                else {
                    // Live streams fetch station data, except a URL equal to lastBadHtml, which
                    // skips the network and shows the info built from the item alone.
                    if (isNewBadHtml(pendingTrackInfoItem.url)) {
                        final AudioItem audioItem = pendingTrackInfoItem;
                        pendingTrackInfoItem = audioItem;
                        // The result goes to showTrackInfo, which clears the task and pending item
                        // and posts the dialog work to the main thread; a bad page's url is kept
                        // in lastBadHtml.
                        TrackInfoTask.FetchListener listener = new Audio233723FetchListener(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    }
                    else {
                        /*
                        The url already returned bad HTML, so show what is known without fetching
                         */
                        showTrackInfo(pendingTrackInfoItem, TrackMetadata.empty());
                    }
                }
            }
            else if (mainHandler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and a no-info toast shown on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio233723.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio233723.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        // Checks the submenu entry that matches each stored mode, so the menu agrees with changes
        // made through the control buttons.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone codes passed by setRingtoneWithPermission, and
        // pendingTrackIndex holds the playlist index. Both pending fields are cleared after
        // every result, granted or not.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array counts as a denial, so no ringtone is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's recorded status picks the action: EXPANDED
        // re-expands from resources, SAVED reloads if the saved copy is older than one day, and
        // any other status does nothing.
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio233723_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                /*
                Expand the playlist
                 */
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final int MillisecondsPerDay = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(MillisecondsPerDay);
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
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Everything onCreate reads back is written here. The dialog scroll offset is read from
        // the live view only while the info dialog shows; otherwise no offset is stored and
        // onCreate falls back to 0.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putInt("PendingPermissionType", permissionRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The binding, the three receivers and the seek bar refresh below last until onStop, which
        // undoes each step and nulls the fields so the next onStart repeats them.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE extra
        // travel on the bind intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.melvitec.birdsong.international.audio.action.START", null,
                                                this, AudioService.class);
            intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is registered through AudioCacheService.registerAppReceiver only when
            // its field is null, and released in onStop with unregisterReceiver.
            AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, filter);
        }

        // Before the service connects this only disables the seek bar; onServiceConnected calls it
        // again with the service in place.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        // Nulling trackTitleView and seekBar at the end makes the next updateSeekBar look them up
        // again and rewrite the title from the service.
        if (playlistIsExpandable && !Audio233723_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int tintColor, int foregroundColor) {
        // A tint of -1 leaves the controls background alone; the foreground color is passed on,
        // where -1 again means the toolbar theme's text color.
        if (tintColor != -1) {
            toolbarColor = tintColor;
            LinearLayout music_controls = (LinearLayout)findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /*
    Returns true if the url is not the last url that returned bad HTML
     */
    private boolean isNewBadHtml(String uri) {
        // A null URL counts as not new, and so does the URL held in lastBadHtml; with lastBadHtml
        // equal to u, isNewBadHtml(u) is false and the live fetch is skipped.
        String lastBad = lastBadHtml;
        return uri != null && !uri.equals(lastBad);
    }

    // True if the cached file for the url exists on disk
    private boolean isCachedFileOnDisk(String url) {
        // False when the cache service is unbound or the URL is null or empty; otherwise it tests
        // the file at the path the cache service maps the URL to.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * The view is looked up once and cached; a layout without it is ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Second step of the ringtone flow, after write-settings access: WRITE_EXTERNAL_STORAGE is
     * needed. The type 1, 2 or 3 is reused as the permission request code so
     * onRequestPermissionsResult can tell the types apart, and the index waits in
     * pendingTrackIndex until the result arrives.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    // This listener serves both buttons of the rationale dialog: OK requests the
                    // permission with the pending code, and Cancel or any other button drops the
                    // pending request.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Audio233723.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Permission has already been granted
            switch (ringtoneType) {
                // With the permission already held, 1, 2 and 3 map straight to ringtone,
                // notification and alarm, and the pending fields are cleared at once.
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load Audio233723_playlist.json with the allowed age.
     * PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and falls back to
     * expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233723.PlaylistManager.action.LOAD", null,
                this, Audio233723_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233723_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * A null result or the TrackMetadata.empty() instance leaves only the item title and a blank
     * station section. Otherwise a non-empty stream title is appended after two line separators,
     * e.g. title Robin and stream title Live give Robin, a blank line, then Live.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata result) {
        if (result == null || result == TrackMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        else {
            String separator = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + result.getStreamTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // The station section has five lines: online state, current and unique listeners,
            // peak, maximum and bitrate, joined by the platform line separator.
            trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)) + separator
                 + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                 + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                 + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                 + getString(R.string.metadata_bitrate, result.bitrate);
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Finishes a fetch: the task and pending item are cleared right away, and the dialog swap runs
     * through mainHandler with the scroll reset to the top, so it can be called from any thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the shuffle drawable with the inactive tint; SHUFFLE
     * only retints the current drawable with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the local and the service playlist. A shuffle reorders each list
     * once: when the service holds the same instance as the local playlist, it is not shuffled a
     * second time. The mode is saved under PLAYLIST_MODE with commit, which writes synchronously,
     * and getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist(): null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null? !servicePlaylist.isSameInstance(playlist): true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null text, so only the control button shows a toast.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable with the active tint; OFF and ALL_TRACKS share the
     * plain repeat drawable and differ only in tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and saves it
     * under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only while the service is playing this activity's playlist; in every other case
     * play shows instead, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // A font color of -1 means: take the color from the toolbar theme
    private void applyThemeColors(int fontColor) {
        if (fontColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = fontColor;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's derived
        // inactive color when the toolbar theme attribute resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        // Transport buttons and the title and time text take the active color; the shuffle and
        // repeat indicators start inactive until updateShuffleIndicator and updateRepeatIndicator
        // retint them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Final step of the ringtone flow. It checks in order that external storage is mounted, a
     * playlist exists, the index is valid and the item is not a live stream, with a toast for each
     * failure. A ringtone on a device without phone hardware is refused, while notification and
     * alarm sounds still go ahead. The item, playlist folder and type then go to
     * SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index)? playlist.getItem(index): null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        boolean validRingtoneType = true;
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            validRingtoneType = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                                        Toast.LENGTH_LONG).show();
                        }
                        if (validRingtoneType) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                                Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the index locally, then looks the item up through the adapter, so nothing reaches
     * the service before refreshList has created the adapter or while the service is unbound. The
     * service gets the whole playlist and a play intent with TRACK_INDEX; if it is not bound yet,
     * the same intent binds it.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null? (AudioItem) adapter.getItem(index): null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                            this, audioService.getClass());
            intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the new track's
            // title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                /*
                Update the seekbar
                 */
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved and restored with
     * the bundle.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist; then scrolls
     * to the position stored by savePlaylistState, 0 if none was stored.
     */
    void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                /*
                First time adapter is created
                 */
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio233723));
            }
            else {
                /*
                Notify the RecyclerView that the playlist has changed
                 */
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            /*
            Restore the saved list position
             */
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Once the service and playlist are both present, a pending refresh plays track 0 only
            // when the service is stopped, or paused on a different playlist; a paused copy of
            // this playlist is left alone. The flag is cleared either way.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Preferences come first: the stored REPEAT_MODE name is parsed with OFF as its default, so
     * the playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, wins
     * whenever preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Title with optional details in parentheses, then the URL when it is shareable, all wrapped
     * in listening_to. Title Robin, artist A and album B give Robin (A, B); with only an album it
     * is Robin (B). An item without a title uses its URL, or empty text if that is empty too, and
     * then no URL is appended.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() == 0) {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    trackTitle = audioItem.url;
                } else {
                    trackTitle = "";
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step of the ringtone flow: it records the pending type and index, then asks for
     * confirmation. OK opens the system write-settings screen for this package with request code
     * 50, whose result onActivityResult turns into the storage permission step; Cancel, back or
     * any other button drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Display name of a RingtoneManager type for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Below Build.VERSION_CODES.M the system-settings grant does not exist, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes phone service when no TelephonyManager is returned; only a reported phone type of
     * NONE gives false.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * Expands the refresh item's action view when the menu item exists; otherwise the request is
     * remembered so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the action view when present and cancels any deferred start.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    void updateSeekBar() {
        // The bar is looked up again on each call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service holds this playlist; otherwise the bar is
            // disabled and the play and pause buttons are left as they are.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getCurrentTitle());
                    }
                    // A position or duration of -1 from the service shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it still holds this playlist; the elapsed
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully
            // visible, stored as 0. The playback state name and current index are written as well,
            // under playerState and currentTrack.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static slot, filled before the SAVE intent
        // starts the service.
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233723.PlaylistManager.action.SAVE", null,
                this, Audio233723_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233723_playlist.json");
        Audio233723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Puts a playlist built without track resources, carrying folder, modes, expand mode and
        // owner class, into the manager's static slot, and passes the four track resource arrays,
        // the file name and SAVE_AFTER_EXPANDING as extras. The refresh spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233723.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio233723_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio233723/playlist_716162_245788_233723";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio233723_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233723_track_files);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233723_track_titles);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233723_track_descriptions);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233723_track_types);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233723_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSeed();
                // When the service still holds the activity's previous playlist object it is
                // simply replaced. A different service playlist is replaced only if it describes
                // the same list as the loaded one, and its selected track is carried over, matched
                // by item and then by URL: a service on b.mp3 at index 4 selects whichever loaded
                // index holds b.mp3.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(selectedIndex),
                                                        audioService.getCurrentItem())) {
                        AudioItem servicePlaylistItem = audioService.getCurrentItem();
                        if (servicePlaylistItem != null) {
                            selectedIndex = loadedPlaylist.indexOf(servicePlaylistItem);
                            if (selectedIndex == -1) {
                                selectedIndex = loadedPlaylist.indexOfUrl(servicePlaylistItem.url);
                            }
                        }
                        else {
                            selectedIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(selectedIndex)) {
                        loadedPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // Whenever the service had a playlist, the loaded one inherits its playback state
                // before the handover.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist matching this one, whether or not it is playing.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Broadcasts from the audio service are ignored unless the service holds this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
                    intent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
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
                    // Preparing zeroes the position and shows the new title with the pause button;
                    // Playing refreshes the whole seek bar; Paused starts the time blink; Stopped
                    // zeroes the bar and blanks the title unless it already reads no_track. Every
                    // parsed state ends with a list redraw.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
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
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, new text is
                    // blanked when the current title is something other than no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                }
                else if ("com.melvitec.birdsong.international.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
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

    /**
     * Background pass that brings the cache service's per-URL records in line with the playlist
     * and player: complete entries whose file is not on disk in the cache folder become
     * incomplete, queued entries start downloading when auto download is on, and PLAYING or
     * STREAMING records for rows other than the service's track are stopped. A true result asks
     * onPostExecute to redraw the list. Everything is read through the activity field, and the
     * loops stop when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio233723 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean needNotify = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean usingCacheFolder = CachePreferences.isCacheEnabled();
                boolean useAutoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSamePlaylist(
                                                                activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used so that
                    // no row matches as the service's track.
                    AudioItem serviceAudioItem = sameAsService? activity.audioService.getCurrentItem():
                                                                                AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;
                            boolean isServiceAudioItem = audioItem.isSameTrack(serviceAudioItem);
                            if (activity.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                                // A complete record stays complete only when the cache folder is
                                // in use and the file exists.
                                if (cacheItem.complete
                                        && !(usingCacheFolder && activity.isCachedFileOnDisk(audioUrl))) {
                                    activity.audioCacheService.setComplete(audioUrl, false);
                                    needNotify = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (useAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsService || !isServiceAudioItem) {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                        needNotify = true;
                                    }
                                }
                            }
                            // The row the service is on is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (sameAsService && isServiceAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUrl,
                                                                       CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(audioUrl,
                                                                       CacheItem.CacheState.PLAYING);
                                    }
                                    needNotify = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUrl,
                                                                   CacheItem.CacheState.PAUSED);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the completeness check runs.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;
                            if (activity.audioCacheService.hasItem(audioUrl)
                                    && activity.audioCacheService.getItem(audioUrl).complete
                                    && !(usingCacheFolder && activity.isCachedFileOnDisk(audioUrl))) {
                                activity.audioCacheService.setComplete(audioUrl, false);
                                needNotify = true;
                            }
                        }
                    }
                }
            }
            else {
                needNotify = false;
            }
            return new Boolean(needNotify);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled and found changes.
            boolean needNotify = result.booleanValue();
            if (!isCancelled() && needNotify) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Adopts playlists produced by the manager service and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests whether the service had no
                // playlist or the one this activity showed until now.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio233723_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted playlist is written back through the manager.
                    savePlaylist();
                    // A service that had no playlist or the previous one receives the new object.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service restarts the time blink for the new list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                /*
                 * Expand the playlist
                 */
                expandPlaylist();
            }
            else if ("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, the seek bar refresh
                // or the blink; the refresh spinner stops at the end whether or not a playlist
                // arrived.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio233723_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.melvitec.birdsong.international.Audio233723.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status acts, by stopping the refresh spinner.
                String playlistStatusText =
                    intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

}
