/*
 * Runs one audio playlist screen: it builds the track list from resource arrays, or loads, expands
 * and saves it through Audio233684_PlaylistManager, and shows it in a RecyclerView. Playback runs
 * in a bound AudioService. The activity hands its Playlist to the service and mirrors the
 * service's state in a seek bar, play/pause buttons, a title line and a blinking time while
 * paused. Broadcast receivers registered in onStart and removed in onStop carry state from the
 * services back to the screen. Shuffle and repeat choices persist in shared preferences. A context
 * menu per track sets sounds after permission checks, shares tracks, shows metadata dialogs and
 * drives the audio cache.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Activity that is both the click listener for the player controls and the row-click and
 * context-menu listener for the PlaylistAdapter it creates, so every user action on the list or
 * controls comes back into this class.
 */
public class Audio233684 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {


    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver.resolve(this), and the share
     * fallbacks pass it back to ColorResolver.resolve to build their text.
     */
    int themeId = -1;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true when the framework asks to retain state across a configuration change and set back
     * to false in the following onPause.
     */
    private boolean configChanging;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; saved as
     * "NeedRefreshAction" so a recreated activity keeps the same menu.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is available.
     */
    private boolean refreshSpinnerPending;
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service; it gates loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag, so the automatic start happens at most once per request.
     */
    private boolean pendingRefresh;
    /**
     * Track-info dialog state; these fields are filled by showTrackInfo, rendered by
     * onPrepareDialog(2) and round-tripped through onSaveInstanceState so the dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area in the info dialog; captured in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose metadata is being fetched; non-null between choosing "track info" and the result
     * arriving, and saved as "GettingTrackInfo" so a restart can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL compared by isNewBadHtml; when a live stream's URL equals it, onPrepareDialog skips the
     * network fetch and shows empty metadata. Declared volatile so a write from any thread is seen
     * by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Filled by cacheServiceConnection; while it is null the download and delete actions fall back
     * to starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoadTask cacheClient;

    /**
     * Background reconciliation of cache state; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Context-menu type (1, 2 or 3) and track index of a sound-setting request that waits on a
     * permission; -1 in either means nothing is pending. Both are saved in instance state so the
     * request survives the settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle; saved as "StatusText" and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Reused Toast, so a new message replaces the one on screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Default control colours, replaced by applyThemeColors; accentColor marks active controls and
     * tintColor inactive indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * View references looked up lazily by their setters; titleView and seekBar are nulled in
     * onStop so the next start finds them again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Set by audioServiceConnection; cleared only in onDestroy, so it can still point at the
     * service after onServiceDisconnected.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, preventing a second bind while the first
     * connection is pending.
     */
    private boolean serviceBinding = false;
    /**
     * Per-action switches read by onCreateTrackContextMenu and onContextItemSelected; a disabled
     * action is neither offered nor executed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuItemShown = true;
    /**
     * Root of the info dialog's layout, inflated in onCreateDialog(2) and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the thread that built the activity;
     * showTrackInfo and the info fetch use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to AudioService; it wires the service and this activity's playlist together once
     * the binder arrives.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder, whose serviceReference yields the AudioService
            // instance.
            ServiceBinder audioBinder = (ServiceBinder)binder;
            Audio233684.this.audioService = (AudioService)audioBinder.serviceReference.get();
            Audio233684.this.serviceBound = true;
            // The seek bar could not reflect the service before it was known, so it is refreshed
            // as soon as the service arrives.
            Audio233684.this.updateSeekBar();
            // If the service is already paused, the time display starts blinking straight away so
            // the screen matches the paused state.
            if (Audio233684.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Audio233684.this.blinkHandler != null)
                {
                    Audio233684.this.blinkHandler.start();
                }
            }
            if ((Audio233684.this.playlist != null) && (Audio233684.this.audioService != null))
            {
                Playlist servicePlaylist = Audio233684.this.audioService.getPlaylist();
                // A service with no playlist or an empty one receives this screen's list, with
                // autoplay off so binding alone never starts sound.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    Audio233684.this.audioService.setPlaylist(Audio233684.this.playlist);
                    Audio233684.this.audioService.startIndex = 0;
                    Audio233684.this.audioService.setAutoPlay(false);
                }
                else if (Audio233684.this.playlist.isSamePlaylist(servicePlaylist))
                {
                    Audio233684.this.playlist = servicePlaylist;
                    Audio233684.this.audioService.startIndex = 0;
                    Audio233684.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio233684.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);}
                }
                // A refresh that waited for the service plays track 0 now; the flag is cleared so
                // a later reconnection does not restart playback.
                if (Audio233684.this.pendingRefresh)
                {
                    Audio233684.this.playTrack(0);
                    Audio233684.this.pendingRefresh = false;
                }
            }
            // Indicators are redrawn from the stored modes, since the service may have been the
            // first source of a playlist.
            Audio233684.this.updateShuffleIndicator(Audio233684.this.getShuffleMode());
            Audio233684.this.updateRepeatIndicator(Audio233684.this.getRepeatMode());
    }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; the audioService reference stays set until
            // onDestroy.
            Audio233684.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Keeps the cache service and asks it for the file "Audio233684_cache.dat" as soon as
            // the binding completes.
            ServiceBinder cacheBinder = (ServiceBinder)service;
            Audio233684.this.cacheService = ((AudioCacheService)cacheBinder.serviceReference.get());
            Audio233684.this.cacheBound = true;
            Audio233684.this.cacheService.requestFile("Audio233684_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Dropping cacheClient with the binding leaves no client tied to a service that is
            // gone.
            Audio233684.this.cacheBound = false;
            Audio233684.this.cacheClient = null;
        }
    };
    /**
     * Runnable run by BlinkTimer while playback is paused; each run flips the current-time text
     * between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the view's space, so the control row
     * does not shift while blinking.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (Audio233684.this.currentTimeView != null)
                    {
                        if (Audio233684.this.blinkVisible)
                        {
                            Audio233684.this.currentTimeView.setVisibility(0);
                        }
                        else
                        {
                            Audio233684.this.currentTimeView.setVisibility(4);
                        }
                        Audio233684.this.blinkVisible = (!Audio233684.this.blinkVisible);
                    }
                }
            });

    /**
     * Self-rescheduling tick: it copies the service position into the seek bar and time text, then
     * posts itself again one second later only while the service is playing, so the loop ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio233684.this.audioService != null)
            {
                if (Audio233684.this.seekBar != null)
                {
                    int currentPosition = Audio233684.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the text then reads "0:00".
                    if (currentPosition != -1)
                    {
                        Audio233684.this.seekBar.setProgress(currentPosition);
                        Audio233684.this.setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        Audio233684.this.seekBar.setProgress(currentPosition);
                        Audio233684.this.setCurrentTime("0:00");
                    }
                    if (Audio233684.this.audioService.isPlaying())
                    {
                        Audio233684.this.seekBar.postDelayed(Audio233684.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Builds the share text for one track. A non-empty title gets the non-empty parts of artist,
     * album and year in brackets, followed by the URL when hasShareableUrl is true. Without a
     * title the URL alone is used, or "" if that is empty too. The result goes through the
     * listening_to format string. Example: title "Wren", artist "A", no album, year "2001", no
     * shareable URL gives "Wren (A, 2001)".
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Brackets are added only when at least one of the three parts exists, so a bare
                // title never gets an empty "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The URL is appended after a space, so "Wren (A, 2001)" with a shareable URL u
                // becomes "Wren (A, 2001) u".
                if (item.hasShareableUrl())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
            }
            else
            {
                title = item.url;
                if ((title != null) && (title.length() > 0))
                {
                    title = item.url;
                }
                else
                {
                    title = "";
                }
            }
            trackDescription = title;
        }
        // Formatting runs for a null item too, so the caller gets listening_to applied to an empty
        // description.
        trackDescription = getString(R.string.listening_to, new Object[] { trackDescription });
        return trackDescription;
    }

    /**
     * Second step of setting a sound, after the write-settings check. The type and index are
     * stored first so that the rationale dialog, the permission callback or a recreated activity
     * can finish the request. A granted permission sets the sound at once; otherwise the type
     * doubles as the request code that onRequestPermissionsResult switches on.
     */
    private void checkStoragePermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        boolean canWriteExternal = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        if (!canWriteExternal) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // showConfirmDialog gives this listener to both buttons, so which tells
                        // them apart: -1 is BUTTON_POSITIVE and asks for the permission, -2 is
                        // BUTTON_NEGATIVE and drops the pending request.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio233684.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
                                break;
                            case -2:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch also drops the pending
                // request, so no stale type survives into a later callback.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else
            {
                // No rationale needed: the system dialog is requested directly, and the ringtone
                // type is the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        }
        else
        {
            // Context-menu types map to sound types as 1 to 1, 2 to 2 and 3 to 4, the values
            // getMediaTypeName accepts; any other type sets nothing.
            switch (ringtoneType)
            {
                case 1:
                    setMediaAsSound(trackIndex, 1); break;
                    case 2:
                    setMediaAsSound(trackIndex, 2); break;
                    case 3:
                    setMediaAsSound(trackIndex, 4); break;
            }
            // The request finished on the spot, so nothing stays pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }



    public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Matches the two result actions of SetRingtoneService that onStart registers this
        // receiver for; neither branch changes the screen.
        if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action)) {      }
        else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action)) {        }
    }
}

    /**
     * Asks the playlist manager service to load "Audio233684_playlist.json"; the age limit in
     * milliseconds goes along as MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233684.PlaylistManager.action.LOAD", null, this, Audio233684_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233684_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is published through the manager's
     * static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233684.PlaylistManager.action.SAVE", null, this, Audio233684_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233684_playlist.json");
        Audio233684_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Binds this.playlist to the list: it creates the adapter on first use and swaps the playlist
     * afterwards. It then scrolls to the position stored by savePlaylistState and, if a refresh is
     * pending and the service is known, may start track 0.
     */
    void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio233684));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences(0) is this activity's private preference file; "listIndex" defaults
            // to 0, the top of the list.
            SharedPreferences savedState = getPreferences(0);
            if (savedState != null) {
                int listIndex = savedState.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if ((this.pendingRefresh) && (this.playlist != null) && (this.audioService != null)) {
                boolean sameService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist; a pause on this same playlist is left alone.
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameService))) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track when it already plays this playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both a service and a new playlist, so the manager's results can
        // arrive before binding and are synced on connection instead.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSeed();
                // When the service holds the very object this screen used, its state already
                // matches and only the playback state is copied below.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // The service is busy with an unrelated playlist; it is left untouched and no
                    // handover happens.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only if the item there is the track
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first by item and then by URL. Example: stored index 3 holds track B while C
                    // plays, and C sits at 5 in the new list, so index 5 is carried over.
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    if ((oldIndex == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(oldIndex), this.audioService.getCurrentItem()))) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        oldIndex = currentTrack != null ? newPlaylist.indexOf(currentTrack) : -1;
                        if ((oldIndex == -1) && (currentTrack != null)) {
                            oldIndex = newPlaylist.indexOfUrl(currentTrack.url);
                        }
                    }
                    // An index that was not found (-1) or lies outside the new list leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the service's playback state so rows and saved state show the live
                // status.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all. In this class, every handover
            // to the service is followed by startIndex = 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Receives the manager service's broadcasts. LOADED and EXPANDED replace the playlist and
     * resync it with the service; NOT_LOADED falls back to expanding; ERROR hides the spinner when
     * expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced. After the swap, isSamePlaylist would
                // compare against the newly loaded object and could give a different answer. It is
                // true when the service has no playlist yet or already plays this one.
                boolean needsSync = Audio233684.this.audioService != null && (Audio233684.this.audioService.getPlaylist() == null || Audio233684.this.audioService.getPlaylist().isSamePlaylist(Audio233684.this.playlist));

                // The modes are read before the swap, because the loaded playlist carries the
                // modes it was saved with while the user's current choice is in preferences.
                Playlist.RepeatMode repeatMode = Audio233684.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio233684.this.getShuffleMode();
                // The manager hands its result over through a static slot rather than the intent;
                // a null slot leaves the screen unchanged.
                Playlist currentPlaylist = Audio233684_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio233684.this.playlist = currentPlaylist;
                    Audio233684.this.playlist.repeatMode = repeatMode;
                    Audio233684.this.playlist.shuffleMode = shuffleMode;
                    Audio233684.this.syncServicePlaylist(Audio233684.this.playlist);
                    Audio233684.this.refreshList();
                    Audio233684.this.updateShuffleIndicator(Audio233684.this.getShuffleMode());
                    Audio233684.this.updateRepeatIndicator(Audio233684.this.getRepeatMode());
                    // The loaded list is written straight back so the file on disk keeps the
                    // current modes.
                    Audio233684.this.savePlaylist();

                    // Second handover for the case computed above: a service with no playlist, or
                    // already on the old one, now holds the new instance and restarts from index
                    // 0.
                    if (needsSync) {
                        Audio233684.this.audioService.setPlaylist(Audio233684.this.playlist);
                        Audio233684.this.audioService.startIndex = 0;
                    }
                    Audio233684.this.updateSeekBar();
                    // When the service is paused on this playlist, blinking starts again after the
                    // swap.
                    if ((Audio233684.this.audioService != null) && (Audio233684.this.isPlayingPlaylist())) {
                        if (Audio233684.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (Audio233684.this.blinkHandler != null) {
                                Audio233684.this.blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or an unusable one: the playlist is rebuilt from resources by the
                // manager.
                Audio233684.this.expandPlaylist();
            } else if ("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison as in the LOADED branch, taken before the playlist is replaced.
                boolean needsSync = Audio233684.this.audioService != null && (Audio233684.this.audioService.getPlaylist() == null || Audio233684.this.audioService.getPlaylist().isSamePlaylist(Audio233684.this.playlist));

                Playlist.RepeatMode repeatMode = Audio233684.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio233684.this.getShuffleMode();
                Playlist currentPlaylist = Audio233684_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio233684.this.playlist = currentPlaylist;
                    Audio233684.this.playlist.repeatMode = repeatMode;
                    Audio233684.this.playlist.shuffleMode = shuffleMode;
                    Audio233684.this.syncServicePlaylist(Audio233684.this.playlist);
                    Audio233684.this.refreshList();
                    Audio233684.this.updateShuffleIndicator(Audio233684.this.getShuffleMode());
                    Audio233684.this.updateRepeatIndicator(Audio233684.this.getRepeatMode());
                    // No explicit save follows here, because expandPlaylist asked the manager to
                    // save after expanding.
                    if (needsSync) {
                        Audio233684.this.audioService.setPlaylist(Audio233684.this.playlist);
                        Audio233684.this.audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the spinner never stays up after an
                // expansion result.
                Audio233684.this.hideRefreshSpinner();
            } else if ("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {}
            else if ("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other text. A missing extra is ignored.
                String extra = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                if (extra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Audio233684.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the metadata fetched for item and shows it. The fields are cleared first so a new
     * fetch may start, and the dialog work is posted to handler so it runs on that thread. The
     * progress dialog (3) is removed and the info dialog (2) shown; onPrepareDialog then draws it
     * from the trackInfo fields.
     */
    void showTrackInfo(AudioItem item, TrackMetadata result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String crlf = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // counts as "no metadata".
                    if ((result != null) && (result != TrackMetadata.empty()))
                    {
                        // A stream title is appended to the track title after two line separators,
                        // giving the title, a blank line, then the stream title.
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = (item.title + crlf + crlf + result.getStreamTitle());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The server status block is built as separate lines: online or offline,
                        // current and unique listeners, peak, maximum and bitrate, each from its
                        // own format string.
                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + crlf + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + crlf + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + crlf + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides their sections;
                    // only title, server status and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top of the description instead of a scroll kept
                    // from an earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Builds and shows an OK/Cancel dialog; both buttons share okListener, so that listener must
     * branch on the button value it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this playlist;
     * otherwise play is shown. They swap with GONE (8) and VISIBLE (0), so exactly one takes the
     * slot when both exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingPlaylist = (playing) && (isPlayingPlaylist());
        if (this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (playingPlaylist) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (playingPlaylist) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the cache file for it
     * exists on disk.
     */
    private boolean isCached(String url)
    {
        return (this.cacheService != null) && (url != null) && (url.length() > 0) && (new File(this.cacheService.getFilePath(url)).exists());
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null) && (!html.equals(this.lastBadHtml));
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, stores it under
     * "PLAYLIST_MODE", and toasts message if it is non-empty. Choosing SHUFFLE reorders the lists
     * straight away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            // The service copy is shuffled only when it is a different object; when both
            // references share one Playlist it is shuffled once, above.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!audioPlaylist.isSameInstance(this.playlist)))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after reads the new
                // value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Redraws the repeat indicator: OFF shows the repeat icon in the inactive tint, ONE_TRACK the
     * repeat-one icon in the accent colour, and ALL_TRACKS the repeat icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                    case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                    // ALL_TRACKS shares its icon with OFF and is told apart from it only by the
                    // accent colour.
                    case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the service and on this screen's playlist, then redraws the indicator,
     * stores the mode under "REPEAT_MODE" and toasts message if it is non-empty. Either target may
     * be missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Redraws the shuffle indicator; SHUFFLE keeps the current drawable and only switches it to
     * the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                    case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Rebuilds the seek bar from the service. The view is looked up on every call because onStop
     * nulls it. Only when the service holds this playlist is the bar enabled, with its maximum set
     * to the track duration, its progress to the current position and the progress loop started
     * while playing; otherwise the bar is disabled.
     */
    void updateSeekBar()
    {
        this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
        int currentPosition;
        int totalTime;
        if (this.seekBar != null)
        {
            if ((this.audioService != null) && (isPlayingPlaylist()))
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when titleView is null, which is
                    // the state after onStop and after playTrack clears it.
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    totalTime = this.audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying())
                    {
                        // Starts the once-a-second progressUpdater loop, which stops by itself
                        // when playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call; only drags by the user seek,
                // and only while this playlist is the service's.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {}

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {}

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if ((fromUser) && (Audio233684.this.audioService != null))
                        {
                            if (Audio233684.this.isPlayingPlaylist()) {
                                Audio233684.this.audioService.seekTo(progress);
                            }
                            Audio233684.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows progress by expanding the refresh action view. Without a menu item yet it records the
     * request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinnerPending = false;
        }
        else
        {
            this.refreshSpinnerPending = true;
        }
    }

    /**
     * Collapses the refresh action view if the menu exists and always clears the pending request,
     * so a later menu creation does not show a stale spinner.
     */
    void hideRefreshSpinner()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinnerPending = false;
    }

    /**
     * Records the text in statusText before touching the view, so the title can be restored after
     * recreation even if the view is missing.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = ((TextView)findViewById(R.id.track_title));
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast, created with LENGTH_SHORT
     * (0), gets the new text and is shown again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when the app may not yet write system settings. OK opens the
     * system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
     * onActivityResult continues from there. Cancel or dismiss drops the pending request.
     */
    private void checkSettingsPermission(int ringtoneType, int trackIndex)
    {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                        Audio233684.this.startActivityForResult(intent, 50);
                        break;
                        case -2:
                        Audio233684.this.pendingRingtoneType = -1;
                        Audio233684.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Audio233684.this.pendingRingtoneType = -1;
                        Audio233684.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio233684.this.pendingRingtoneType = -1;
                Audio233684.this.pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }



    /**
     * Chooses the accent colour: -1 means take the toolbar theme's text colour, anything else is
     * used as given. tintColor is the theme's inactive variant of that accent, or the accent
     * itself when no toolbar theme is set. Then the colours are applied: accent to play, pause,
     * prev, next and the texts, tint to the shuffle and repeat indicators.
     */
    private void applyThemeColors(int overrideColor)
    {
        int savedTheme;
        int savedTheme1;
        if (overrideColor == -1)
        {
            savedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (savedTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, savedTheme));
            }
        }
        else
        {
            this.accentColor = overrideColor;
        }
        this.tintColor = this.accentColor;
        savedTheme1 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (savedTheme1 != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, savedTheme1), this.accentColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }


    /**
     * Starts SetRingtoneService for one track after checks in this order: external storage is
     * mounted, a playlist exists, the index is valid, the item is not a live stream, and ringtone
     * requests pass the telephony check. Each failing check shows its own long toast. type is the
     * sound type (1, 2 or 4) that getMediaTypeName names.
     */
    private void setMediaAsSound(int position, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getMediaTypeName(type) }), 1).show();
                    } else if ((!hasNoTelephony()) && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getMediaTypeName(type) }), 1).show();
        }
    }

    /**
     * Plays one row: it sets the playlist's current index, hands the playlist to the service and
     * starts the service's play action with TRACK_INDEX. recyclerView must already exist, as
     * onCreate ensures. Nothing is sent when the adapter has no item at that index or the service
     * is unknown.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent selectIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            selectIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", trackIndex);
            startService(selectIntent);
            // Dropping titleView makes the next updateSeekBar fetch the new track's title from the
            // service.
            this.titleView = null;
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                // When not yet bound, this binds with the same intent and BIND_AUTO_CREATE (1);
                // the connection callback then refreshes the seek bar.
                bindService(selectIntent, this.audioServiceConnection, 1);
            }
            else
            {
                updateSeekBar();
            }
        }
    }



    private static String getAnalyticsEventName()
    {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names a sound type for messages; only 1, 2 and 4 are accepted. Menu type 3 must first be
     * turned into 4, otherwise this throws IllegalArgumentException("Invalid type: 3").
     */
    private String getMediaTypeName(int type)
    {
        String result;
        switch (type)
        {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }


    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * to the JSON file. A skeleton playlist with the folder, modes and owner class is published
     * first so the manager has those settings, then the refresh spinner is shown. The result
     * returns as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.melvitec.birdsong.international.Audio233684.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233684_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio233684/playlist_716162_245788_233684";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio233684_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233684_track_files);
        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233684_track_titles);
        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233684_track_descriptions);
        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233684_track_types);

        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233684_playlist.json");
        expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }



    /**
     * The stored preference wins, defaulting to OFF. valueOf never returns null, so the playlist
     * or service fallbacks run only when getSharedPreferences yields null; a stored name that is
     * not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Saves the list position and playback state to activity preferences. "listIndex" is the first
     * fully visible row, or 0 when none is fully visible (-1). It is restored by refreshList.
     */
    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null)
                    {
                        // The playlist's playback state and current index are saved only when a
                        // playlist exists.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * True when the bound service holds the same playlist (isSamePlaylist) as this activity, whether or
     * not audio is actually sounding. Seek handling, prev/next routing, the pause button and every
     * AudioServiceReceiver update depend on this test. If the service is busy with another
     * playlist, this screen stays passive.
     */
    private boolean isPlayingPlaylist()
    {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        // Before API 23 the write-settings permission was granted at install time, so it is
        // treated as held.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasNoTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        // Returns true when no TelephonyManager is available or getPhoneType reports anything
        // other than PHONE_TYPE_NONE (0). The context menu offers the ringtone action only when
        // this is true.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
    }



    @Override public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each action's group id names the action and its item id carries
     * the track index, which onContextItemSelected decodes. Group 6 (track info) is added only for
     * a real item, and only enabled actions appear.
     */
    @Override public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
        {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneMenuEnabled) && (hasNoTelephony())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio233684_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Return from the write-settings screen (request 50). If the permission is now held and a
     * request is pending, the flow continues with the storage check; otherwise the pending request
     * is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings())
            {
                if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1)) {
                    checkStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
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
     * Routes player controls. Play hands the playlist to the service and plays its current index
     * (0 without a playlist). Pause and stop forward to the service. Prev and next use the service
     * when it is on this playlist; otherwise they move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View target)
    {
        if (target != null)
        {
            int id = target.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // PLAYER_TYPE 0 is sent with every play request from this screen, the same
                    // value onStart uses when binding.
                    playIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between two states, with a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; from ONE_TRACK a tap
                // gives ALL_TRACKS with the "repeating all songs" toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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



    /**
     * The menu item id is the track index and the group id the action. Index -1 and unknown groups
     * go to the superclass. Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 drive
     * downloads, playback and cache entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        boolean result = true;
        if (index != -1) {
            AudioItem audioItem1;
            AudioItem audioItem2;
            switch (menuItem.getGroupId())
            {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Write-settings permission comes first; with it the flow moves to the
                        // storage check, without it to the settings screen, carrying the menu type
                        // (1 to 3) either way.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        } else {
                            checkSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            checkSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            checkSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                if (this.shareMenuEnabled)
                {
                    Intent sendIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String message = describeTrack(audioItem);
                            // Fallback share text built from the theme's resolved value when the
                            // description is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, new Object[]{ColorResolver.resolve(this, this.themeId)});
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
                case 6:
                    if (this.playlist != null) {
                        audioItem2 = this.playlist.getItem(index);
                        if (audioItem2 != null) {
                            audioItem2.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // that id reads pendingTrackItem to start the fetch.
                            this.pendingTrackItem = audioItem2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                if (this.playlist != null) {
                    audioItem1 = this.playlist.getItem(index);
                    // Downloads are only started for downloadable items that are not live streams;
                    // with a bound cache service they are requested directly, otherwise through a
                    // DOWNLOAD intent that asks for autoplay.
                    if ((audioItem1 != null) && (audioItem1.isDownloadable()) && (! audioItem1.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem1.url, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", audioItem1.url);
                            downloadIntent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Same as group 11 but without autoplay.
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (! audioItem.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.url, false, false);
                        } else {
                            Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                    }
                break;
                case 13:
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (this.playlist != null) {
                    if (this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                    }
                break;
                case 14:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                // Pause acts only when the selected row is the current track of the playlist the
                // service is playing; autoplay is turned off first.
                if (this.audioService != null && this.playlist != null && ( this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
                case 17:
                // Stop has the same guard as pause.
                if (this.audioService != null && this.playlist != null &&  ( this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&   this.playlist.isCurrentIndex(index))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
                // Resets a track's saved progress to 0. For the track now playing it also seeks to
                // the start; for any other row it needs the cache service. The rows are redrawn
                // only when something was reset.
                case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(index), 0);
                        }
                        reset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUrl(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19:
                // Deletes the cached file, through the bound service or a DELETE intent to
                // AudioCacheService.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                    break;
                    }
                break;
                default:
                result = super.onContextItemSelected(menuItem);
            }
            return result;
        }
        result = super.onContextItemSelected(menuItem);
        return result;
    }

    /**
     * Sets up the screen and picks the playlist source. If the manager service is idle, an
     * expandable playlist is loaded from its JSON file and a plain one is built at once from
     * resources. If the manager is busy, its broadcast will deliver the list. Saved state restores
     * the dialog, spinner and pending-permission fields first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233684_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) lets the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(-1);
            View inflatedStub = musicControls.inflate();
            if (inflatedStub == null)
            {
                musicControls.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        // recyclerView must exist in the layout; it is used without a null check here and in
        // playTrack.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = ColorResolver.resolve(this);
        }
        boolean refreshingList = false;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            // A fetch in progress or an open info dialog counts as refreshing, which makes the
            // load below ignore file age.
            if (this.pendingTrackItem != null) {
                refreshingList = true;
            } else {
                refreshingList = this.showingTrackInfo;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRingtoneType = savedInstanceState.getInt("PendingPermissionType", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        this.pendingRefresh = false;
        if (! Audio233684_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233684_track_types, R.array.Audio233684_track_files);
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; the limit is 0 when an info dialog is being restored.
                loadPlaylist((! this.showingTrackInfo) && (! refreshingList) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio233684/playlist_716162_245788_233684";
                // Non-expandable lists are built from the four parallel resource arrays (files,
                // titles, descriptions, types) under the playlist's asset folder.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio233684_track_files, R.array.Audio233684_track_titles, R.array.Audio233684_track_descriptions, R.array.Audio233684_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start with the manager busy, expandability is computed here, since no
                // saved state supplies it.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233684_track_types, R.array.Audio233684_track_files);
            }
            if (Audio233684_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager windowManager = (WindowManager)getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes the controls take their colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: id 2 is the track-info dialog built on trackInfoView, id 3
     * an indeterminate progress dialog shown during the metadata fetch. Any other id goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the info dialog by OK or by cancel clears showingTrackInfo, so
                        // it is not reopened after recreation.
                        Audio233684.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio233684.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog also cancels the fetch and removes the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (Audio233684.this.trackInfoTask != null)
                        {
                            Audio233684.this.trackInfoTask.cancel(true);
                            Audio233684.this.trackInfoTask = null;
                            Audio233684.this.pendingTrackItem = null;
                            Audio233684.this.removeDialog(id);
                        }
                    }
                });
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar (SHOW_AS_ACTION_ALWAYS, 2) when
     * enabled, and refresh is kept only when the playlist needs refreshing. Keeping it also
     * replays a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuItemShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinnerPending) {
                showRefreshSpinner();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops blinking.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.blinkHandler != null)
        {
            this.blinkHandler.stop();
        }
    }

    /**
     * Share prefers the service's current track, skipping the no_track placeholder title and
     * adding a shareable URL; otherwise it describes the playlist's current item. Refresh saves
     * the list position and expands again. Shuffle choices return false so the superclass also
     * sees them. Repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String message = "";
                if ((this.audioService != null) && (this.audioService.hasTrack()))
                {
                    String title = this.audioService.getCurrentTitle();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, new Object[] { title });
                    }
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if ((trackItem != null) && (trackItem.hasShareableUrl()))
                    {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + trackItem.url;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    message = describeTrack(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, new Object[] { ColorResolver.resolve(this, this.themeId) });
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return to it
                // when the new list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;
            case R.id.repeat_mode_off:

                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback state are saved on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        this.configChanging = false;
    }

    /**
     * Fills the managed dialogs before each showing. For id 2 every section (artist, album, year,
     * server status, description) shows its heading, rule and text only when the value is
     * non-empty, and is GONE otherwise. For id 3 the metadata fetch for pendingTrackItem starts
     * here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView historyText;
        TextView textView;
        if (id == 2)
        {
            if (!(!this.showingTrackInfo || this.trackInfoView == null))
            {
                historyText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (historyText != null)
                {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        historyText.setText(this.trackInfoTitle);
                    } else {
                        historyText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading1 = this.trackInfoView.findViewById(R.id.artist_heading);
                View line1 = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (heading1 != null) {
                        heading1.setVisibility(0);
                    }
                    if (line1 != null) {
                        line1.setVisibility(0);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                }
                else
                {
                    if (heading1 != null) {
                        heading1.setVisibility(8);
                    }
                    if (line1 != null) {
                        line1.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                View heading2 = this.trackInfoView.findViewById(R.id.album_heading);
                View line2 = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (heading2 != null) {
                        heading2.setVisibility(0);
                    }
                    if (line2 != null) {
                        line2.setVisibility(0);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                }
                else
                {
                    if (heading2 != null) {
                        heading2.setVisibility(8);
                    }
                    if (line2 != null) {
                        line2.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                View heading3 = this.trackInfoView.findViewById(R.id.year_heading);
                View line3 = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (heading3 != null) {
                        heading3.setVisibility(0);
                    }
                    if (line3 != null) {
                        line3.setVisibility(0);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                }
                else
                {
                    if (heading3 != null) {
                        heading3.setVisibility(8);
                    }
                    if (line3 != null) {
                        line3.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                View heading4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (heading4 != null) {
                        heading4.setVisibility(0);
                    }
                    if (line4 != null) {
                        line4.setVisibility(0);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                }
                else
                {
                    if (heading4 != null) {
                        heading4.setVisibility(8);
                    }
                    if (line4 != null) {
                        line4.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                View heading5 = this.trackInfoView.findViewById(R.id.description_heading);
                View line5 = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (heading5 != null) {
                        heading5.setVisibility(0);
                    }
                    if (line5 != null) {
                        line5.setVisibility(0);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; before layout the scroll view could not reach the saved
                            // offset.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio233684.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading5 != null) {
                        heading5.setVisibility(8);
                    }
                    if (line5 != null) {
                        line5.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);

                    }
                }
            }
        }
        else if (id == 3)
        {
            if (this.pendingTrackItem != null)
            {
                AudioItem pendingTrack = this.pendingTrackItem;
                // Live streams are queried with MetadataFetchTask unless their URL equals
                // lastBadHtml, in which case empty metadata is shown at once without a request.
                if (this.pendingTrackItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingTrack.url))
                    {
                        this.pendingTrackItem = pendingTrack;
                        Audio233684FetchListener callback = new Audio233684FetchListener(this, pendingTrack);
                        MetadataFetchTask trackFetcher = new MetadataFetchTask(callback);
                        this.trackInfoTask = trackFetcher;
                        trackFetcher.execute(new String[] { pendingTrack.url });
                    }
                    else
                    {
                        showTrackInfo(pendingTrack, TrackMetadata.empty());
                    }
                }
                else
                {
                    this.pendingTrackItem = pendingTrack;
                    final Audio233684TrackInfoListener callback = new Audio233684TrackInfoListener(this, pendingTrack);
                    // Asset tracks are read from a file descriptor; other URLs go to
                    // RemoteMetadataTask.
                    if (pendingTrack.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.trackInfoTask = assetTask;
                        try
                        {
                            String url = pendingTrack.url;
                            // The asset path is the playlist folder plus "/" plus the URL, e.g.
                            // "Audio233684/playlist_716162_245788_233684/wren.mp3"; an empty
                            // folder leaves the URL as it is.
                            String folder = this.playlist != null ? this.playlist.folder : "Audio233684/playlist_716162_245788_233684";
                            if ((folder != null) && (!"".equals(folder))) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the pending state is cleared and
                            // Audio233684ShowTrackInfoTask is posted for the track instead.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio233684ShowTrackInfoTask(this, pendingTrack));
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask urlTask = new RemoteMetadataTask(callback);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[] { pendingTrack.url });
                    }
                }
            }
            else if (this.handler != null) {
                // Without a pending item the dialog posts the "unable to get info" task.
                this.handler.post(new Audio233684UnableToGetInfoTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int menuId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = submenu.findItem(menuId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null)
            {
                int menuId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        menuId = R.id.repeat_mode_off;
                }
                MenuItem repeatModeItem1 = submenu.findItem(menuId);
                if (repeatModeItem1 != null) {
                    repeatModeItem1.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * requestCode is the context-menu type that checkStoragePermission used as its request code;
     * type 3 becomes sound type 4. The pending request is cleared afterwards in every case,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setMediaAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setMediaAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setMediaAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists are refreshed on return: EXPANDED status triggers a new expansion, and
     * SAVED a load with the 24-hour age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio233684_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields that onCreate reads back under the same keys. The dialog's scroll offset
     * is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putInt("PendingPermissionType", this.pendingRingtoneType);
        outState.putInt("PendingTrackIndex", this.pendingTrackIndex);
        outState.putString("StatusText", this.statusText);
    }


    /**
     * Binds to AudioService with the START action, PLAYER_TYPE 0 and BIND_AUTO_CREATE (1) unless a
     * binding exists or is pending. It then registers the service-state, ringtone and playlist
     * receivers once each and redraws the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.serviceBinding))
        {
            this.serviceBinding = true;
            Intent playIntent = new Intent("com.melvitec.birdsong.international.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
            bindService(playIntent, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null)
        {
            // The filter lists every broadcast AudioServiceReceiver handles.
            IntentFilter audioServiceFilter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melvitec.birdsong.international.Audio233684.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the three receivers and drops cached
     * views. Both binding flags are cleared, so onStart binds again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if ((this.playlistExpandable) && (!Audio233684_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding)
        {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null)
        {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int buttonSwatch)
    {
        // -1 means no toolbar swatch; the bar keeps its colour, but the button swatch is still
        // applied, and -1 there makes applyThemeColors use the theme.
        if (toolbarSwatch != -1)
        {
            this.toolbarColor = toolbarSwatch;
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(buttonSwatch);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * playlist; other playlists' events are dropped at the first test.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Audio233684.this.isPlayingPlaylist())
            {
                if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
                    intent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE name is ignored.
                    if (stateName == null)
                    {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try
                    {
                        playbackState = AudioService.PlaybackState.valueOf(stateName);
                    }
                    catch (IllegalArgumentException e)
                    {
                        return;
                    }
                    // Preparing shows the new title and resets the time to 0:00. Playing restarts
                    // the seek bar loop. Paused starts blinking. Stopped resets the bar and clears
                    // the title unless it is the no_track placeholder. Every state except Paused
                    // ends blinking with the time visible.
                    switch (playbackState)
                    {
                        case Preparing:
                            if (Audio233684.this.audioService != null) {
                                Audio233684.this.setTrackTitle(Audio233684.this.audioService.getCurrentTitle());
                            }
                            Audio233684.this.updatePlayPauseButtons(true);
                            if ((Audio233684.this.blinkHandler != null) && (Audio233684.this.currentTimeView != null))
                            {
                                Audio233684.this.blinkHandler.stop();
                                Audio233684.this.currentTimeView.setVisibility(0);
                            }
                            if (Audio233684.this.seekBar != null) {
                                Audio233684.this.seekBar.setProgress(0);
                            }
                            Audio233684.this.setCurrentTime("0:00");
                            break;
                            case Playing:
                            Audio233684.this.updateSeekBar();
                            Audio233684.this.updatePlayPauseButtons(true);
                            if ((Audio233684.this.blinkHandler != null) && (Audio233684.this.currentTimeView != null))
                            {
                                Audio233684.this.blinkHandler.stop();
                                Audio233684.this.currentTimeView.setVisibility(0);
                            }
                            break;
                            case Paused:
                            Audio233684.this.updatePlayPauseButtons(false);
                            if (Audio233684.this.blinkHandler != null) {
                                Audio233684.this.blinkHandler.start();
                            }
                            break;
                            case Stopped:
                            if (Audio233684.this.seekBar == null) {
                                Audio233684.this.seekBar = ((SeekBar)Audio233684.this.findViewById(R.id.seekbar));
                            }
                            if (Audio233684.this.seekBar != null) {
                                Audio233684.this.seekBar.setProgress(0);
                            }
                            Audio233684.this.setCurrentTime("0:00");
                            Audio233684.this.updatePlayPauseButtons(false);
                            if ((Audio233684.this.blinkHandler != null) && (Audio233684.this.currentTimeView != null))
                            {
                                Audio233684.this.blinkHandler.stop();
                                Audio233684.this.currentTimeView.setVisibility(0);
                            }
                            if (Audio233684.this.statusText != null)
                            {
                                if (Audio233684.this.statusText.equals(Audio233684.this.getString(R.string.no_track))) {

                                } else {
                                    Audio233684.this.setTrackTitle("");
                                }
                            }
                    }
                    // After any recognised state the rows are redrawn, so per-row status matches
                    // the service.
                    RecyclerView.Adapter adapter = Audio233684.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Audio233684.this.seekBar != null)
                    {
                        // A missing SEEK_POSITION extra reads as 0.
                        int position = intent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        Audio233684.this.seekBar.setProgress(position);
                        Audio233684.this.setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no_track placeholder. A non-empty text
                    // arriving while the service is stopped is blanked unless the title already
                    // shows the placeholder.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    {
                        nowPlaying = Audio233684.this.getString(R.string.no_track);
                    }
                    else if ((Audio233684.this.audioService != null) && (Audio233684.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if (Audio233684.this.statusText != null)
                        {
                            if (Audio233684.this.statusText.equals(Audio233684.this.getString(R.string.no_track))) {

                            } else {
                                nowPlaying = "";
                            }
                        }
                    }
                    Audio233684.this.setTrackTitle(nowPlaying);
                }
                else if (! "com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(action))
                {
                    // TRACK_CHANGED is skipped; only ERROR broadcasts with a message reach the
                    // title line.
                    if ("com.melvitec.birdsong.international.broadcast.ERROR".equals(action))
                    {
                        String message = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                        if (message != null) {
                            Audio233684.this.setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the service. An entry
     * loses its complete flag unless caching is enabled and its file exists. Queued entries are
     * downloaded when auto-download is on. Stale playing or streaming marks become STOPPED, and
     * the current track is marked streaming, playing or paused. The result says whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio233684 audio;

        CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] nope)
        {
            boolean changed = false;
            boolean currentTrack = false;
            boolean isCurrentTrack = false;
            int i = 0;
            if ((this.audio.playlist != null) && (this.audio.cacheService != null))
            {
                boolean shouldDeleteOld = CachePreferences.isCacheEnabled();
                boolean shouldPrefetch = CachePreferences.isAutoDownloadEnabled();
                if (this.audio.audioService != null)
                {
                    // currentTrack is true when the service plays this playlist; otherwise
                    // AudioItem.empty() stands in for the playing item.
                    currentTrack = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                    AudioItem audioItem = currentTrack ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.audio.playlist.size();
                    for (i = 0; (i < size) && (! isCancelled()); i++)
                    {
                        AudioItem item = this.audio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            isCurrentTrack = item.isSameTrack(audioItem);
                            if (this.audio.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = this.audio.cacheService.getItem(url);
                                // A complete entry stays complete only when caching is enabled and
                                // its file exists on disk.
                                if ((cacheItem.complete) && (! (shouldDeleteOld && this.audio.isCached(url)))) {
                                    this.audio.cacheService.setComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if ((shouldPrefetch) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isDownloadable()) && (! item.type.isLiveStream())) {
                                        this.audio.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((! currentTrack) || (! isCurrentTrack)))
                                {
                                    this.audio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's status is set last, so it overrides the reset
                            // above for the same row.
                            if ((currentTrack) && (isCurrentTrack)) {
                                if (this.audio.audioService.isPlaying())
                                {
                                    if (this.audio.audioService.isStreaming())
                                    {
                                        this.audio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        this.audio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.audio.audioService.isPaused())
                                {
                                    this.audio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the complete-flag check runs.
                    int size = this.audio.playlist.size();
                    for (i = 0; (i < size) && (! isCancelled()); i++)
                    {
                        AudioItem item = this.audio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if ((this.audio.cacheService.hasItem(url)) && (this.audio.cacheService.getItem(url).complete) && (! (shouldDeleteOld && this.audio.isCached(url))))
                            {
                                this.audio.cacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.audio.playlist != null)
            {
                AudioCacheService service = this.audio.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // The rows are redrawn only when something changed and the task was not cancelled.
            boolean changed = ((Boolean)obj).booleanValue();
            if ((! isCancelled()) && (changed) && (this.audio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must provide R.id.recycler and the music_controls stub that
        // onCreate inflates.
        setContentView(R.layout.audio_main);
    }
}
