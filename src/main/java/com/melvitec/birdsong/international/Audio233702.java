/*
 * Shows a fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and plays it through a bound AudioService. The playlist is either built at once
 * from resource arrays or, when it has expandable entries, requested from the
 * Audio233702_PlaylistManager service, whose broadcasts reach PlaylistManagerReceiver; that
 * receiver swaps in the new list, reconciles it with the service through syncPlaylist and redraws
 * the rows. onStart binds the service and registers three receivers, and onStop undoes both, so
 * broadcast handling only runs between them. Shuffle and repeat modes are stored in shared
 * preferences and read back by getShuffleMode and getRepeatMode, which makes the preferences the
 * value every control and menu shows. Context menu actions pass playlist indexes through a
 * permission chain to SetRingtoneService, share text, or open a progress dialog that starts a
 * metadata task and then a track info dialog.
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener; refreshList passes this instance to the PlaylistAdapter
 * constructor three times for those roles, so onTrackClick and onCreateTrackContextMenu receive
 * adapter positions, which are used directly as playlist indexes.
 */
public class Audio233702 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Found in onCreate by R.id.recycler. playTrack, the prev and next branches of onClick and
     * AudioServiceReceiver call getAdapter() on it without a null check, so onCreate has to assign
     * it before any of them can run.
     */
    protected RecyclerView recyclerView;

    /**
     * Drives both directions of the saved scroll position: savePlaybackState stores its first
     * fully visible row under "listIndex" in getPreferences, and refreshList scrolls back to that
     * stored row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's local playlist, null until onCreate builds it from resources or
     * PlaylistManagerReceiver installs the manager's copy. onServiceConnected may replace it with
     * the service's own instance when the two describe the same playlist, after which both sides
     * share current index and mode changes.
     */
    private Playlist playlist;

    private CacheLoadTask audioCacheConnectionTarget;

    /**
     * Looked up again on every updateSeekBar call and set to null in onStop; seekBarUpdater and
     * the position broadcast skip their work while it is null.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime; the blink timer toggles its visibility while playback is
     * paused, and state broadcasts force it visible again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop reset it to null on purpose:
     * updateSeekBar only copies the service's current title into the view when this field is null,
     * so clearing it makes the next seek bar update refresh the title.
     */
    private TextView trackTitleView;

    /**
     * Play and pause share one slot: updatePlayPauseButtons makes exactly one of the two visible
     * whenever both views exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the color has not been resolved yet; onCreate fills it from
     * ColorResolver.resolve(this), and both share fallbacks pass it back to ColorResolver.resolve
     * when no share text could be built.
     */
    int defaultThemeColor = -1;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls layout; it keeps its default of 0 while no swatch has arrived.
     */
    private int toolbarColor;

    /**
     * Pending ringtone request carried across the asynchronous permission steps: type 1, 2 and 3
     * select ringtone, notification and alarm sound, the item is a playlist index, and -1 in
     * either field means nothing is pending. Both values are saved in the instance state so a
     * request survives recreation.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Read from PodcastPreferences each time the activity starts; the service start intents in
     * this class still send a fixed PLAYER_TYPE extra of 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it. Stop handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * One Toast instance created on first use by showToast and reused afterwards, with only its
     * text changed for each message.
     */
    private Toast toast = null;

    /**
     * themeColor tints controls and marks active modes (shuffle on, repeat one or all);
     * accentColor marks inactive ones. Both start as 0xDFFFFFFF and are recomputed by
     * applyThemeColors in onCreate and again when the toolbar swatch arrives.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private static boolean firstRun = true;

    /**
     * audioServiceBound becomes true in onServiceConnected; audioServiceBinding is set as soon as
     * bindService is called and stays true until onStop. onStart and playTrack only bind when
     * neither flag blocks it, and onStop unbinds when either is set, which covers a bind that has
     * not connected yet.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy. Most
     * callers test it for null before use, so null simply makes playback controls do nothing.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cache service reference, filled by cacheServiceConnection. Context menu download and delete
     * actions use it directly when present and otherwise start AudioCacheService with an intent
     * carrying the same request.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Feature switches for the track context menu and the share action; onCreateTrackContextMenu
     * and onContextItemSelected both check them, so an entry that is switched off is neither shown
     * nor acted on.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Blink phase for the current time view; it flips on every run of the blink timer's runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted through it run
     * there; showTrackInfo and the metadata error paths post their dialog and toast work through
     * it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Last known device rotation
    private int lastRotation = -1;

    /**
     * Cache status sync task; onStop cancels it and clears the field so no result arrives after
     * the activity stops.
     */
    private Audio233702.CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset, so both depend on the dialog having been
     * created first.
     */
    private View trackInfoView;

    /**
     * True from showTrackInfo until the track info dialog is dismissed with OK or cancelled; it is
     * saved in the instance state and gates both the refilling of the dialog in onPrepareDialog
     * and the scroll position save.
     */
    boolean showingTrackInfo;

    /**
     * Values shown by the track info dialog. showTrackInfo sets them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides any section whose text is
     * null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info the progress dialog (id 3) is fetching. It must be set before showDialog(3),
     * because onPrepareDialog reads it to start the fetch; it is cleared when the result is shown,
     * on failure or on cancel, and parcelled into the saved state while set.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written on another thread is seen by the UI thread. isNewBadHtml
     * compares a live stream url against it; a match makes onPrepareDialog skip the network fetch
     * and show the info with empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * Decides how the playlist is obtained: when true, it is loaded, expanded and saved through
     * Audio233702_PlaylistManager; when false, onCreate builds it directly from resource arrays.
     * It also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onServiceConnected and refreshList clear it after acting on it, and onCreate starts it as
     * false.
     */
    private boolean startProgressWhenReady;
    /**
     * Set while a configuration change retains a non-configuration instance and cleared in
     * onPause.
     */
    private boolean retainingConfiguration;

    /**
     * Refresh menu item whose action view is expanded to show progress; it is null whenever the
     * options menu has not been created or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshMenuItem is found. It is also saved in the instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it and
     * leaves refreshMenuItem null when this is false.
     */
    private boolean needRefreshAction;

    /**
     * Binding callback for AudioService. On connect it updates the controls, decides whether the
     * service gets this activity's playlist or the activity adopts the service's instance, and
     * refreshes both mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        //region onServiceConnected()
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceReference holds the AudioService;
            // any other binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            // Done first so the seek bar, times and buttons show the service's state before any
            // playlist is handed over.
            updateSeekBar();

            // Connecting to a paused service starts the blinking time display.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (progressHandler != null)
                {
                    progressHandler.start();
                }
            }

            // Both checks are needed because the connection can arrive before onCreate or the
            // playlist manager has produced a playlist.
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given the local playlist at
                // index 0 without autoplay, so connecting never starts playback by itself.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    // When both describe the same playlist, the activity takes the service's
                    // object so the current index, shuffle order and playback state shown in the
                    // rows are the service's own.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update the playlist in the adapter, to keep the two objects in sync
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Plays the first track at most once: the flag is cleared right after playTrack,
                // so later connections do not replay it.
                if (startProgressWhenReady)
                {
                    playTrack(0);
                    startProgressWhenReady = false;
                }
            }

            // Indicators follow the stored preferences rather than the service, keeping them
            // consistent with the menu check marks in onPrepareOptionsMenu.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        //endregion

        //region onServiceDisconnected()
        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            // Only the bound flag is cleared here; onStop still decides about unbinding from
            // audioServiceBound or audioServiceBinding.
            audioServiceBound = false;
        }
        //endregion
    };

    /**
     * Binding callback for AudioCacheService: on connect it stores the service and asks it for
     * this activity's cache file; on disconnect it clears the bound flag and
     * audioCacheConnectionTarget.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        //region onServiceConnected()
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Requests the file named "Audio233702_cache.dat" from the cache service right after
            // connecting.
            audioCacheService.requestFile("Audio233702_cache.dat");
        }
        //endregion

        //region onServiceDisconnected()
        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            cacheServiceBound = false;
            // Cleared together with the bound flag when the service disconnects.
            audioCacheConnectionTarget = null;
        }
        //endregion
    };

    /**
     * Blinks the current time while playback is paused: Paused broadcasts and onServiceConnected
     * start it, Preparing, Stopped and Playing broadcasts stop it and force the view visible, and
     * onDestroy stops it.
     */
    private BlinkTimer progressHandler = new BlinkTimer(new Runnable()
    {
        //region run()
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The visibility is applied before the flag flips. Starting from false, the first
                // run hides the time and sets the flag to true, the second shows it and sets it
                // back to false, and so on.
                blinkVisible = !blinkVisible;
            }
        }
        //endregion
    });

    /**
     * Polls the service once a second and copies its position into the seek bar and the current
     * time text. updateSeekBar starts it; the loop ends itself by not reposting when the service
     * or seek bar is gone or playback is no longer playing.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        //region run()
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                // Update seek position and status
                int seekPosition = audioService.getCurrentPosition();
                // -1 means the service has no position to report; the text then shows "0:00"
                // instead of a formatted -1.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);

                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTime(time);
                }
                else
                {
                    seekBar.setProgress(seekPosition);

                    setCurrentTime("0:00");
                }

                // Rescheduling only while playing is what ends the loop on pause or stop; a later
                // Playing broadcast calls updateSeekBar, which posts it again.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
        //endregion
    };

    /**
     * Builds the share text. Example: title "Song", artist "Ann", no album, year "1999" gives
     * "Song (Ann, 1999)". When hasShareableUrl() is true, a space and the uri follow. With no title,
     * the uri alone is used, and with neither an empty string is formatted into listening_to.
     */
    private String getListeningText(AudioItem audioItem)
    {
        // The empty prefix is used when the item is null or has neither title nor url; in those
        // cases the result is listening_to formatted with an empty string.
        String prefix = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                // Get item metadata, and if it's available, build an informational string
                String trackArtist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example with no artist: title "Song", album "Hits", year "2001" gives "Song
                // (Hits, 2001)"; with only a year, "Song (2001)". When artist, album and year are
                // all empty, no brackets are added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += trackArtist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // The url is only added after a title when hasShareableUrl() allows it; the
                // no-title branch below uses the url without that check.
                if (audioItem.hasShareableUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioItem.url;
                }

                prefix = title;
            }
            else
            {
                // If there's no track title, but the URI is there, use it instead
                String uri = audioItem.url;
                // Without a title, a non-empty url becomes the whole prefix, e.g. "stream.mp3"
                // instead of "Song (Ann) stream.mp3".
                if (uri != null && uri.length() > 0)
                {
                    prefix = audioItem.url;
                }
            }
        }

        // The prefix is always passed through the listening_to format string, so callers receive
        // the formatted sentence rather than the bare prefix.
        return getString(R.string.listening_to, prefix);
    }

    /**
     * First of two permission steps for setting a ringtone (the write-settings step runs before it
     * when needed). It records the pending action, asks for storage access if it is missing,
     * either after a rationale dialog or directly, and runs setRingtoneOfType immediately when
     * access is already granted. When a request is made, onRequestPermissionsResult finishes the
     * action later.
     */
    private void requestStoragePermission(int pendingPermissionType, int pendingPermissionItem)
    {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionItem = pendingPermissionItem;

        // Check if storage access is permitted
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without permission the pending fields stay set, because the result callback needs the
        // item index once the user answers.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Storage access is not permitted

            // Check if should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user, and request the permission if confirmed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // The same listener serves both buttons, so it switches on which; only
                            // OK continues, and Cancel or any other value drops the pending
                            // action.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    // Abandon pending action
                                    Audio233702.this.pendingPermissionType = -1;
                                    Audio233702.this.pendingPermissionItem = -1;
                                }
                                break;

                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The request code is the pending type itself (1, 2 or 3),
                                    // which lets onRequestPermissionsResult choose the ringtone
                                    // type from the code alone.
                                    ActivityCompat.requestPermissions(Audio233702.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio233702.this.pendingPermissionType);
                                }
                                break;

                                default:
                                {
                                    // Abandon pending action
                                    Audio233702.this.pendingPermissionType = -1;
                                    Audio233702.this.pendingPermissionItem = -1;
                                }
                                break;
                            }
                        }
                    },

                    // Cancel listener
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Abandon pending action
                            Audio233702.this.pendingPermissionType = -1;
                            Audio233702.this.pendingPermissionItem = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
            }
        }
        else
        {
            // Storage is permitted, execute the pending action
            switch (pendingPermissionType)
            {
                // Type codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // any other value does nothing but is still cleared below.
                case 1:
                    setRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear pending action
            this.pendingPermissionType = -1;
            // Cleared on the already-granted path as well, so an old request cannot run again on a
            // later permission result.
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Sends the LOAD action for "Audio233702_playlist.json" to Audio233702_PlaylistManager. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver turns NOT_LOADED into a full expandPlaylist. onCreate passes a day
     * (86400000 ms) or 0 when track info is pending, and onRestart passes a day.
     */
    private void refreshPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233702.PlaylistManager.action.LOAD",
            null, this, Audio233702_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233702_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the track info fields from a fetch result and opens the track info dialog. The
     * request fields are cleared at once, so a second request can start, while every view change
     * is posted to mainHandler and therefore runs on the activity's thread whatever thread calls
     * this method.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Done with this request
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // mainHandler is final and created with the activity, so this branch always runs.
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // null and the TrackMetadata.empty() value (compared by reference) both mean
                    // no stream metadata: only the item title is shown and the trackInfoShoutcast
                    // section stays empty, which hides it in onPrepareDialog.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream title is placed below the item title after a blank
                        // line, e.g. "Radio" and "Song X" become "Radio", an empty line, then
                        // "Song X".
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online.
                        String onlineStatusText = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        String currentListenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);

                        // Five lines: online status, current and unique listeners, peak, maximum
                        // and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = onlineStatusText + newLine +
                                             currentListenersText + newLine +
                                             peakListenersText + newLine +
                                             maxListenersText + newLine +
                                             bitrateText;
                    }

                    // Set non-Shoutcast fields
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Show the track info dialog
                    showDialog(2);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    //region updateShuffleIndicator()
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Only the SHUFFLE branch keeps the current drawable and changes its tint; the other
        // branches also reset the image, so any unexpected mode looks the same as sequential.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE:
                {
                    shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    // Default to the "sequential" shuffle setting
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }
    //endregion

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Regardless whether currently playing this playlist or not, the
        // active local playlist always needs to have correct shuffle mode
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Shuffling the local playlist here means that, when the service holds the same
            // instance, the check below skips a second shuffle of that one object.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is only shuffled on its own when it is a different object
                // from the local one; shuffling the same instance twice would reorder it again.
                if (playlist == null || !audioServicePlaylist.isSameInstance(playlist))
                {
                    // The service has a different playlist (not this playlist)
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // The mode name is stored under PLAYLIST_MODE, and getShuffleMode reads that value back,
        // so the indicator, menu check marks and the next built playlist all follow this stored
        // choice.
        updateShuffleIndicator(shuffleMode);

        // commit() writes synchronously, so a getShuffleMode call right after this method already
        // sees the new value.
        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Tints the repeat button for the given mode: OFF uses the plain repeat icon in the inactive
     * accent color, ONE_TRACK the repeat-one icon in the theme color, and ALL_TRACKS the plain
     * icon in the theme color, so the icon shape is what separates one track from all tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    // Default to the "off" repeat setting
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator and
     * stores the name under REPEAT_MODE for getRepeatMode; a non-empty toastText is then shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons call the same click listener, which tells them apart by the which argument;
     * dismissing the dialog by back or an outside touch calls only the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * The requested state is overridden to "play" when the service is not on this playlist.
     * Example: a Playing broadcast passes true, but if the service plays another list the play
     * button stays visible and pause hidden.
     */
    private void updatePlayPauseButtons(boolean showPauseButton)
    {
        // Show the pause button only if currently playing this playlist
        boolean showPause = showPauseButton && isPlayingThisPlaylist();

        // Both buttons are looked up lazily because this can run from service callbacks before or
        // after the controls were found in onCreate.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; e.g. with lastBadHtml "a" the
     * url "a" gives false and "b" gives true, and null always gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First permission step for ringtones on systems where system settings writes need user
     * consent. It always shows a confirmation dialog first; OK opens the system screen for this
     * package with request code 50, and onActivityResult continues with the storage step.
     */
    private void requestWriteSettingsPermission(int pendingPermissionType, int pendingPermissionItem)
    {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionItem = pendingPermissionItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Abandon pending action
                                Audio233702.this.pendingPermissionType = -1;
                                Audio233702.this.pendingPermissionItem = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                                // Request code 50 is what onActivityResult checks to resume the
                                // pending ringtone action.
                                Audio233702.this.startActivityForResult(intent, 50);
                            }
                            break;

                            default:
                            {
                                // Abandon pending action
                                Audio233702.this.pendingPermissionType = -1;
                                Audio233702.this.pendingPermissionItem = -1;
                            }
                            break;
                        }
                    }
                },

                // Cancel listener
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Abandon pending action
                        Audio233702.this.pendingPermissionType = -1;
                        Audio233702.this.pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track the service is on. If
     * the service already holds another playlist object, the new list must describe the same
     * playlist or nothing is handed over; the service's current item is located in the new list
     * and made its current index. The playback state is copied over and the service receives the
     * new playlist at start index 0.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                // The shuffle seed is reset before the new list is handed over.
                Playlist.resetSeed();

                // When the service holds the local instance, the current index is already shared
                // and no lookup is needed.
                if (!audioServicePlaylist.isSameInstance((Object) playlist))
                {
                    // A service playing a different playlist keeps it: the method returns without
                    // touching the service.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise the item is searched in the new list,
                    // first as the same object and then by url. Example: the service is on "b.mp3"
                    // but its index 2 now holds "c.mp3"; if "b.mp3" is at index 5 of the new list,
                    // 5 is used.
                    if (currentIndex == -1 ||
                        !AudioItem.isSameTrack(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The state is copied so rows drawn from the new list show the same playing or
                // paused marker as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or a matching one. Each hand-over to the
            // service in this class also resets startIndex to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused Toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            // Created once, with empty text, on first use.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Recomputes themeColor and accentColor and tints the controls. -1 means no swatch text color:
     * the toolbar theme's text color is used when a toolbar theme attribute exists, and themeColor
     * otherwise keeps its previous value. accentColor starts equal to themeColor and is replaced
     * by the theme's inactive variant of it when a toolbar theme exists.
     */
    private void applyThemeColors(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            // Get the theme-specified color
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            themeColor = swatchTextColor;
        }

        // Reset default to theme color also
        accentColor = themeColor;

        // Without a toolbar theme attribute (id 0) accentColor stays equal to themeColor, so
        // active and inactive indicators look the same.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // Play button
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(themeColor);
        }

        // Current time
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(themeColor);
        }

        // Previous button
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        // Both indicators get the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them with themeColor when a mode is active.
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Total (length) time
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(themeColor);
        }
    }

    /**
     * option is a playlist index. The checks run in order: external storage mounted, a playlist
     * present, a valid index with an item, not a live stream, and for the ringtone type a phone
     * feature; each failure shows a long toast instead. Only when all pass is SetRingtoneService
     * started with the item, the playlist folder and the type, and its result broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int option, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(option))
                {
                    item = playlist.getItem(option);
                }

                if (item != null)
                {
                    // Live stream items cannot become a ringtone, notification or alarm sound; the
                    // toast names the requested type.
                    if (item.type.isLiveStream())
                    {
                        String streamTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, streamTypeName),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without it.
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // playlist is known to be non-null here, so its folder can be passed with
                        // the item.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Could not write to external storage, present a toast
            String streamTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, streamTypeName),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and does nothing if the layout has no total time view.
     */
    private void setTotalTime(String totalTimeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * Starts playback of one playlist index. The local current index is set first, the item is
     * read from the adapter at the same position, and only when an item and a bound service exist
     * is the service given the playlist and sent a play intent carrying TRACK_INDEX. Without an
     * adapter item or service, only the local index changes.
     */
    private void playTrack(int listIndex)
    {
        boolean autoPlay = false;

        if (playlist != null)
        {
            // Set the current index in the local playlist
            playlist.setCurrentIndex(listIndex);
        }

        // The adapter and the playlist are indexed alike, so the list position is also the track
        // index sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(listIndex);
        }

        if (item != null && audioService != null)
        {
            // Set playlist on service, with the same shuffle state as the local playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(autoPlay);

            // The intent targets the service's own play action and class, so the same intent can
            // also be used to bind below.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", listIndex);
            startService(startIntent);

            // Clearing the title view makes updateSeekBar, here or after binding, reload the title
            // from the service.
            trackTitleView = null;

            // A service that is not bound yet is bound with the start intent; its
            // onServiceConnected then refreshes the seek bar.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String currentTimeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * Gives "audio_event": the lower-cased type name plus "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any value other than ringtone, notification
     * or alarm throws IllegalArgumentException. The callers in this class pass only those three
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String streamTypeName = null;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                streamTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                streamTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                streamTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return streamTypeName;
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded before the view lookup so the title survives in saved state even
        // when the view does not exist.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The playlist object itself, with folder, expand, shuffle and repeat settings, is
     * handed over through setCurrentPlaylist, while the intent carries only resource ids, the file
     * name and the save flag.
     */
    private void expandPlaylist()
    {
        // Create and set a new playlist as the current playlist, so that the playlist can be passed to the manager
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233702.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio233702_PlaylistManager.class);

        // Shuffle and repeat come from the stored preferences, so the rebuilt playlist starts with
        // the modes the user last chose.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio233702/playlist_716162_245788_233702";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio233702_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio233702_track_files);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio233702_track_titles);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio233702_track_descriptions);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio233702_track_types);

        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233702_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result arrives as PLAYLIST_EXPANDED, which hides the progress again, or as an ERROR
        // broadcast with status ERROR_EXPANDING, which also hides it.
        startService(intent);

        // Shows progress on the refresh item, or defers it until the options menu exists.
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the RecyclerView and restores the scroll position. The
     * adapter is created only on the first call and updated in place after that. It also honours
     * startProgressWhenReady when the service is available.
     */
    void refreshList()
    {
        if (recyclerView != null)
        {
            // Creating the adapter once keeps its listeners; later playlists are passed to the
            // existing adapter.
            if (recyclerView.getAdapter() == null)
            {
                // Create new adapter for the playlist
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio233702));
            }
            else
            {
                // Adapter already exists, set the playlist in it
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Update the list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // Scrolls to the row saved by savePlaybackState, or 0 when nothing was saved.
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Plays the first track if the service is stopped, or paused on a different playlist;
            // a service paused on this playlist or playing is left alone. The flag is cleared
            // either way.
            if (startProgressWhenReady && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }

                startProgressWhenReady = false;
            }
        }
    }

    //region getRepeatMode()
    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored REPEAT_MODE name decides the mode, with OFF as the default when nothing is
        // stored. The fallbacks below (local playlist, then service, then OFF) only apply when no
        // preferences object is returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }
    //endregion

    //region getShuffleMode()
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL, with
        // the local playlist, the service and finally SEQUENTIAL as fallbacks when no preferences
        // object is returned.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }
    //endregion

    private void savePlaybackState()
    {
        // Nothing is saved before the layout manager exists, so onPause before onCreate finished
        // leaves the old values.
        if (layoutManager != null)
        {
            // NO_POSITION (no row fully visible, e.g. an empty list) is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // Save the list index
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt("listIndex", listIndex);

                    // Playback state and current index are added only when a playlist exists; the
                    // list position is saved regardless.
                    if (playlist != null)
                    {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist describes the same playlist as the
     * local one; most controls use this to choose between commanding the service and changing the
     * local list only.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Check to see if this playlist is currently playing
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * System settings writes need no runtime consent before API 23, so the result is true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Settings.System.canWrite() is only supported on 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // From API 23 on, the user grants this on a system screen;
            // requestWriteSettingsPermission sends them there.
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    //region hasTelephony()
    private boolean hasTelephony()
    {
        // Check that phone feature actually exists
        boolean hasTelephony = true;

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
        // phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            // No telephony exists
            hasTelephony = false;
        }

        return hasTelephony;
    }
    //endregion

    private void showRefreshAction()
    {
        // With the menu item available, its action view is expanded now and any deferred request
        // is dropped.
        if (refreshMenuItem != null)
        {
            // The compat helper is used to expand the item's action view.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            // Clear a previous progress request
            startProgressWhenActionReady = false;
        }
        else
        {
            // Set to show progress when action item is ready
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the refresh progress and also cancels a deferred request, so a menu created later
     * does not show stale progress.
     */
    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clear a pending progress request
        startProgressWhenActionReady = false;
    }

    /**
     * Re-reads the seek bar and syncs it with the service. It is enabled only while the service
     * plays this playlist; then the maximum, position, current and total time, title and
     * play/pause buttons are copied from the service, the once-a-second updater is started while
     * playing, and a listener forwards user drags to seekTo.
     */
    void updateSeekBar()
    {
        // The view is looked up again each time because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // isPlayingThisPlaylist already checks audioService for null; the extra check does not
            // change the result.
            boolean audioServiceLoaded = audioService != null && isPlayingThisPlaylist();

            if (audioServiceLoaded)
            {
                seekBar.setEnabled(true);

                // Without a track, the position is reset to 0 and the times are left as they were.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Only a cleared title view (after playTrack, onStop or at first start) takes
                    // the service's current title, so a title set by a broadcast is not
                    // overwritten here.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    // Update initial seek position and status
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means no position, and both the bar and the time are set to zero.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        String time = TimeFormatter.format(seekPosition);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        String time = TimeFormatter.format(duration);
                        setTotalTime(time);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the polling loop in seekBarUpdater; repeated calls can post it more
                    // than once.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this playlist;
                        // otherwise the time text follows the thumb without changing playback.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The pause button is shown while the service is playing; updatePlayPauseButtons
                // still checks that the playlist is this one.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // A seek bar for another playlist or no service is disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist and asks it to save it
     * as "Audio233702_playlist.json"; completion is reported as PLAYLIST_SAVED, which is not acted
     * on.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233702.PlaylistManager.action.SAVE", null,
            this, Audio233702_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233702_playlist.json");
        Audio233702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //region onTrackClick()
    @Override
    public final void onTrackClick(int option)
    {
        // Negative positions are ignored.
        if (option >= 0)
        {
            playTrack(option);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    //endregion

    //region onCreateContextMenu()
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int option)
    {
        // The item id of each entry is the track index and its group id selects the action, which
        // is how onContextItemSelected recovers both. Invalid indexes and a missing playlist give
        // an empty menu.
        if (playlist != null && playlist.isValidIndex(option))
        {
            AudioItem item = playlist.getItem(option);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info and is added only when the item exists.
                menu.add(6, option, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone feature; notification, alarm and share only
            // need their switches.
            if (showRingtoneMenu && hasTelephony())
            {
                menu.add(1, option, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu)
            {
                menu.add(2, option, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu)
            {
                menu.add(3, option, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu)
            {
                menu.add(4, option, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The localized activity title is reported for analytics.
        return getString(R.string.Audio233702_activity_title);
    }

    /**
     * Analytics type name for this activity; getEventName builds its event name from the same
     * word.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability is checked through the shared static parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //region onActivityResult()
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == 50)
        {
            // Runs after returning from the system write settings screen opened by
            // requestWriteSettingsPermission. If writing is now allowed, the pending action
            // continues to the storage permission step; otherwise it is dropped.
            if (canWriteSettings())
            {
                // Execute the pending action, which still needs the storage permission
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                {
                    // Both values must be set; a saved state restored without them would otherwise
                    // pass -1 as type or index.
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else
            {
                // Clear pending action
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        // Other request codes are passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region onBackPressed()
    @Override
    public void onBackPressed()
    {
        // Back navigation is left entirely to the superclass.
        super.onBackPressed();
    }
    //endregion

    //region onClick()
    @Override
    public void onClick(View view)
    {
        // Handles every control button by view id. Play and pause go through the service when it
        // is bound; prev and next command the service only when it plays this playlist and
        // otherwise just move the local current index; shuffle toggles and repeat cycles through
        // their modes.
        if (view != null)
        {
            int id = view.getId();

            // Play always hands the local playlist to the service first, so pressing play switches
            // the service over from any other playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Set the playlist in service, with the selected list position
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start the player service
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    // The track sent is the local current index, or 0 when there is no local
                    // playlist.
                    int selectedItem = 0;
                    if (playlist != null)
                    {
                        selectedItem = playlist.getCurrentIndex();
                    }

                    startIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", selectedItem);
                    // Play requests from this activity always send player type 0.
                    startIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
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
                // When the service is on this playlist, prev and next become rewind and skip
                // commands to it.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    // Otherwise only the highlighted track moves, and the adapter is redrawn to
                    // show the new index.
                    if (playlist != null)
                    {
                        // Just update the current index in the local playlist
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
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
                else
                {
                    if (playlist != null)
                    {
                        // Just update the current index in the local playlist
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle based on the stored mode; any other value
                // switches to sequential.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }
    //endregion

    //region onContextItemSelected()
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Menu item id is the track index and group id the action. Groups 1 to 3 start the
        // ringtone permission chain, 4 shares, 6 opens track info, 11 to 13 and 19 work on the
        // download cache, 14 and 15 play, 16 and 17 pause or stop, and 18 clears saved progress.
        boolean consumed;

        // -1 means the item carries no track index, and the item goes straight to the superclass.
        int option = menuItem.getItemId();
        if (option != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1:
                {
                    if (showRingtoneMenu)
                    {
                        // Check permission before starting
                        if (canWriteSettings())
                        {
                            // When writing system settings is already allowed, only storage
                            // permission remains; otherwise the write-settings dialog comes first
                            // and its result resumes through onActivityResult.
                            requestStoragePermission(1, option);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, option);
                        }
                    }
                }
                break;

                case 2:
                {
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, option);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, option);
                        }
                    }
                }
                break;

                case 3:
                {
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, option);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, option);
                        }
                    }
                }
                break;

                case 4:
                {
                    if (showShareMenu)
                    {
                        // Stays null when the item or playlist is missing, so only a toast is
                        // shown and no share screen opens.
                        Intent intent = null;

                        // Make sure we have a valid playlist
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(option);
                            if (audioItem != null)
                            {
                                String shareText = getListeningText(audioItem);
                                // Fallback text built from the default theme color, used only when
                                // the listening text came out empty.
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                        ColorResolver.resolve(this, defaultThemeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                }
                break;

                case 6:
                {
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(option);
                        if (item != null)
                        {
                            item.type.isLiveStream();

                            // The item must be stored before showDialog(3): onPrepareDialog for
                            // dialog 3 reads this field to choose and start the metadata task.
                            gettingTrackInfoItem = item;

                            // Show a progress dialog while the track info is fetched
                            showDialog(3);
                        }
                    }
                }
                break;

                case 11:
                {
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(option);
                        // Download-and-play is only offered to downloadable, non-live items;
                        // others are ignored without a message.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent, with AUTOPLAY true here
                                // and false for group 12.
                                audioCacheService.download(item.url, false, true);
                            }
                            else
                            {
                                // Cache service is not running, start it with the download
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                // The intent names the item by its url, as the direct download
                                // call does.
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case 12:
                {
                    // Download to cache
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(option);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // Group 12 downloads into the cache without autoplay.
                                audioCacheService.download(item.url, false, false);
                            }
                            else
                            {
                                // Cache service is not running
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case 13:
                {
                    // Cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        // Cancelling needs the bound cache service; without it the selection is
                        // consumed and nothing happens.
                        AudioItem item = playlist.getItem(option);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                }
                break;

                case 14:
                {
                    // Groups 14 and 15 both play the chosen track through playTrack.
                    playTrack(option);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 15:
                {
                    playTrack(option);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16:
                {
                    // Pause
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(option))
                    {
                        // Pause and stop only act when the service plays this playlist and the
                        // chosen row is its current track, so other rows cannot interrupt
                        // playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

                case 17:
                {
                    // Stop
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(option))
                    {
                        // Same guard as pause: only the current track of this playlist can be
                        // stopped from its menu.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

                case 18:
                {
                    // Reset progress
                    if (audioService != null && playlist != null)
                    {
                        // Clearing progress is two separate steps: the service seeks to 0 when the
                        // row is the service's current track of this playlist, and the cache
                        // service stores progress 0 for the url when it is bound. Example: a row
                        // from another list with no cache service bound changes nothing, so no
                        // redraw follows.
                        boolean progressCleared;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(option))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUrl(option), 0);
                            }

                            progressCleared = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // A track that is not playing only needs its stored progress reset in
                            // the cache.
                            audioCacheService.setProgress(playlist.getUrl(option), 0);
                            progressCleared = true;
                        }
                        else
                        {
                            progressCleared = false;
                        }

                        // Need to update the list item control
                        if (progressCleared)
                        {
                            // Rows are redrawn so their progress display drops to zero.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19:
                {
                    // Delete from cache
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(option);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent starts the service with the url.
                                audioCacheService.deleteFile(item.url);
                            }
                            else
                            {
                                // Cache service is not running
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Unknown group id
                default:
                    // Unknown groups return the superclass result directly and skip the consumed
                    // flag below.
                    return super.onContextItemSelected(menuItem);
            }

            // Every known group reports the selection as handled, even when its action did
            // nothing.
            consumed = true;
        }
        else
        {
            // Option was -1
            consumed = super.onContextItemSelected(menuItem);
        }

        return consumed;
    }
    //endregion

    //region onCreate()
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores saved state and obtains a playlist: from the
        // playlist manager when it has expandable items, or straight from resource arrays
        // otherwise. Playlist manager results and service state arrive later through broadcasts
        // and the binding started in onStart.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233702_activity_title);

        // The music controls are inflated from a ViewStub; if the stub is missing, nothing is
        // inflated and the findViewById calls below return null for the buttons.
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated root with the id from its own layout instead of giving it a
            // new one.
            controlStub.setInflatedId(-1);

            View inflated = controlStub.inflate();

            // A null result hides the stub.
            if (inflated == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are stored in fields because updatePlayPauseButtons toggles them later;
        // the other buttons are only wired to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView must be found here; this and the following lines use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set a fixed size on the list (all items will have the default size)
        recyclerView.setHasFixedSize(true);

        // The same layout manager object is used later to save and restore the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved while still unset, so the value is computed once per instance.
        if (defaultThemeColor == -1)
        {
            defaultThemeColor = ColorResolver.resolve(this);
        }

        // True when track info was on screen or still being fetched before recreation; it stops
        // the playlist from being served from a day-old copy below.
        boolean trackInfoPending;

        // Only restored state sets the track info, status, refresh and permission fields; a fresh
        // start keeps the field defaults.
        if (savedInstanceState != null)
        {
            // Restore any state

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was running before recreation is kept as its item, but onCreate does
            // not restart it.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Track info is pending if it is being shown or still being fetched
            trackInfoPending = gettingTrackInfoItem != null || showingTrackInfo;

            // Restore track metadata
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is written back at once so the header shows it before the service
            // reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restore whether to start progress when actionbar item is ready
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore the flag controlling whether the refresh action is shown on the actionbar
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore the flag determining whether the playlist has expandable items
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // Restore the pending permission request
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            // Keys match onSaveInstanceState, with -1 as "nothing pending" when a key is absent.
            pendingPermissionItem = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        else
        {
            trackInfoPending = false;
        }

        // Never carried over from a previous instance.
        startProgressWhenReady = false;

        // A load already in progress in the manager is not requested again; its broadcast will
        // still reach this activity once onStart registers the receiver.
        if (!Audio233702_PlaylistManager.isLoading(this))
        {
            // Playlist is not still loading
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Audio233702_track_types,
                R.array.Audio233702_track_files);

            // The refresh menu item is kept only for expandable playlists.
            if (playlistIsExpandable)
            {
                // Show the refresh action immediately
                needRefreshAction = true;

                // Accept a playlist up to a day old, unless track info is pending
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending
                    ? 86400000L : 0L;

                // Result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver.
                refreshPlaylist(maxAgeMillis);
            }
            else
            {
                // Playlist is not expandable

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A fixed playlist is built directly, with folder, resource arrays and stored
                // modes, and shown without going through the manager.
                builder.folder = "Audio233702/playlist_716162_245788_233702";
                // The four resource arrays hold track files, titles, descriptions and types.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio233702_track_files, R.array.Audio233702_track_titles, R.array.Audio233702_track_descriptions, R.array.Audio233702_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                // Make it the current playlist
                playlist = resourceBuilder.build();

                // Creates the adapter with the new playlist and restores the scroll position.
                refreshList();
            }
        }
        else
        {
            // Playlist is loading

            if (savedInstanceState == null)
            {
                // On a fresh start during a load, the expandable and refresh flags are computed
                // here because no saved state supplies them.
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio233702_track_types,
                    R.array.Audio233702_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // An expansion already running shows refresh progress, deferred until the options menu
            // exists.
            if (Audio233702_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into the contentAdLayout container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Uses the toolbar theme colors until onToolbarSwatchReady supplies a swatch text color.
        applyThemeColors(-1);
    }
    //endregion

    //region onCreateDialog()
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates the two managed dialogs of this activity: 2 shows track info and 3 shows
        // progress while it is fetched. Any other id goes to the superclass.
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            // No longer showing the track info
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // No longer showing the track info
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

            // Indeterminate progress; cancelling it stops the running metadata task.
            case 3:
            {
                // Progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // With no task running the cancel does nothing more, so
                        // gettingTrackInfoItem keeps its value.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
            {
                // Ids other than 2 and 3 get the superclass dialog.
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }
    //endregion

    //region onCreateOptionsMenu()
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, then adjusts the share and refresh items and registers the
        // refresh item for progress display.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced into the toolbar with the share icon; with it
        // off, the item is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // The stored refresh item is what showRefreshAction and hideRefreshAction expand and
            // collapse.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a progress request made before the menu existed, such as one from
            // expandPlaylist in onCreate.
            if (startProgressWhenActionReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            // Without a refresh action the field is cleared, so progress requests are only
            // recorded for later.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to a superclass variant with a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    //endregion

    //region onDestroy()
    @Override
    protected void onDestroy()
    {
        // Stops work that could outlive the activity: the metadata task, the blink timer and the
        // service reference.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Cleared so a late result has no request item to refer to.
        gettingTrackInfoItem = null;

        if (progressHandler != null)
        {
            progressHandler.stop();
        }

        // onStop already unbound; dropping the reference lets null checks elsewhere treat the
        // service as absent.
        audioService = null;
    }
    //endregion

    //region onOptionsItemSelected()
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles options menu selections. Shuffle items report false on purpose so the superclass
        // also sees them; repeat items report true only when a playlist exists.
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Share text comes from the service when it has a track, otherwise from the local
                // current item, and otherwise falls back to the default-color text, so the share
                // screen always receives some text.
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();
                    // The service title is skipped when it is the "no track" placeholder, leaving
                    // only the url if one can be shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // A shareable url is appended after a space, or used alone when no title was
                    // usable.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With no track on the service, the locally highlighted item is shared in the
                    // same format as the context menu share.
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                // Only an empty result gets the fallback.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ColorResolver.resolve(this, defaultThemeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                processed = true;
            }
            break;

            case R.id.stop:
            {
                // Stop is reported as handled even when no service is bound.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                processed = true;
            }
            break;

            // The current scroll position and state are saved before the playlist is rebuilt, so
            // refreshList restores the same row afterwards.
            case R.id.refresh:
            {
                // Save the playback state
                savePlaybackState();

                // Expand playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                // Shuffle changes from the menu show no toast, unlike the shuffle button.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                // Left false so the superclass call below also runs for this item.
                processed = false;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                processed = false;
            }
            break;

            case R.id.repeat_mode_off:
            {
                // Without a playlist the repeat items are not handled here and fall through to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    processed = true;
                }
            }
            break;

            case R.id.goto_current_track:
            {
                // Only a "no current track" toast is shown here.
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                processed = true;
            }
            break;

            default:
                break;
        }

        // If the menu item was not handled, let the super class handle it
        if (!(processed) && super.onOptionsItemSelected(item))
        {
            // The superclass gets every item not handled here, including the shuffle items.
            processed = true;
        }

        return processed;
    }
    //endregion

    //region onPause()
    @Override
    protected void onPause()
    {
        // Saves the scroll position, playback state and current index whenever the activity leaves
        // the foreground.
        super.onPause();

        savePlaybackState();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingConfiguration = false;
    }
    //endregion

    //region onPrepareDialog()
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs every time a managed dialog is shown. For dialog 2 it fills the sections from the
        // trackInfo fields; for dialog 3 it starts the metadata task that matches
        // gettingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Only a dialog that is actually showing is filled, so a recreated dialog 2 gets the
            // restored fields.
            if (showingTrackInfo && trackInfoView != null)
            {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider line and text) is shown only with
                // non-empty text and removed from the layout otherwise; artist, album and year
                // stay hidden after showTrackInfo because it sets them to empty strings.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream block is visible only when showTrackInfo built it from real metadata.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                // Description text may need scrolling, and only this section restores a saved
                // scroll offset.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Find scrollview that holds description text
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Scrolling is posted so it happens after the dialog has laid out its
                            // text; an immediate scrollTo could land before the content has its
                            // height.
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
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Chooses the fetch by item kind: live streams use MetadataFetchTask unless their url
            // matches lastBadHtml, assets read tags through an AssetFileDescriptor, and other urls
            // use RemoteMetadataTask. Each path stores its task in trackInfoTask so cancelling the
            // dialog can stop it.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A url equal to lastBadHtml is not fetched again; the info is shown at once
                    // without stream metadata.
                    if (isNewBadHtml(item.url))
                    {
                        // Prepare the inspection task and start it
                        gettingTrackInfoItem = item;

                        // Shows the info, and keeps a failed page's address in lastBadHtml
                        MetadataFetchTask.FetchListener listener = new Audio233702FetchListener(this, item);

                        // The listener receives the activity and item so the result can be shown
                        // through this activity.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        // The task receives the stream url as its single argument.
                        fetchTask.execute(new String[]{item.url});
                    }
                    else
                    {
                        // Just show with a blank Shoutcast metadata block
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    // File tracks get artist, album and year from the file's tags through a
                    // TrackInfoListener.
                    gettingTrackInfoItem = item;

                    // Shows the info with the file's tags (artist, album, year)
                    TrackInfoListener listener = new Audio233702TrackInfoListener(this, item);

                    /* Is it an asset or a remote URL? */
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fromName = item.url;
                            // Falls back to this activity's fixed playlist folder when no playlist
                            // exists.
                            String folder = playlist != null ? playlist.folder : "Audio233702/playlist_716162_245788_233702";
                            // Example: folder "Audio233702/playlist_716162_245788_233702" and url
                            // "a.mp3" give "Audio233702/playlist_716162_245788_233702/a.mp3"; a
                            // null or empty folder gives "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fromName : fromName;

                            // openFd throws IOException for a missing asset, which is handled by
                            // the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // A missing asset ends the request: the task and item are cleared, the
                            // progress dialog is removed and a toast explains the failure.
                            e.printStackTrace();

                            // Clear the "getting metadata" task
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);

                                        Toast.makeText(Audio233702.this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset files are read from their url.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // With no item to fetch, the progress dialog is closed right away with an error
                // toast.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);

                            Toast.makeText(Audio233702.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    //endregion

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu items that match the stored shuffle and repeat modes each time the
        // menu is shown, so the check marks follow changes made with the buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the "shuffle on" item.
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;

                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuId;
                // Unexpected repeat values check the "off" item.
                switch (repeatMode)
                {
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
                        // Default to the "off" mode
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //region onRequestPermissionsResult()
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        // Request codes are the pending types set by requestStoragePermission: 1, 2 and 3 set
        // ringtone, notification and alarm sound for pendingPermissionItem when the first result
        // is granted.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // A denied or cancelled request sets nothing; the pending fields are still
                    // cleared below.
                    setRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                // Codes this activity did not issue go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Clear the pending action
        pendingPermissionType = -1;
        // Cleared for every request code, including ones passed to the superclass.
        pendingPermissionItem = -1;
    }
    //endregion

    @Override
    protected void onRestart()
    {
        // On return to the activity, an expandable playlist is refreshed from the manager's last
        // recorded status.
        super.onRestart();

        if (playlistIsExpandable)
        {
            // Resume the ad if it's been paused
            AdManager.onActivityRestart();

            // The status is read from storage by the manager class.
            PlaylistStatus oldPlaylistStatus =
                Audio233702_PlaylistManager.readStatus(this);

            // An expanded but unsaved playlist is expanded again; a saved one is loaded, accepting
            // a copy up to a day old. Other statuses trigger nothing.
            if (oldPlaylistStatus == PlaylistStatus.EXPANDED)
            {
                // Playlist has been expanded, force a re-fetch
                expandPlaylist();
            }
            else if (oldPlaylistStatus == PlaylistStatus.SAVED)
            {
                refreshPlaylist(86400000L);
            }
        }
    }

    //region onRestoreInstanceState()
    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        // Restoration itself happens in onCreate; this only calls the superclass.
        super.onRestoreInstanceState(savedState);
    }
    //endregion

    //region onResume()
    @Override
    protected void onResume()
    {
        // No resume work beyond the superclass; binding and receivers are set up in onStart.
        super.onResume();
    }
    //endregion

    //region onRetainCustomNonConfigurationInstance()
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is going through a configuration change with retained state;
        // onPause clears it again.
        retainingConfiguration = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    //endregion

    //region onSaveInstanceState()
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        // Stores the track info request and dialog contents, refresh flags, pending permission
        // request and status text, under the keys onCreate reads back.
        super.onSaveInstanceState(savedState);

        // Save the currently running track info request item
        if (gettingTrackInfoItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // Stored even when null; a missing value restores as null.
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Find scrollview that holds description text
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track metadata fields shown in the track info dialog
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether to start progress when actionbar item is ready
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);

        // Save the flag controlling whether the refresh action is shown on the actionbar
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the flag determining whether the playlist has expandable items
        savedState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Save the pending permission request
        savedState.putInt("PendingPermissionType", pendingPermissionType);
        // The index is stored under "PendingTrackIndex", the key onCreate reads it from.
        savedState.putInt("PendingTrackIndex", pendingPermissionItem);

        // Save the status text
        savedState.putString("StatusText", statusText);
    }
    //endregion

    //region onStart()
    @Override
    protected void onStart()
    {
        // Binds the audio service and registers the receivers for service, ringtone and playlist
        // manager broadcasts, then syncs the seek bar; onStop undoes each step.
        super.onStart();

        // Refreshes the player type from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding when a bind is already done or in progress, so repeated starts do not bind
        // twice.
        if (!audioServiceBound && !audioServiceBinding)
        {
            // Set before bindService so onStop unbinds even if the connection has not arrived yet.
            audioServiceBinding = true;

            Intent intent = new Intent("com.melvitec.birdsong.international.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The START action binds with player type 0, as the play button does.
            intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Always set up audio service receiver, because we may not always
        // be bound to the audio service when it sends broadcasts
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registration goes through AudioCacheService.registerAppReceiver with the filter
            // built above, and the field is only set when it was null, so a receiver is registered
            // at most once per start.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results are received, but both actions are ignored by SetRingtoneReceiver.
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for loaded, not loaded, saved, expanded and error broadcasts from this
        // activity's playlist manager.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the seek bar up to date; if the service is not connected yet, it stays disabled
        // until onServiceConnected calls this again.
        updateSeekBar();
    }
    //endregion

    //region onStop()
    @Override
    protected void onStop()
    {
        // Persists an expandable playlist unless the manager is already saving, then releases
        // everything onStart set up and clears cached views.
        super.onStop();

        if (playlistIsExpandable && !Audio233702_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelling here keeps the sync task from touching the list after the activity stops.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether connected or still binding, then resets both flags so the next onStart
        // binds again.
        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Each receiver is unregistered and its field nulled, which lets onStart register a fresh
        // one.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so they are looked up again after the next start; a null title view also makes
        // updateSeekBar reload the title.
        trackTitleView = null;
        seekBar = null;

        // Progress on the refresh item is collapsed and any deferred request dropped.
        hideRefreshAction();
    }
    //endregion

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        // -1 means no swatch was found: the controls background stays as it was, but the text
        // color is still applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            // The music controls container is looked up as a LinearLayout to receive the swatch
            // color.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch text color becomes the theme color; a -1 here makes applyThemeColors use the
        // toolbar theme's color instead.
        applyThemeColors(titleTextColor);
    }

    /**
     * Left empty.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The activity layout is audio_main.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the results of SetRingtoneService; both the success and the error action are
     * accepted and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Reacts to playlist manager results: loaded and expanded playlists replace the local one and
     * are synced to the service, a missing stored playlist triggers expansion, and an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            // samePlaylist is computed against the old local playlist before it is replaced. It is
            // true only when the service is bound and either has no playlist or the same one, so
            // the later dereference of audioService is covered.
            if ("com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName))
            {
                // The service has this playlist (or no playlist at all)
                boolean samePlaylist = true;

                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    samePlaylist = false;
                }

                // The new playlist needs to preserve settings from the current playlist
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Modes come from the preferences, so the user's choices override whatever was
                // stored in the loaded file.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager hands the playlist over through its static current playlist, not
                // through the intent.
                Playlist newPlaylist = Audio233702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Apply previously set repeat and shuffle settings
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Sync runs before the list redraw so rows show the service's current track
                    // and playback state.
                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, with the applied modes, is saved back through the manager.
                    savePlaylist();

                    // The playlist is handed over again only when the service had this playlist or
                    // none; a service on another playlist keeps it.
                    if (samePlaylist)
                    {
                        // Save the new playlist on the audio service, resetting the track index
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Bringing the seek bar up to date after the swap makes it reflect the service
                    // position on the new object.
                    updateSeekBar();

                    // If the service is paused on this playlist, the blinking time display is
                    // started after the reload.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressHandler != null)
                        {
                            progressHandler.start();
                        }
                    }
                }
            }
            else if ("com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName))
            {
                // No stored playlist is usable, so a full expansion from the resource arrays is
                // started.
                expandPlaylist();
            }
            else if ("com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName))
            {
                // The service has this playlist (or no playlist at all)
                boolean samePlaylist = true;

                // Same handling as PLAYLIST_LOADED, without the save and seek bar steps, followed
                // by hiding the refresh progress whether or not a playlist arrived.
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    samePlaylist = false;
                }

                // The new playlist needs to preserve settings from the current playlist
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // An expansion that produced no playlist only hides the progress.
                Playlist newPlaylist = Audio233702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Apply previously set repeat and shuffle settings
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist)
                    {
                        // Save the new playlist on the audio service, resetting the track index
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh action
                hideRefreshAction();
            }
            else if ("com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName))
            {
                // NO OP
            }
            else if ("com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.ERROR".equals(actionName))
            {
                // Only the ERROR_EXPANDING status is acted on, by hiding the refresh progress.
                String playlistStatusString = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null)
                {
                    // The status name is converted back with valueOf.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            // Hide the refresh action
                            hideRefreshAction();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Declared with an empty onReceive and not registered by the code in this class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        //region onReceive()
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
        //endregion
    }

    //region class AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //region onReceive()
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Applies service broadcasts to the controls, but only while the service plays this
            // activity's playlist; broadcasts about other playlists are ignored entirely.
            String action = intent.getAction();

            // Checked on every broadcast because the service may switch playlists while the
            // activity is running.
            if (isPlayingThisPlaylist())
            {
                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state arrives as a PlaybackState constant name.
                    String stateString = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
                    intent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);

                    // A missing or unknown STATE name is ignored.
                    if (stateString == null)
                    {
                        return;
                    }
                    // Names that are not PlaybackState constants make valueOf throw and are
                    // ignored.
                    AudioService.PlaybackState playbackState;
                    try
                    {
                        playbackState = AudioService.PlaybackState.valueOf(stateString);
                    }
                    catch (IllegalArgumentException e)
                    {
                        return;
                    }
                    switch (playbackState)
                    {
                        // Preparing takes the new title, shows pause, stops blinking and zeroes
                        // the position so the previous track's time is not shown.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getCurrentTitle());
                            }

                            // Pause button should be shown while preparing
                            updatePlayPauseButtons(true);

                            // Stopping the blink can leave the time hidden, so it is forced
                            // visible.
                            if (progressHandler != null && currentTimeView != null)
                            {
                                progressHandler.stop();

                                // Turn on the time field
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset progress and time
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                        }
                        break;

                        // Stopped zeroes the bar and time, shows play, stops blinking and clears
                        // the title unless the no_track text is showing.
                        case Stopped:
                        {
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again here.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (progressHandler != null && currentTimeView != null)
                            {
                                progressHandler.stop();

                                // Turn on the time field
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the playing track title (but not if the "no track" text is shown)
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                        // Playing re-syncs the seek bar, which also restarts the once-a-second
                        // updater, and keeps the time steadily visible.
                        case Playing:
                        {
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (progressHandler != null && currentTimeView != null)
                            {
                                progressHandler.stop();

                                // Turn on the time field
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        // Paused shows play and starts blinking the frozen time.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (progressHandler != null)
                            {
                                progressHandler.start();
                            }
                        }
                        break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so their playing or paused markers
                    // follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are dropped while the seek bar field is null, e.g. between
                    // onStop and the next updateSeekBar.
                    if (seekBar != null)
                    {
                        int seekPosition =
                            intent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);

                        String time = TimeFormatter.format(seekPosition);
                        setCurrentTime(time);
                    }
                }
                else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text shows the no_track placeholder. A non-empty one is blanked
                    // when the service is stopped and the header does not already show the
                    // placeholder. Example: stopped with header "Song", new text "Song 2" gives an
                    // empty header.
                    String title = intent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0)
                    {
                        title = getString(R.string.no_track);
                    }
                    else
                    {
                        boolean stopped = audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
                        if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }

                    setTrackTitle(title);
                }
                else if ("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(action))
                {
                    // NO OP
                }
                else if ("com.melvitec.birdsong.international.broadcast.ERROR".equals(action))
                {
                    // Service errors replace the title with their message; a missing message
                    // leaves the title unchanged.
                    String errorText = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                    if (errorText != null)
                    {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
        //endregion
    }
    //endregion

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity whose playlist, cache service and service are read; it has to be
         * assigned before execute, because doInBackground dereferences it without a check.
         */
        Audio233702 activity;

        //region doInBackground()
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Aligns cache entries with the playlist in the background and reports whether any
            // entry changed. With the service bound, it also queues pending downloads, resets
            // stale playing or streaming states and marks the current track's state; without it,
            // only the complete flags are checked.
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service; false is
            // returned then.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once for the whole pass.
                boolean cacheCleanupEnabled = CachePreferences.isCacheEnabled();
                boolean cacheAutoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Service is bound
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the items are compared with
                    // AudioItem.empty(); that comparison only matters in conditions that also test
                    // isThisPlaylist.
                    AudioItem serviceCurrentAudioItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // The count is taken once; the loop walks the activity's playlist as it is
                    // during the pass.
                    for (int index = 0; index < itemCount; index++)
                    {
                        // When task is canceled, return right away
                        if (isCancelled())
                        {
                            // Cancellation only ends the loop; changes already made are kept and
                            // the flag computed so far is returned.
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String audioItemUri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameTrack(serviceCurrentAudioItem);

                            // Check to see if the item is in the cache
                            if (activity.audioCacheService.hasItem(audioItemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUri);

                                // Example: with cleanup enabled and the file on disk, the item
                                // stays complete; with cleanup disabled, or with the file missing,
                                // the flag is cleared and the rows are redrawn later.
                                if (cacheItem.complete)
                                {
                                    // A null or empty url counts as a missing file.
                                    boolean audioFileExists = activity.audioCacheService != null &&
                                        audioItemUri != null && audioItemUri.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(audioItemUri)).exists();

                                    // Clear the complete flag unless cleanup is enabled and the file is present
                                    if (!(cacheCleanupEnabled && audioFileExists))
                                    {
                                        activity.audioCacheService.setComplete(audioItemUri, false);
                                        changed = true;
                                    }
                                }

                                // Check cache item state
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // A queued item is downloaded only when auto-download is on and
                                // the item is downloadable and not live. Otherwise an item marked
                                // playing or streaming that is not the service's current track of
                                // this playlist is set to STOPPED.
                                if (cacheAutoDownloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Queue up a download if cacheable and not live stream
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) &&
                                         (!isThisPlaylist || !isCurrentItem))
                                {
                                    // Service is not playing this playlist, or this track is not the current track
                                    activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Check highlights
                            if (isThisPlaylist && isCurrentItem)
                            {
                                // The current track's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged when
                                // stopped.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Service is not bound
                    int itemCount = activity.playlist.size();
                    // Without a bound service, only the complete flags are checked, using the same
                    // rule as above.
                    for (int index = 0; index < itemCount; index++)
                    {
                        // When task is canceled, return right away
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String audioItemUri = audioItem.url;

                            // The cache entry is fetched twice here, once to test existence and
                            // once for its complete flag.
                            if (activity.audioCacheService.hasItem(audioItemUri) &&
                                activity.audioCacheService.getItem(audioItemUri).complete)
                            {
                                boolean audioFileExists = activity.audioCacheService != null &&
                                    audioItemUri != null && audioItemUri.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(audioItemUri)).exists();

                                // Clear the complete flag unless cleanup is enabled and the file is present
                                if (!(cacheCleanupEnabled && audioFileExists))
                                {
                                    activity.audioCacheService.setComplete(audioItemUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Return a flag for whether an item in the list changed
            return new Boolean(changed);
        }
        //endregion

        //region onCancelled()
        @Override
        protected final void onCancelled()
        {
        }
        //endregion

        //region onPostExecute()
        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean produced by doInBackground.
            boolean changed = ((Boolean)result).booleanValue();

            // Rows are only redrawn for an uncancelled task that changed something and while the
            // list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        //endregion
    }
}
