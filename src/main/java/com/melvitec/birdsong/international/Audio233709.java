/*
 * Shows a playlist of audio tracks in a RecyclerView with a play, pause, skip, shuffle and repeat
 * control bar, and drives playback by sending action intents to a bound AudioService. The playlist
 * is built at once from resource arrays, or, when those arrays describe an expandable list, it is
 * loaded, expanded and saved by the Audio233709_PlaylistManager service, whose broadcasts reach
 * PlaylistManagerReceiver and replace the shown playlist. Each row's context menu puts the action
 * in the group id and the row position in the item id. Setting a track as a ringtone, notification
 * or alarm sound passes the write-settings check and then the external-storage permission, with
 * pendingPermissionType and pendingTrackIndex carrying the request across both steps and across
 * recreation. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them, so those connections exist only between the two callbacks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control bar buttons and, through the two PlaylistAdapter
 * interfaces, receives taps on track rows and builds their long-press context menus; the adapter
 * is created in refreshTrackList with this activity passed for all three roles.
 */
public class Audio233709 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. The list scroll
     * index and playback state go instead to the activity's default preferences through
     * getPreferences in savePlaybackPosition and refreshTrackList, so the two groups of keys live
     * in different files.
     */
    private static final String PREF_NAME = "com.melvitec.birdsong.international.AudioActivity";
    /**
     * Key in the activity's default preferences for the first fully visible row, written by
     * savePlaybackPosition and read by refreshTrackList to scroll back to the same place.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYBACK_STATE_KEY = "playerState";
    private static final String PLAYBACK_TRACK_KEY = "currentTrack";
    /**
     * Bundle key under which lastHtml is saved in onSaveInstanceState and restored in onCreate, so
     * isNewHtml keeps comparing against the same value after recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Bundle keys for the track-info dialog: whether it is showing, the track whose info is being
     * fetched (stored as a Parcelable), each text section and the scroll offset, all written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_INT = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys inside PREF_NAME that hold the shuffle and repeat enum constants as their name()
     * strings, turned back into enums with valueOf by getSavedShuffleMode and getSavedRepeatMode.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String PENDING_PERMISSION_TYPE_KEY = "PendingPermissionType";
    private static final String PENDING_TRACK_INDEX_KEY = "PendingTrackIndex";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is the max age passed to
     * loadPlaylist on a normal start and on restart; onCreate passes 0 instead when track info was
     * being fetched or shown.
     */
    private static final long PLAYLIST_DOWNLOAD_MAX_AGE = 24 * 60 * 60 * 1000L;
    /**
     * Request code for the system screen that grants write access to system settings;
     * onActivityResult matches it to resume a pending sound assignment.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs: the value passed to showDialog selects the dialog built in
     * onCreateDialog and the content filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // context menu group for ringtones (also the permission request code)
    private static final int RINGTONE_GROUP_ID = 1;
    // context menu group for notification sounds (also the permission request code)
    private static final int NOTIFICATION_GROUP_ID = 2;
    // context menu group for alarm sounds (also the permission request code)
    private static final int ALARM_GROUP_ID = 3;
    // context menu group to share track
    private static final int SHARE_GROUP_ID = 4;
    // context menu group to view track info
    private static final int TRACK_INFO_GROUP_ID = 6;
    // context menu group for downloading item and playing it when done
    private static final int DOWNLOAD_PLAY_GROUP_ID = 11;
    // context menu group for downloading item
    private static final int DOWNLOAD_GROUP_ID = 12;
    // context menu group for canceling item download
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    // context menu group for playing item
    private static final int PLAY_GROUP_ID = 14;
    // context menu group for playing item again
    private static final int REPLAY_GROUP_ID = 15;
    // context menu group for pausing item
    private static final int PAUSE_GROUP_ID = 16;
    // context menu group for stopping item
    private static final int STOP_GROUP_ID = 17;
    // context menu group for resetting the item's position
    private static final int RESET_POSITION_GROUP_ID = 18;
    // context menu group for deleting item from cache
    private static final int DELETE_FILE_GROUP_ID = 19;
    /**
     * Shared checker used by isParentReachable to ask whether a parent screen can be reached from
     * here.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * True while the track-info dialog is meant to be visible: set by showTrackInfo just before
     * showDialog and cleared by the dialog's OK button or cancel. onPrepareDialog fills the dialog
     * only when it is true, and onCreate uses it to decide whether to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info scroll view, read from the view in
     * onSaveInstanceState and reapplied in onPrepareDialog, so a long description keeps its place
     * across recreation.
     */
    int trackInfoScrollY;
    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it once, and the share
     * actions pass it to ColorResolver.resolve for their fallback text.
     */
    int themeId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last value remembered for the status-page check: isNewHtml returns false when a live stream
     * URL equals it, which skips a new metadata fetch. It is volatile so a write made on any
     * thread is visible to later reads on the UI thread.
     */
    volatile String lastHtml;
    /**
     * The playlist the list shows. It is replaced when the playlist manager broadcasts a load or
     * expand, and onServiceConnected swaps it for the service's own instance when both describe
     * the same playlist, so the two then share one object.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the refresh action is removed or the
     * menu does not exist yet; startRefreshAnimation uses startProgressWhenReady to defer the
     * animation while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation once the item is found, and the flag is saved in the bundle so a
     * rotation mid-refresh keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists, which
     * can be rebuilt through expandPlaylist.
     */
    private boolean needRefreshAction;
    /**
     * When true, refreshTrackList and onServiceConnected start track 0 and then clear the flag;
     * onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Group id (RINGTONE_GROUP_ID, NOTIFICATION_GROUP_ID or ALARM_GROUP_ID) and playlist position
     * of a sound assignment that is waiting for a permission; -1 in both means nothing is pending.
     * They are saved in the bundle because the permission screens can outlive this activity
     * instance.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each new shuffle or repeat message replaces the text of
     * the same toast instead of creating another.
     */
    private Toast toast = null;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Tints for the control icons, replaced by applyThemeColors from onCreate and
     * onToolbarSwatchReady; active is used for play, pause, skip and enabled mode indicators,
     * inactive for disabled ones.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
     * bindService is called. Together they stop onStart and playTrackAt from binding twice and
     * tell onStop that an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * Switches for the context-menu actions and the toolbar share action; onCreateTrackContextMenu
     * adds an entry only when its switch is on, and onContextItemSelected checks the switch again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Phase of the paused-time blink, flipped by the blinkTimer runnable on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo uses it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private int lastRotation = -1;

    /* package */ AudioItem pendingTrackInfo;
    /* package */ TrackInfoTask currentFetchTask;

    public Audio233709() {
    }

    /**
     * Negative indexes, such as a row that no longer has a position, are ignored. The two
     * analytics getters are called only for their return values, which are discarded here.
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
     * Dispatches on the id of the tapped control; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play works only once the service connection has delivered audioService; before
                // that the tap has no effect. The service is given this playlist first, so the
                // TRACK_INDEX extra (the playlist's current index, or 0 without a playlist) refers
                // to these tracks.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service already holds this playlist the service rewinds; otherwise only
                // the local cursor moves back and the rows are redrawn so the highlight follows,
                // without starting playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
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
                // Same split as previous: the service skips when it holds this playlist, otherwise
                // only the local cursor advances, with MANUAL passed as the reason.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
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
                // The toggle reads the saved mode, not the playlist field, so it works without a
                // playlist and stays in step with what onPrepareOptionsMenu shows.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Every entry uses its group id as the action and the row position as its item id;
     * onContextItemSelected reads both back. Positions outside the playlist produce an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            // The track-info entry and the track title as header need a real item; a null item
            // falls back to a generic header and omits track info.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // A ringtone entry is offered only on devices with a phone radio, matching the
                // check setAsSound repeats later.
                if (hasTelephony()) {
                    menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the share text for one track. With title "Robin", artist "X" and album "Y" the inner
     * text is "Robin (X, Y)", then a space and the URL if the track has a shareable one; with no
     * title the inner text is just the URL. The result is wrapped by the listening_to string
     * resource.
     */
    private String listeningToText(AudioItem track) {
        // Starts empty, so a null track, or one with neither title nor URL, is formatted into
        // listening_to with an empty argument.
        String toastText = "";

        //
        // get track info
        //
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                toastText = title;

                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // add other available info in ()
                if (hasArtist || hasAlbum || hasYear) {
                    toastText = toastText + " (";
                    if (hasArtist) {
                        toastText = toastText + artist;
                        if (hasAlbum) {
                            toastText = toastText + ", " + album;
                        }
                        if (hasYear) {
                            toastText = toastText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        toastText = toastText + album;
                        if (hasYear) {
                            toastText = toastText + ", " + year;
                        }
                    } else if (hasYear) {
                        toastText = toastText + year;
                    }

                    toastText = toastText + ")";
                }

                // The URL follows a space when text is already there, giving "Title (Artist) url".
                if (track.hasShareableUrl()) {
                    if (toastText.length() > 0) {
                        toastText += " ";
                    }
                    toastText += track.url;
                }
            } else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    toastText = track.url;
                }
            }
        }

        toastText = getString(R.string.listening_to, toastText);
        return toastText;
    }

    /**
     * The item id carries the playlist position and the group id selects the action, both set in
     * onCreateTrackContextMenu. An id of -1 means the item did not come from a track row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // get position from menu item
        final int position = item.getItemId();

        // no position associated with item
        if (position == -1) {
            // not handled--pass to base class
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        // Writing the system ringtone, notification or alarm setting needs
                        // write-settings access (checked on Android 6.0 and later). Without it the
                        // user is sent to the settings screen and onActivityResult resumes with
                        // the stored group and position.
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(RINGTONE_GROUP_ID, position);
                        } else {
                            requestSettingsPermission(RINGTONE_GROUP_ID, position);
                        }
                    }
                    break;

                case NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(NOTIFICATION_GROUP_ID, position);
                        } else {
                            requestSettingsPermission(NOTIFICATION_GROUP_ID, position);
                        }
                    }
                    break;

                case ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(ALARM_GROUP_ID, position);
                        } else {
                            requestSettingsPermission(ALARM_GROUP_ID, position);
                        }
                    }
                    break;

                case SHARE_GROUP_ID:
                    if (shareEnabled) {
                        // Shares plain text through ACTION_SEND; a missing track or playlist shows
                        // an error toast and no chooser is opened.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String text = listeningToText(track);
                                // Fallback text when the built string is empty, formatted with the
                                // value ColorResolver.resolve returns for the theme id.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorResolver.resolve(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // The value of isLiveStream is not used here.
                            track.type.isLiveStream();

                            // Stored before showDialog because onPrepareDialog for the progress
                            // dialog reads pendingTrackInfo to choose and start the fetch.
                            pendingTrackInfo = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case DOWNLOAD_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Only downloadable, non-live tracks are fetched. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent carries the URL and
                        // AUTOPLAY true so the track plays once downloaded.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", track.url);
                                cacheIntent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Same conditions as the download-and-play case, but AUTOPLAY is false so
                        // the track is only stored.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", track.url);
                                cacheIntent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_GROUP_ID:
                    // Cancelling needs a bound cache service; there is no intent fallback, so
                    // without one the selection does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;

                case PLAY_GROUP_ID:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Replay takes the same path as play: the track is made current and sent to the
                // service from its start index.
                case REPLAY_GROUP_ID:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_GROUP_ID:
                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current track; pausing any other row is ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case STOP_GROUP_ID:
                    // Same guard as pause; stop applies only to the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case RESET_POSITION_GROUP_ID:
                    // For the service's current track, playback seeks to 0 and the cached progress
                    // is cleared; for other rows only the cached progress is cleared, which needs
                    // a bound cache service. The rows are redrawn only when one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean changed;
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
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case DELETE_FILE_GROUP_ID:
                    // Deletes the cached file for the track, directly through a bound cache
                    // service or else with a DELETE intent carrying the URL.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(track.url);
                            } else {
                                Intent deleteIntent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", track.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    /**
     * Null or empty messages are skipped. The toast is created once with empty text and then only
     * has its text replaced.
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
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, saves the mode and shows the description when it is not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist originalPlaylist = null;
        if (audioService != null) {
            originalPlaylist = audioService.getPlaylist();
        }
        if (originalPlaylist != null) {
            originalPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    // When the service holds the very same object as the local playlist it was
                    // shuffled just above, so it is not shuffled a second time; a different
                    // object, or no local playlist, is shuffled here.
                    boolean isDifferentPlaylist = !originalPlaylist.isSameInstance(playlist);
                    reshuffle = isDifferentPlaylist;
                }

                if (reshuffle) {
                    originalPlaylist.shuffle();
                }

            }
        }

        //
        // update indicator on UI
        //
        updateShuffleIndicator(mode);

        //
        // save shuffle state
        //

        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String saveState = mode.name();
                editor.putString(PLAYLIST_MODE_KEY, saveState);
                // commit writes before returning, and getSavedShuffleMode reads this key, so
                // onClick and onPrepareOptionsMenu see the new mode straight away.
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Shows the shuffle state by tint: SEQUENTIAL and any other value reset the icon and use the
     * inactive color; SHUFFLE keeps the current drawable and only changes the tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // get shuffle indicator
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // shuffle off: icon tinted with inactive color
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // shuffle on: icon tinted with active color
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat state: OFF uses the repeat icon in the inactive color, ONE_TRACK the
     * repeat-one icon in the active color, ALL_TRACKS the repeat icon in the active color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // get repeat indicator
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    // repeat off
                    // show repeat drawable
                    // icon tinted with inactive color
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // repeat single track
                    // show repeat one drawable
                    // icon tinted with active color
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // repeat all
                    // show repeat drawable
                    // icon tinted with active color
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This call replaces the colorPrimary filter set on the line before, so the
                    // icon ends with activeColor in SRC_IN mode.
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // repeat off
                    // show repeat drawable
                    // icon tinted with inactive color
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets a repeat mode on the service and the local playlist, updates the indicator and stores
     * the mode name under REPEAT_MODE_KEY; the service is updated first so playback follows the
     * change even without a playlist here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {

        // audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        //
        // update indicator on UI
        //
        updateRepeatIndicator(mode);

        //
        // save repeat state
        //

        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String saveState = mode.name();
                editor.putString(REPEAT_MODE_KEY, saveState);
                editor.commit();
            }
        }

        //
        // show toast
        //

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the screen in this order: control bar, listeners, list, theme id, saved instance
     * state, playlist, volume stream, ad, rotation and colors. The playlist step needs the
     * recycler and layout manager already in place because refreshTrackList uses both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233709_activity_title);

        // The control bar is inflated from music_controls in place of the stub; an inflated id of
        // -1 leaves the id declared in that layout on the inflated root. If inflation yields
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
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

        //
        // setup recycler view
        // - get recycler view
        // - set layout manager to recycler view
        //

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip re-measuring
        // itself on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // set theme
        if (themeId == -1) {
            themeId = ColorResolver.resolve(this);
        }

        // True when the saved state held a track being fetched or a visible info dialog; it makes
        // the playlist load below ignore the cache.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            this.lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            pendingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackInfo = pendingTrackInfo != null || showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_INT);

            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A restored status text is put back into the title view at once so the title survives
            // rotation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);

            // Restored with -1 defaults so a bundle without these keys means no pending sound
            // assignment.
            pendingPermissionType = savedInstanceState.getInt(PENDING_PERMISSION_TYPE_KEY, -1);
            pendingTrackIndex = savedInstanceState.getInt(PENDING_TRACK_INDEX_KEY, -1);
        }

        this.pendingPlaylistRefresh = false;

        // If the playlist manager is already loading or expanding, no new request is sent and this
        // activity waits for its broadcast; otherwise the playlist is loaded or built here.
        if (!Audio233709_PlaylistManager.isLoadingOrExpanding(this)) {

            // An expandable list goes through the manager service, asynchronously; the result
            // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
            // to expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233709_track_types,
                    R.array.Audio233709_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // a fresh copy is forced while track info is being shown
                loadPlaylist((this.showingTrackInfo || gettingTrackInfo) ? 0L : PLAYLIST_DOWNLOAD_MAX_AGE);
            } else {

                // A fixed list is built synchronously from the resource arrays with the saved
                // shuffle and repeat modes and shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio233709/playlist_716162_245788_233709";
                final Playlist.PlaylistBuilder builder = playlistBuilder.fromResources(this,
                        R.array.Audio233709_track_files,
                        R.array.Audio233709_track_titles,
                        R.array.Audio233709_track_descriptions,
                        R.array.Audio233709_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // With saved state the expandable and refresh flags come from the bundle; without it
            // they must be computed here, since the manager is busy and no load was started.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233709_track_types,
                        R.array.Audio233709_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load in progress does not.
            if (Audio233709_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        //
        //  set stream with volume control
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // load content ad
        //
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        //
        // remember the display rotation
        //
        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        // The current rotation is kept in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme rather than from
        // a swatch.
        applyThemeColors(-1);
    }

    /**
     * Checks the radio items of the shuffle and repeat submenus from the saved modes each time the
     * menu is about to show; unknown repeat values check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                MenuItem item;

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = sm.findItem(R.id.shuffle_mode_off);
                } else {
                    item = sm.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                MenuItem item;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        item = sm.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = sm.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = sm.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        item = sm.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only for a non-null value that differs from lastHtml; with lastHtml "a", the URL "a"
     * gives false and the info dialog then shows the track with empty metadata instead of
     * fetching.
     */
    private boolean isNewHtml(final String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Requires a bound cache service and a non-empty URL, then tests whether the file at the cache
     * service's path for that URL exists.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Clears the fetch state right away, then posts the dialog work to handler so views are
     * touched on the handler's thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        currentFetchTask = null;
        pendingTrackInfo = null;

        // show track info on ui thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove dialog before showing it
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Platform line separator, used both between the title and the stream title
                    // and between the listener lines.
                    final String LS = System.getProperty("line.separator");

                    // set shoutcast string
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        String shoutcastInfo = metadata.getStreamTitle();
                        // A non-empty stream title goes below the track title after a blank line:
                        // title "Radio" with stream title "Song" gives "Radio", an empty line,
                        // then "Song".
                        if (shoutcastInfo.length() > 0) {
                            trackInfoTitle = track.title + LS + LS + shoutcastInfo;
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // format currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate
                        StringBuilder sb = new StringBuilder();

                        String online;
                        // Any non-zero online value counts as online.
                        if (metadata.online != 0) {
                            online = getString(R.string.metadata_status_online);
                        } else {
                            online = getString(R.string.metadata_status_offline);
                        }
                        sb.append(online);
                        sb.append(LS);

                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                                .append(LS);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(LS);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(LS);

                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // set artist, album, year, description strings
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog reuses the dialog if it exists, and onPrepareDialog fills it from
                    // the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    // The result of isNewHtml is discarded.
                    isNewHtml(track.url);
                }
            });
        }
    }


    /**
     * Reads the stored enum name with "OFF" as default, so whenever preferences exist the result
     * is non-null and the fallbacks below are not reached. An unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String savedState = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedState);
        }
        // Used only when no preferences object is returned: the playlist's mode, else the
        // service's mode, else OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode with SEQUENTIAL as default; an unrecognized stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String savedState = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedState);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Compares playlists only, not the play state: it is true whenever the bound service holds the
     * same playlist as this screen, even paused or stopped. Most UI updates and broadcasts are
     * gated on it.
     */
    private boolean isServicePlayingPlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist originalPlaylist = audioService.getPlaylist();
                result = playlist.isSamePlaylist(originalPlaylist);
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state name and current index. These go to the activity's default preferences, not
     * PREF_NAME.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);

                    if (playlist != null) {
                        // store current playback state
                        editor.putString(PLAYBACK_STATE_KEY, playlist.playbackState.name());

                        // store current playback track
                        editor.putInt(PLAYBACK_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6.0 the right is granted at install time, so the method returns true there;
     * from 6.0 it asks Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Counts as having telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager leaves the answer true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Reconciles cache entries with the playlist in the background and returns a Boolean telling
     * whether any entry changed; onPostExecute redraws the rows when it did. The activity field
     * must be set before execute, since every step reads through it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio233709 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching enabled, a complete entry stays complete only if its file exists;
                // with caching disabled, every complete entry is marked incomplete. autoDownload
                // decides whether queued entries are fetched.
                final boolean deleteUnused = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // track, so no row in this list counts as the current track.
                    AudioItem serviceTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks for cancellation before each track so a cancelled task stops
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {

                            final String itemUrl = track.url;
                            // With another playlist in the service, serviceTrack is
                            // AudioItem.empty(), which keeps the PLAYING or STREAMING entries of
                            // this list from being taken for the current track.
                            final boolean currentTrack = track.isSameTrack(serviceTrack);
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem item = activity.cacheService.getItem(itemUrl);

                                if (item.complete) {
                                    boolean fileExists;

                                    if (deleteUnused) {
                                        fileExists = activity.isCachedFileAvailable(itemUrl);
                                    } else {
                                        fileExists = false;
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setComplete(itemUrl, false);
                                        changed = true;
                                    }
                                }

                                // A queued entry is downloaded only when auto-download is on and
                                // the track is downloadable and not live. A PLAYING or STREAMING
                                // entry that is not the service's current track is reset to
                                // STOPPED.
                                CacheItem.CacheState status = item.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()) {
                                        if (!track.type.isLiveStream()) {
                                            activity.cacheService.download(track.url, false, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !currentTrack) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: playing a stream
                            // gives STREAMING, playing otherwise gives PLAYING, paused gives
                            // PAUSED; a stopped service leaves the entry as it is.
                            if (isSamePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the completeness check runs; play states
                    // are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String itemUrl = track.url;

                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem item = activity.cacheService.getItem(itemUrl);

                                if (item.complete) {
                                    boolean fileExists;

                                    if (deleteUnused) {
                                        fileExists = activity.isCachedFileAvailable(itemUrl);
                                    } else {
                                        fileExists = false;
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setComplete(itemUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes the result to onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                // Nothing is redrawn when no entry changed or the list view is gone.
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Shows the current playlist and restores the scroll position. The adapter is created on the
     * first call and only given the new playlist afterwards, which keeps the listeners wired in
     * the constructor.
     */
    void refreshTrackList() {

        if (recyclerView != null) {

            // update list
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233709));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // scroll to last-remembered position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Index saved by savePlaybackPosition, defaulting to row 0.
                int index = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean samePlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist; a service paused on this playlist is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaying) {
                    playTrackAt(0);
                }

                pendingPlaylistRefresh = false;
            }
        }

    }

    /**
     * Makes the row current, hands this playlist to the service and sends a play intent with the
     * index. Nothing is sent while the adapter has no item at that index or the service is not
     * connected yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi fetch it again and set the new
            // track's title, since it sets the title only when titleView is null.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // Binds with the same play intent when no connection exists yet;
                // onServiceConnected then finishes the UI update.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if its copy is younger than maxAge
     * milliseconds; 0 forces the manager to treat any saved copy as too old. The outcome arrives
     * as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233709.PlaylistManager.action.LOAD", null, this, Audio233709_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233709_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist itself goes through the manager's static setter before the service starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233709.PlaylistManager.action.SAVE", null, this, Audio233709_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233709_playlist.json");
        Audio233709_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from the folder and saved modes but no tracks, and
     * passes the ids of the resource arrays to expand from. SAVE_AFTER_EXPANDING asks the manager
     * to write the result to the JSON file, and PLAYLIST_EXPANDED later replaces the shown
     * playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233709.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233709_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio233709/playlist_716162_245788_233709";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio233709_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233709_track_files);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233709_track_titles);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233709_track_descriptions);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233709_track_types);

        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233709_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Second permission step: records the request, then sets the sound at once when
     * external-storage write permission is held and clears the record. Otherwise it asks for the
     * permission, showing a rationale first when the system says to, with the group id as request
     * code so onRequestPermissionsResult can tell the three sound types apart.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case RINGTONE_GROUP_ID:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_GROUP_ID:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_GROUP_ID:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // reset temp info
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        } else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //
                                // request access to external storage
                                //
                                ActivityCompat.requestPermissions(Audio233709.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale drops the pending assignment, so no
                                // later callback acts on it.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // request access to external storage
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * First permission step: records the request and asks for confirmation; OK opens the system
     * screen for this package's write-settings access, and onActivityResult resumes when the user
     * returns. Cancel or back clears the record.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        //
                        // request access to "modify system settings"
                        //
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                        startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sends the chosen track to SetRingtoneService as the given RingtoneManager type. It refuses
     * with a toast when external storage is not mounted, when there is no playlist or item at the
     * position, when the track is a live stream, or when a ringtone is asked for on a device
     * without a phone radio.
     */
    private void setAsSound(int position, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for the error toasts; any other type
     * throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeLabel(int type) {
        String s = null;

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
     * Each tick flips the elapsed-time view between visible and invisible, which makes it blink.
     * The timer is started when playback is paused and stopped on Stopped, Preparing and Playing,
     * which also set the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Inflates the menu, then keeps or removes the share and refresh items depending on the flags,
     * before handing the menu to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show or hide share action
        if (showShareAction) {

            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    // set to always show
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // hide share action
            menu.removeItem(R.id.share);
        }


        // The refresh item exists only for expandable playlists; finding it here allows a spinner
        // requested earlier, while the menu was missing, to start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // remove refresh option
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass gets the inflater, the menu and false, and its answer is returned.
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // handle item selection
        switch (item.getItemId()) {

            // Builds the share text from the service's current track when it has one, otherwise
            // from the playlist's current item; a title equal to the no_track text is not used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    text = listeningToText(playlist.getCurrentItem());
                }

                // When no text could be built, falls back to listening_to with the value
                // ColorResolver.resolve returns for the theme id.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorResolver.resolve(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            // stop item
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshTrackList can return to it after
                // the expanded playlist arrives.
                savePlaybackPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                // set on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The mode is changed, but handled is set false so the superclass also sees the
                // selection.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                // set off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat mode is not changed at all and the selection goes
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        // if not handled, pass on to superclass
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog while info is fetched, and
     * the info dialog whose view is kept in trackInfoView. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch and removes the
                        // dialog so the next showDialog builds a fresh one; with no fetch running
                        // the dialog is only dismissed.
                        if (currentFetchTask != null) {
                            currentFetchTask.cancel(true);
                            currentFetchTask = null;

                            pendingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill its text views and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not restored
                                // or refilled afterwards.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills the text views from the trackInfo fields; for the progress
     * dialog, starts the fetch that suits the pending track. Each call to showDialog passes
     * through here, so the dialog content always reflects the current fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View line;
                View heading;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section's heading, divider line and text are shown or hidden together, so
                // an empty field leaves no empty heading behind.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Only the description section restores the scroll offset, since it is the
                        // one likely to make the view scroll.
                        final ScrollView svScrollTracker = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (svScrollTracker != null) {
                            svScrollTracker.post(new Runnable() { // posted so the scroll view lays out its children first
                                @Override
                                public void run() {
                                    svScrollTracker.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Reads the pending track once; with none, a toast task is posted instead of a fetch.
            final AudioItem item = pendingTrackInfo;
            if (item != null) {
                // Live streams fetch metadata from their URL only when isNewHtml says the URL
                // differs from lastHtml; otherwise the info shows at once with empty metadata.
                if (item.type.isLiveStream()) {

                    if (isNewHtml(item.url)) {
                        pendingTrackInfo = item;

                        // Shows the info, and keeps a bad status page's address in lastHtml.
                        final MetadataFetchTask.FetchListener completion = new Audio233709FetchListener(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(completion);
                        this.currentFetchTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfo = item;

                    // Shows the info with the file's tags (artist, album, year).
                    final TrackInfoListener completion = new Audio233709TrackInfoListener(this, item);

                    // Bundled assets are opened from the playlist folder: with url "a.mp3" the
                    // path is the folder followed by "/a.mp3"; an empty folder uses the url alone.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(completion);
                        this.currentFetchTask = task;

                        try {
                            String url = item.url;
                            String folderPath = playlist != null ? playlist.folder : "Audio233709/playlist_716162_245788_233709";
                            String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + url : url;

                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch then falls back to showing the info without
                            // tags.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The fetch state is cleared before the fallback is posted, so a later
                            // cancel finds no task to stop.
                            this.currentFetchTask = null;
                            pendingTrackInfo = null;

                            if (handler != null) {

                                // The info is shown without tags.
                                handler.post(new Audio233709ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {

                        // Any other track is read from its URL by a remote metadata task.
                        RemoteMetadataTask task = new RemoteMetadataTask(completion);
                        this.currentFetchTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // no track to get info for
                if (handler != null) {

                    // No item: a toast tells the info can't be had.
                    handler.post(new Audio233709UnableToGetInfoTask(this));
                }
            }
        }
    }

    /**
     * A fetch still running when the activity is destroyed is cancelled, the service reference is
     * dropped and the blink timer stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentFetchTask != null) {
            currentFetchTask.cancel(true);
            currentFetchTask = null;
        }

        pendingTrackInfo = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means the scroll position and playback state are stored each time the screen
        // leaves the foreground.
        savePlaybackPosition();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is saved only while a fetch is in progress, so onCreate can tell
        // whether to resume it.
        if (pendingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfo);
        }

        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();

                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_INT, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putInt(PENDING_PERMISSION_TYPE_KEY, pendingPermissionType);
        outState.putInt(PENDING_TRACK_INDEX_KEY, pendingTrackIndex);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases what onStart set up: the service connection and the three receivers. Cached views
     * are dropped so onStart and updatePlaybackUi look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio233709_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cache refresh task
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        // A requested but not yet connected bind is unbound too, since bindService registered the
        // connection either way.
        if (serviceBound || serviceBindRequested) {
            // unbind audio service
            unbindService(playbackConnection);

            // flag service as unbound
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            // unregister audio receiver
            unregisterReceiver(audioReceiver);
            // Each receiver field is cleared after unregistering so onStart registers a fresh one.
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // unregister ringtone receiver
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // unregister playlist receiver
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        // With seekBar null, progressUpdater stops rescheduling itself, ending the one-second
        // updates while stopped.
        seekBar = null;

        // A spinner still running when the screen stops is collapsed.
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233709_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event" (the lower-cased type plus "_event").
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
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" argument whether the parent screen can be
        // reached.
        boolean hasSlide = parentResolver.isReachable(this, "material");
        return hasSlide;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch color other than -1 becomes the control bar background; the text color is then
     * passed on so the icons match it, with -1 meaning take the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets activeColor from the swatch text color, or from the toolbar theme when the argument is
     * -1, then derives inactiveColor and tints the controls. Inactive equals active unless the
     * toolbar theme attribute resolves.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme;

        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // get theme style
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView iv;

        // set active color
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        // set active
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // set inactive color
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Binds the audio service once, registers the service, ringtone and playlist-manager receivers
     * if missing, and brings the controls in line with the service state. The matching release
     * happens in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The two flags keep a second bind from being issued while the first is still connecting.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                // BIND_AUTO_CREATE creates the service if it is not running; the START action and
                // player type 0 go with the bind intent.
                Intent serviceIntent = new Intent("com.melvitec.birdsong.international.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            // register receiver
            IntentFilter audioFilter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // All three receivers are registered through AudioCacheService.registerAppReceiver
                // with their filters, and each has a matching unregisterReceiver in onStop.
                AudioCacheService.registerAppReceiver(this, audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // register receiver
            IntentFilter ringtoneFilter = new IntentFilter("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // register receiver
            IntentFilter managerFilter = new IntentFilter("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, managerFilter);
            }
        }

        // set up controls from audio service state
        updatePlaybackUi();
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService; both the success and the error action
     * are accepted and left without any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Gives the service a freshly loaded playlist while keeping the track it is on. The caller has
     * already stored updatedPlaylist in playlist, so the instance check tests whether the service
     * already holds the new object; if it holds a different object for another playlist, nothing
     * is changed.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSeed();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is kept unless it is missing or points to a
                    // different item than the service's current track; then that track is searched
                    // in the new playlist, first as an item and then by URL.
                    if (index == RecyclerView.NO_POSITION || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem updated = audioService.getCurrentItem();
                        if (updated != null) {
                            index = updatedPlaylist.indexOf(updated);
                            if (index == RecyclerView.NO_POSITION) {
                                index = updatedPlaylist.indexOfUrl(updated.url);
                            }
                        } else {
                            // No current item gives -1, which isValidIndex rejects, so the new
                            // playlist keeps its own current index.
                            index = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new object reports the same state as the
                // service.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist, so the new playlist is then handed to
            // it directly.
            audioService.setPlaylist(updatedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results: a load or expansion replaces the shown playlist, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service keeps playing the new playlist if it was playing the old one
                boolean compareServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist updatedPlaylist = Audio233709_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // The saved shuffle and repeat modes override whatever the loaded playlist
                    // carried.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // save new playlist
                    savePlaylist();

                    if (compareServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // If the service is paused on this playlist the elapsed time starts blinking,
                    // matching what the Paused broadcast does.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start expanding list
                expandPlaylist();
            } else if ("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a load, without saving, since the expansion was
                // requested with SAVE_AFTER_EXPANDING; the spinner stops even when no playlist
                // came back.
                boolean compareServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist updatedPlaylist = Audio233709_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (compareServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // clear refresh progress indicator
                stopRefreshAnimation();
            } else if ("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do

            } else if ("com.melvitec.birdsong.international.Audio233709.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is turned back into an enum by name; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The view is looked up on first use and kept; setting text does nothing while the layout
     * lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState saves the latest
     * title.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Request codes are the group ids used by setSoundWithPermission; a grant sets the sound for
     * the stored track index. The pending record is cleared afterwards in every case, including
     * denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset temp info
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        // shows ok and cancel options
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);

        builder.setOnCancelListener(cancelListener);

        // show the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * For expandable playlists, a manager status of EXPANDED triggers a new expansion and SAVED a
     * load with the one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus readPlaylistStatus = Audio233709_PlaylistManager.readStatus(this);
            if (readPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readPlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_DOWNLOAD_MAX_AGE);
            }
        }
    }

    /**
     * Shows the spinner by expanding the refresh item's action view; if the menu item does not
     * exist yet the request is deferred through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            // started once the menu item is available
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapsing the action view removes the spinner; clearing the flag cancels any deferred
     * start.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Reacts to playback broadcasts only while the service holds this playlist, so events from
     * another playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (isServicePlayingPlaylist()) {

                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action)) {
                    String desc;
                    AudioService.PlaybackState playbackState;
                    String playbackStateValue = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
                    // The player type extra is read but not used.
                    intent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);

                    // A missing or unknown STATE name is ignored.
                    if (playbackStateValue == null) {
                        return;
                    }
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(playbackStateValue);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playbackState) {
                        // On stop the seek bar and elapsed time return to zero, play is shown,
                        // blinking stops, and the title is blanked unless it is the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            desc = "0:00";
                            setCurrentTimeText(desc);

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // During preparation the new title is shown and the pause button appears
                        // before sound starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            desc = "0:00";
                            setCurrentTimeText(desc);
                            break;

                        case Playing:
                            // updatePlaybackUi re-reads duration and position and restarts the
                            // one-second progress updates.
                            updatePlaybackUi();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            // ignore
                            break;
                    }

                    // Every state change redraws the rows so their play indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action)) {

                    // Position updates are applied only after updatePlaybackUi has found the seek
                    // bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string; while stopped, real text is blanked
                    // unless the title already shows no_track.
                    String text = intent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do

                } else if ("com.melvitec.birdsong.international.broadcast.ERROR".equals(action)) {

                    String errorMsg = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }

                }
            }

        }
    }

    private CacheRefreshTask metadataTask;
    private CacheLoadTask cacheRequest;
    /**
     * On connect, stores the service, refreshes the controls and reconciles playlists: a service
     * with no tracks receives this playlist, while one holding the same playlist has its instance
     * adopted here, so both sides share one object.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {

            // get current service
            final ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();

            // flag service as bound
            serviceBound = true;

            updatePlaybackUi();

            // When the service is already paused, the blink timer is started as soon as the
            // connection is made.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (Audio233709.this.playlist != null && audioService != null) {
                Playlist originalPlaylist = audioService.getPlaylist();
                if (originalPlaylist == null || originalPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(originalPlaylist)) {
                    playlist = originalPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // update playlist ui
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(originalPlaylist);
                    }
                }

                // A refresh that waited for the service starts track 0 now that the service is
                // available.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect it keeps the cache service and loads the cache from the named data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio233709_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    /**
     * While the service plays, updates the seek bar and elapsed time and reposts itself every 1000
     * ms; it stops when the service stops playing, the service is gone or seekBar is null.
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
                        // A position of -1 is passed to the seek bar as is, while the time text
                        // shows 0:00.
                        seekBar.setProgress(position);

                        String desc = "0:00";
                        setCurrentTimeText(desc);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        }
    };

    /**
     * Looks up the seek bar each call and enables it only while the service holds this playlist;
     * then sets duration, position, title and the play or pause button from the service.
     */
    void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Both progress and max are in the same units the service reports, so
                    // TimeFormatter can show either directly.
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when the view has not been looked up yet, which is why
                    // playTrackAt and onStop clear titleView.
                    if (titleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    String description;

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        description = TimeFormatter.format(position);
                        setCurrentTimeText(description);
                    } else {
                        seekBar.setProgress(0);

                        description = "0:00";
                        setCurrentTimeText(description);
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        description = TimeFormatter.format(duration);
                        setTotalTimeText(description);
                    } else {
                        description = "0:00";
                        setTotalTimeText(description);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // listeners
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean flag) {
                        // Only user drags seek; the service is asked to seek only when it holds
                        // this playlist, but the elapsed-time text follows the drag whenever the
                        // service is connected.
                        if (flag) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(position);
                                }

                                // update displayed elapsed time from the seek bar's position
                                String desc = TimeFormatter.format(position);
                                setCurrentTimeText(desc);
                            }
                        }
                    }
                });


                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause only when playing and the service holds this playlist; otherwise play is shown.
     * Each button is looked up lazily if not yet cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playing = isPlaying && isServicePlayingPlaylist();

        if (playing) {

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Runs after the write-settings screen: with access granted and a request pending, it
     * continues to the storage permission step with the stored type and index; without access the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CAN_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {

                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
