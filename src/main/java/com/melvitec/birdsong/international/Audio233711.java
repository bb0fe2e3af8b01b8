/*
 * Runs a playlist screen for bundled audio. It builds or loads a Playlist, lists it in a
 * RecyclerView, and passes play, pause, seek, shuffle and repeat to a bound AudioService. A
 * separate playlist manager service loads, expands and saves the playlist and replies with
 * broadcasts. PlaylistManagerReceiver turns those replies into a new playlist, adapter and service
 * playlist, while AudioServiceReceiver copies player state into the buttons, seek bar, title and a
 * blinking time. Shuffle and repeat are stored in a named preferences file and the list position
 * in the activity's own preferences. The receivers and the player binding exist from onStart to
 * onStop.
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
import android.text.format.DateUtils;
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

import com.melvitec.birdsong.international.Playlist.AdvanceReason;
import com.melvitec.birdsong.international.Playlist.ExpandMode;
import com.melvitec.birdsong.international.Playlist.RepeatMode;
import com.melvitec.birdsong.international.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for taps on the music controls and serves as the PlaylistAdapter's track-click and
 * context-menu listener. Row taps and long-presses from the adapter therefore arrive back in
 * playTrackAt and onContextItemSelected.
 */
public class Audio233711 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    private static final String EVENT_TYPE = "Audio";
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last swatch color other than -1 from onToolbarSwatchReady, which is painted as the
     * background of the music controls.
     */
    private int toolbarColor; // for music controls

    /**
     * Assigned in onCreate. Several handlers call getAdapter on it without a null check, so they
     * rely on onCreate having found the view first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // restored in onCreate
    private Playlist playlist;
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onStop saves the file and whether onRestart reloads or re-expands, and it is carried through
     * recreation in the saved Bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshAdapter call or service connection starts the first track.
     * onCreate clears it.
     */
    private boolean playlistRefreshPending;
    /**
     * The playlist manager loads from and saves to this file name; the same name goes with every
     * LOAD, EXPAND and SAVE request.
     */
    private static final String PLAYLIST_FILE = "Audio233711_playlist.json";

    // Types
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's set and error broadcasts; neither
         * action changes the screen here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (RINGTONE_SET_ACTION.equals(action)) {
                // nothing to do once the ringtone is set
            } else if (RINGTONE_ERROR_ACTION.equals(action)) {
                // errors are not reported here
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies. A loaded or expanded playlist replaces the
         * playlist field, takes the saved shuffle and repeat modes, and is pushed to the adapter,
         * indicators and service. A not-loaded reply starts an expansion, and an expand error
         * stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isCurrent is computed before the playlist field is replaced, so it compares the
            // service against the old playlist. With no service it is false. With a service that
            // holds no playlist, or the same playlist, it is true.
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // the service follows the new playlist only if it has none or is playing this one
                boolean isCurrent = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // there may be changes to the modes and the playlist
                RepeatMode savedRepeatMode = loadRepeatMode();
                ShuffleMode savedShuffleMode = loadShuffleMode();
                // getPlaylist reads the manager's static playlist slot, which expandPlaylist and
                // savePlaylistFile fill through setPlaylist. A null result leaves the screen, the
                // service and the saved file untouched.
                Playlist newPlaylist = Audio233711_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes read from preferences override whatever the loaded file carried,
                    // so the user's last toggle wins over the stored playlist.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // update service's playlist from the manager's
                    syncServicePlaylist(playlist);

                    // update recyclerView adapter
                    refreshAdapter();

                    // update shuffle and repeat indicators
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // update saved playlist
                    savePlaylistFile();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // update seekbar and indicators
                    updateSeekBarState();

                    // resume blink timer if needed
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // A paused player on this playlist keeps blinking its time after the list
                        // is replaced, the same as onServiceConnected does on the first bind.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // start expanding if not expanding
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // the service follows the new playlist only if it has none or is playing this one
                boolean isCurrent = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // there may be changes to the modes and the playlist
                RepeatMode savedRepeatMode = loadRepeatMode();
                ShuffleMode savedShuffleMode = loadShuffleMode();

                // Follows the same steps as the loaded case without the file save, because
                // expandPlaylist asks the manager to save after expanding. The spinner is stopped
                // after the if, so it also stops when the manager returns no playlist.
                Playlist newPlaylist = Audio233711_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // update service's playlist from the manager's
                    syncServicePlaylist(playlist);

                    // update recyclerView adapter
                    refreshAdapter();

                    // update shuffle and repeat indicators
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
                // nothing to do after saving
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                // The status extra is an enum name. valueOf throws IllegalArgumentException for a
                // name PlaylistStatus does not have, and only ERROR_EXPANDING leads to a reaction.
                final String statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copies AudioService broadcasts onto the controls. Every broadcast is dropped unless
            // the service holds this activity's playlist, so a player running another playlist
            // never moves these controls.
            final String action = intent.getAction();

            // only handle if looking at our playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (STATE_CHANGED_ACTION.equals(action)) {

                // get state
                final String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // A missing or unknown STATE name is ignored.
                if (stateName == null) {
                    return;
                }
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                // States this switch does not list change no controls, but they still reach the
                // adapter redraw after it.
                switch (playbackState) {
                    // A new track is loading. The service's title is shown, pause is shown,
                    // blinking stops, and the time is reset to zero before the first position
                    // update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);

                        // stop blinking current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // reset seekbar and current time text
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:

                        updateSeekBarState();
                        updatePlayPauseButtons(true);

                        // remove blinking current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing shows the play button and starts the blink timer, whose runnable
                    // flips the current-time view on each tick.
                    case Paused:

                        // show play, hide pause
                        updatePlayPauseButtons(false);

                        // show blinking current time
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:

                        // onStop nulls the seek bar reference, so it may have to be looked up
                        // again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // remove blinking current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title that already reads the no-track text is kept; any other title is
                        // cleared when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // update item's state in adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so the adapter can show each track's play
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (ACTION_POSITION_CHANGED.equals(action)) {

                // Position updates set the progress directly, and the bar's max comes from the
                // duration in updateSeekBarState, so both use the service's units. Calling
                // setProgress from code reports fromUser as false, so the change listener does not
                // seek back.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);

                    // update current time text
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {

                // Empty text becomes the no-track string. Otherwise, while the player is stopped
                // and the title is not already the no-track string, the text is blanked. Example:
                // stopped, title "Song", text "Song" → the title becomes "".
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    text = ""; // better to blank it than a stale value
                }
                setTrackTitle(text);

            } else if (TRACK_CHANGED_ACTION.equals(action)) {

                // nothing to do on a track change

            } else if (ERROR_ACTION.equals(action)) {

                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    /**
     * Reconciles the cache service's records for each url with the playlist and the player, off
     * the UI thread, and redraws the list when anything changed. It reads everything through the
     * activity field, which must be assigned before execute. onStop cancels the instance held in
     * cacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233711 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramVarArgs) {
            // changed collects whether any record was altered; onPostExecute redraws only when it
            // is true.
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to compare, so the result is
            // false.
            if (activity.playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(changed);
            }

            // Both preferences are read once per run, so a setting changed during the loop takes
            // effect on the next sync.
            final boolean cacheEnabled = CachePreferences.isCacheEnabled();
            final boolean isQueueEnabled = CachePreferences.isAutoDownloadEnabled();

            // With no player bound, only stale completion flags are corrected. Play states and
            // download queuing need the service and are skipped.
            if (activity.audioService == null) {
                final int size = activity.playlist.size();
                // isCancelled is checked for every item, so cancel(true) from onStop ends the loop
                // early; the value gathered so far is still returned.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        // remove any stale retained urls no longer in the cache folder
                        String url = item.url;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A record marked complete is reset when caching is off or its file no
                            // longer exists at the cache path. Example: caching enabled and the
                            // file deleted → complete becomes false and changed becomes true.
                            if (cacheItem.complete && !(cacheEnabled && activity.existsInCacheFolder(url))) {
                                // url is retained but file is missing
                                activity.cacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
                return Boolean.valueOf(changed);
            }

            // determine if service is current
            boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            // isCurrent is true only when the service holds this same playlist. Otherwise each row
            // is compared with AudioItem.empty() instead of the service's current item.
            AudioItem serviceCurrentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

            final int size = activity.playlist.size();
            for (int i = 0; i < size && !isCancelled(); i++) {
                // check the CacheItem in this playlist
                final AudioItem item = activity.playlist.getItem(i);
                if (item == null) {
                    continue;
                }

                // remove any stale retained urls no longer in the cache folder
                String url = item.url;
                // showInList marks the row of the track the service is currently on.
                boolean showInList = item.isSameTrack(serviceCurrentItem);
                if (activity.cacheService.hasItem(url)) {
                    CacheItem cacheItem = activity.cacheService.getItem(url);
                    if (cacheItem.complete && !(cacheEnabled && activity.existsInCacheFolder(url))) {
                        // url is retained but file is missing
                        activity.cacheService.setComplete(url, false);
                        changed = true;
                    }

                    // remove any stale PLAYING/STREAMING states
                    // queue any urls if enabled
                    CacheItem.CacheState cacheState = cacheItem.state;
                    // With auto-download on, QUEUED records of downloadable tracks that are not
                    // live streams are sent to the cache service. The last argument is false,
                    // meaning no autoplay, as in the download-only menu action.
                    if (isQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            activity.cacheService.download(item.url, false, false);
                        }
                    } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING)
                    {
                        // A PLAYING or STREAMING record is reset to STOPPED unless it belongs to
                        // the service's current track on this playlist.
                        if (!isCurrent || !showInList) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }

                // The current track's record then takes the player's live state: STREAMING or
                // PLAYING while playing, PAUSED while paused. A stopped player sets nothing here.
                if (isCurrent && showInList) {
                    // set status for this url to reflect player state
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            changed = true;
                        } else {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (activity.audioService.isPaused()) {
                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }

            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // update adapter
            Boolean changed = (Boolean) result;
            // Cancelled runs skip the redraw. result is the Boolean returned by doInBackground,
            // which every return path above sets.
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    // Private Methods
    private String listeningToText(AudioItem item) {
        // Builds the share text from the title, then the non-empty artist, album and year joined
        // by ", " inside parentheses, then a space and the url when it is shareable. Example:
        // title "T", artist "A", empty album, year "Y", shareable url "u" → "T (A, Y) u". With no
        // title only the url is used, and a null item gives an empty string. The result is then
        // wrapped in the listening_to string.
        String listening = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listening = title;
                String detail1 = item.artist;
                String detail2 = item.album;
                String detail3 = item.year;

                final boolean hasDetail1 = detail1 != null && detail1.length() > 0;
                final boolean hasDetail2 = detail2 != null && detail2.length() > 0;
                final boolean hasDetail3 = detail3 != null && detail3.length() > 0;
                if (hasDetail1 || hasDetail2 || hasDetail3) {
                    listening += " (";
                    if (hasDetail1) {
                        listening += detail1;
                        if (hasDetail2) {
                            listening += ", " + detail2;
                            if (hasDetail3) {
                                listening += ", " + detail3;
                            }
                        } else if (hasDetail3) {
                            listening += ", " + detail3;
                        }
                    } else if (hasDetail2) {
                        listening += detail2;
                        if (hasDetail3) {
                            listening += ", " + detail3;
                        }
                    } else if (hasDetail3) {
                        listening += detail3;
                    }
                    listening += ")";
                }
                // is there a url to append?
                if (item.hasShareableUrl()) {
                    if (listening.length() > 0) {
                        listening += " "; // no newlines in share text
                    }
                    listening += item.url;
                }
            } else {
                // only url
                String url = item.url;
                if (url != null && url.length() > 0) {
                    listening = item.url;
                }
            }
        }
        return getString(R.string.listening_to, listening);
    }

    /**
     * Second step of setting a sound, after write-settings access. The request is stored in
     * pendingRingtoneType and pendingItemIndex first, because the rationale dialog and the
     * permission prompt both answer later through callbacks that read these fields. ringtoneType
     * here is a PERMISSION_FOR_* code, not a RingtoneManager type.
     */
    private void requestStorageForItem(int ringtoneType, final int itemIndex) {
        // Check whether the permission is already granted or not.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // When storage permission is not yet granted, the code either explains first or asks
        // directly. The request code is the PERMISSION_FOR_* value, so onRequestPermissionsResult
        // knows which sound to set.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; request the permission again once it is accepted.

                String message = getString(R.string.file_save_permission_request);
                // The positive button requests the permission. The negative button, any other
                // button and a cancel all drop the pending request by resetting both fields to -1.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRingtoneType as the request code, because
                                // the listener reads the field rather than the method argument.
                                ActivityCompat.requestPermissions(Audio233711.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1; // Cancel
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1; // Cancel
                        pendingItemIndex = -1;
                    }
                };
                showPermissionRationale(message, okListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
                // callback: onRequestPermissionsResult
            }
        } else {
            // we already have permission
            switch (ringtoneType) {
                // Maps the codes 1, 2 and 3 onto RingtoneManager types. The mapping is needed
                // because the alarm type constant is 4, not 3. Any other code sets nothing.
                case 1: // ringtone
                setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
                case 2: // notification
                setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case 3: // alarm
                setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // No permission callback follows when the permission was already held, so the pending
            // pair is cleared here.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILE, with maxAgeMillis as the age limit. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * starts an expansion. onCreate passes one day or 0; onRestart passes one day.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // Load playlist async, PlaylistManager sends a broadcast when file load is done
        Intent i = new Intent(ACTION_LOAD, null, this, Audio233711_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(i);
    }

    /**
     * Last step of a track-info fetch. It clears the pending task and item, then, on the
     * activity's handler, removes the progress dialog, fills the trackInfo fields that
     * onPrepareDialog reads, and shows the info dialog. Metadata that is null or
     * TrackMetadata.empty() gives only the title and description.
     */
    void showTrackInfoDialog(AudioItem item, TrackMetadata response) {
        pendingTask = null;
        pendingTrackItem = null;
        final TrackMetadata metadata = response;
        final AudioItem itemCopy = item;

        Handler handler = this.handler;
        if (handler != null) {
            // show the dialog from the Handler rather than from the task's callback
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // When present, the stream title follows the item title after a blank line.
                    // Example: title "Radio", stream title "Now" → "Radio", a line break, an empty
                    // line, then "Now".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // success
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = itemCopy.title + newLine + newLine + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = itemCopy.title;
                        }

                        // The status block has one line each for online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // with the platform line separator.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = itemCopy.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemCopy.description;
                    // Each newly fetched info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewBadHtml(itemCopy.url);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the indicator, saves the mode, and shows message as a toast when it is non-empty. SHUFFLE
     * reshuffles the activity playlist. The service playlist is shuffled separately only when it
     * is a different object, so one shared instance is never shuffled twice.
     */
    private void setShuffleMode(ShuffleMode sMode, String message) {
        ShuffleMode shuffleMode = sMode;
        Playlist p = playlist;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
        }

        Playlist s = null;
        if (audioService != null) {
            s = audioService.getPlaylist();
        }
        if (s != null) {
            s.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && // shuffle again if set
                (playlist == null || !s.isSameInstance(playlist)))
            {
                s.shuffle();
            }
        }

        // update shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // save selection
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the next loadShuffleMode, such as the indicator toggle
        // on the next tap, already sees the new value.
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        // show message if text
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the icon with activeColor. SEQUENTIAL and any other value reset the icon and
     * tint it with inactiveColor. Both colors come from applyToolbarColors; before it runs, the
     * field defaults apply.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeatMode rather than through its
     * playlist. It is then copied to the activity playlist, shown, saved, and announced when
     * message is non-empty.
     */
    private void setRepeatMode(RepeatMode rMode, String message) {
        RepeatMode mode = rMode;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update repeat indicator
        updateRepeatIndicator(mode);

        // save selection
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        // show message if text
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK switches to the repeat-one icon
     * in activeColor. ALL_TRACKS shows the plain icon in activeColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Shows the message with OK and Cancel both wired to one click listener, which tells them
     * apart by the which argument. Back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alert = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alert.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this playlist. Example: isPlaying true but another playlist playing → play is
     * shown. The button references are looked up on first need.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentlyPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only with a bound cache service and a non-empty url whose cache file path exists on
     * disk.
     */
    private boolean existsInCacheFolder(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * True when url is non-null and differs from lastBadHtml. onPrepareDialog uses it to avoid
     * fetching metadata again for that stream address.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when canWriteSettings is false. It stores the pending pair,
     * explains the need, and on OK opens the system screen for modifying settings. The answer
     * returns to onActivityResult with REQUEST_WRITE_SETTINGS, which continues with
     * requestStorageForItem if access was given.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app's own package
                        // instead of the general list.
                        intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1; // Cancel
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1; // Cancel
                pendingItemIndex = -1;
            }
        };
        showPermissionRationale(message, okListener, cancelListener);
    }

    /**
     * Gives newPlaylist to the service while keeping its place. When the service holds a different
     * object for the same playlist, its current index is carried over, or looked up again by item
     * and then by url if the index no longer matches the service's current item. A service on an
     * unrelated playlist is left untouched. The playback state is copied before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSeed();
                // The comparison is against the playlist field. The receivers set that field to
                // newPlaylist before calling, so the index carry-over runs whenever the service
                // holds another instance.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // sync service currentIndex to new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3 but its item 3 differs from the item
                    // playing. The index then comes from newPlaylist.indexOf(item), or from
                    // indexOfUrl when that gives -1. The index is applied only when isValidIndex
                    // accepts it.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // set index from item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // couldn't find by item, try url
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the toast on screen instead of
     * queuing another. Null or empty messages show nothing.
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
     * Looks up the total-time view on first use and keeps it; if the layout lacks the view, the
     * text is dropped.
     */
    private void setTotalTimeText(String text) {
        // local cache of TextView reference
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means none was given. The active color then comes from the toolbar_theme text
     * color when that attribute resolves, and otherwise keeps its previous value. The inactive
     * color is derived from the active one under the same theme, or equals it. Buttons, title and
     * times take the active tint; the two mode indicators start inactive until their update
     * methods recolor them.
     */
    private void applyToolbarColors(int color) {

        if (color == -1) {
            // color undefined, use toolbar_theme
            int toolBarTheme = ThemeUtils.getAttrResourceId(Audio233711.this, R.attr.toolbar_theme);
            if (toolBarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolBarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolBarTheme = ThemeUtils.getAttrResourceId(Audio233711.this, R.attr.toolbar_theme);
        if (toolBarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolBarTheme), activeColor);
        }

        ImageView aView = (ImageView) findViewById(R.id.play);
        if (aView != null) {
            aView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        aView = (ImageView) findViewById(R.id.pause);
        if (aView != null) {
            aView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tView = (TextView) findViewById(R.id.track_title);
        if (tView != null) {
            tView.setTextColor(activeColor);
        }
        tView = (TextView) findViewById(R.id.time_current);
        if (tView != null) {
            tView.setTextColor(activeColor);
        }
        aView = (ImageView) findViewById(R.id.prev);
        if (aView != null) {
            aView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        aView = (ImageView) findViewById(R.id.next);
        if (aView != null) {
            aView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        aView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (aView != null) {
            aView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        aView = (ImageView) findViewById(R.id.indicator_repeat);
        if (aView != null) {
            aView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tView = (TextView) findViewById(R.id.time_total);
        if (tView != null) {
            tView.setTextColor(activeColor);
        }
    }

    /**
     * Last step of setting a sound: position is a playlist index and ringtoneType a
     * RingtoneManager type. It shows a toast and stops when external storage is not mounted, the
     * index has no item, the track is a live stream, or a ringtone is requested while
     * isNotGsmPhone is false. Otherwise SetRingtoneService receives the item, folder and type, and
     * reports back by broadcast.
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        // send position in list and type value to service
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // we can't set ringtone without external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();

        } else if (playlist != null) {
            // get item, create service intent
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // can't save live stream
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // ringtone requires a phone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra(EXTRA_AUDIO_ITEM, item);
                    i.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                    i.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                    startService(i);
                }
            } else {
                // should always have item, but be sure
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // should always have playlist, but be sure
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same first-use lookup as setTotalTimeText. The blink timer also changes this view's
     * visibility.
     */
    private void setCurrentTimeText(String text) {
        // local cache of TextView reference
        if (currentTimeView == null) {
             currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playback of a row. It sets the playlist index, then, only if the adapter has an item
     * there and a service reference exists, gives the service this playlist and sends the play
     * action with the track index. trackTitleView is dropped so the next updateSeekBarState
     * fetches the title from the service. If serviceBound is false it binds with the same intent;
     * otherwise the seek bar is refreshed now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Lowercases EVENT_TYPE and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        // create event_name from EVENT_TYPE
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only these three types.
     */
    private String ringtoneTypeName(int typeValue) {
        String name;
        switch (typeValue) {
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
                throw new IllegalArgumentException("Invalid type: " + typeValue);
        }
        return name;
    }

    /**
     * statusText keeps the title even when the view is missing. onSaveInstanceState saves it, and
     * the receiver compares it with the no-track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        // local cache of TextView reference
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Puts a playlist built from the folder, modes and owner class into the manager's static slot.
     * It then asks the manager to fill that playlist from the four track resource arrays and save
     * it to PLAYLIST_FILE. A PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        // Expand and save new playlist file
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio233711_PlaylistManager.class);

        // build playlist from the activity's settings
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // The same folder literal appears in onCreate and as the asset-folder fallback in
        // onPrepareDialog; all three must change together.
        builder.folder = "Audio233711/playlist_716162_245788_233711";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio233711_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio233711_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio233711_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio233711_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio233711_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent); // PlaylistManager sends response when done
        startRefreshSpinner();
    }


    /**
     * On the first call, creates the PlaylistAdapter with this activity as track-click and
     * context-menu listener and with the row layout. On later calls, swaps the playlist into the
     * existing adapter. It then scrolls to the list index saved by savePlaybackState.
     */
    void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233711));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // scroll to the saved position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int position = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // A pending refresh plays the first track when the service is stopped, or is paused
            // on another playlist.
            if (playlistRefreshPending && playlist != null && audioService != null) {

                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service paused on this same playlist → nothing starts; paused on
                // another playlist, or stopped → track 0 starts. The flag is cleared either way,
                // but only when both the playlist and the service are present.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode name from the named preferences file, defaulting to OFF. Because
     * getString has a default, the playlist, service and OFF fallbacks run only when
     * getSharedPreferences returns null. A stored name that RepeatMode lacks makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        // try playlist if not found
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        // try playlist if not found
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for refreshAdapter to
     * scroll back to. With a playlist it also stores the playback state name and the current
     * index. Nothing is written while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, firstVisible);

                    if (playlist != null) {
                        edit.putString(PREF_STATE, playlist.playbackState.name());
                        edit.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist accepts, whatever the
     * playback state. False with no service or no playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) on, writing system settings needs a special grant; on earlier versions this
     * always returns true.
     */
    private boolean canWriteSettings() {
        // Check the SDK version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns true when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE. It returns false only for a device that reports no phone radio. The
     * ringtone menu entry is offered and allowed only when this returns true.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu, which can run after onCreate has
     * started an expansion. progressStartPending records the request so onCreateOptionsMenu can
     * expand the action view at that point.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred start, so a later menu creation
     * does not restart the spinner.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Looks up the seek bar again and disables it unless the service holds this playlist.
     * Otherwise it loads the duration as max, the current position and both time texts, and starts
     * the one-second seekRunnable while playing; a position or duration of -1 shows as 0:00. It
     * also attaches a new change listener and updates the play and pause buttons.
     */
    void updateSeekBarState() {
        // local cache of SeekBar reference
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // disable
                seekBar.setEnabled(false);
            } else {

                int duration;
                int position;

                seekBar.setEnabled(true);

                // show position part played
                if (audioService.hasTrack()) {

                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // trackTitleView is null after playTrackAt or onStop, and that is the signal
                    // to take the title from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    // show position and part played
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // show total time
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second position updates; seekRunnable reposts itself only
                    // while the service reports playing.
                    if (audioService.isPlaying()) {
                        // start updating seek position with Runnable
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // listen to any changes by user
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only a user drag seeks. setProgress calls from the receiver and from
                        // seekRunnable arrive with fromUser false. The time text follows the drag
                        // even when the seek itself is skipped.
                        if (fromUser && audioService != null) {
                            // only if this playlist is playing, seek
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // update current time text
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

    }

    /**
     * Passes the current playlist through the manager's static setPlaylist instead of the intent,
     * then asks the manager to write PLAYLIST_FILE. PLAYLIST_SAVED comes back when the write is
     * done.
     */
    private void savePlaylistFile() {
        // Save playlist async
        Intent i = new Intent(ACTION_SAVE, null, this, Audio233711_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        Audio233711_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    // Callbacks


    @Override
    public String[] getParentClassNamesArray() {
        // The names of the parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233711_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared activityChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    /**
     * Each menu entry carries the row position as its item id and the action as its group id, and
     * onContextItemSelected reads both back. An invalid position gets no entries. The track-info
     * entry needs an item, the ringtone entry needs isNotGsmPhone to be true, and the other
     * entries follow their enabled flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, CONTEXT_MENU_ORDER_DEFAULT, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // we can't set on phones that don't use ringtones
            if (isNotGsmPhone()) {
                menu.add(GROUP_RINGTONE, position, CONTEXT_MENU_ORDER_DEFAULT, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION, position, CONTEXT_MENU_ORDER_DEFAULT, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM, position, CONTEXT_MENU_ORDER_DEFAULT, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, position, CONTEXT_MENU_ORDER_DEFAULT, R.string.audio_context_menu_share);
        }

    }

    /**
     * Dispatches on the group id and uses the item id as the playlist index. An item id of
     * PLAYLIST_HEADER_POSITION (-1) or an unknown group goes to the base class; every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AudioItem track;
        int itemIndex = item.getItemId();
        if (itemIndex == PLAYLIST_HEADER_POSITION) {
            // allow the normal context menu processing to proceed
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The track info is fetched when the progress dialog is prepared; pendingTrackItem
            // tells onPrepareDialog which track to look up.
            case GROUP_TRACK_INFO:

                // get the full info for this track
                if (playlist != null) {
                    track = playlist.getItem(itemIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                break;
            // Ringtone, notification and alarm each check write-settings access first. Without it
            // the write-settings request runs, and onActivityResult later continues with the
            // storage step.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForItem(PERMISSION_FOR_RINGTONE, itemIndex); // sets if granted
                    } else {
                        // request permission before requesting storage permission
                        requestWriteSettingsPermission(PERMISSION_FOR_RINGTONE, itemIndex);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForItem(PERMISSION_FOR_NOTIFICATION, itemIndex); // sets if granted
                    } else {
                        // request permission before requesting storage permission
                        requestWriteSettingsPermission(PERMISSION_FOR_NOTIFICATION, itemIndex);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForItem(PERMISSION_FOR_ALARM, itemIndex); // sets if granted
                    } else {
                        // request permission before requesting storage permission
                        requestWriteSettingsPermission(PERMISSION_FOR_ALARM, itemIndex);
                    }
                }
                break;

            // Download with autoplay goes straight to a bound cache service; without one,
            // AudioCacheService is started with the url and an autoplay extra of true. Live
            // streams and tracks that are not downloadable are skipped.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    track = playlist.getItem(itemIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            // download and autoplay
                            cacheService.download(track.url, false, true);
                        } else {
                            // start service
                            Intent intent = new Intent(DOWNLOAD_ACTION, null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.url);
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            startService(intent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as the download action, but with autoplay false.
            case GROUP_DOWNLOADONLY:
                if (playlist != null) {
                    track = playlist.getItem(itemIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            // download only
                            cacheService.download(track.url, false, false);
                        } else {
                            // start service
                            Intent intent = new Intent(DOWNLOAD_ACTION, null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.url);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one this action does nothing.
            case GROUP_CANCELDOWNLOAD:
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(itemIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;

            // Deletes through the bound cache service or, without one, sends a DELETE_ACTION
            // intent to AudioCacheService.
            case GROUP_DELETE: // remove from file cache
                if (playlist != null) {
                    track = playlist.getItem(itemIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(track.url);
                        } else {
                            // start service
                            Intent intent = new Intent(DELETE_ACTION, null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.url);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_MARKPLAYED: // reset the saved progress to 0
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // For the track the service is on in this playlist, the player rewinds to 0
                    // and the saved progress is reset. For other tracks only the cache record is
                    // reset, which needs the cache service. The list redraws only when something
                    // changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0); // rewind
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemIndex), 0);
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

            // Pause and stop apply only to the row the service is currently on in this playlist;
            // other rows do nothing.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() &&
                        playlist.isCurrentIndex(itemIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() &&
                        playlist.isCurrentIndex(itemIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Both play-next and play start the chosen track immediately through playTrackAt.
            case GROUP_PLAYNEXT:
                playTrackAt(itemIndex);

                buildEventName();
                getActivityTitleForAnalytics();

                break;

            case GROUP_PLAY:
                playTrackAt(itemIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // The share text comes from listeningToText for the chosen track and is sent as a
            // plain-text ACTION_SEND; a missing playlist or item shows an error toast instead.
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        track = playlist.getItem(itemIndex);
                        if (track != null) {
                            String listening = listeningToText(track);
                            if (listening.length() == 0) {
                                String thisApp = ColorResolver.resolve(this, accentColor);
                                listening = getString(R.string.listening_to, thisApp);
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // should always have playlist, but be sure
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            default:
                // allow the normal context menu processing to proceed
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Row taps from the adapter; negative positions are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the list position and playback state on every pause so refreshAdapter can restore the
     * scroll. configRetained is reset here and set again by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // retry setting the ringtone with the saved type and index if canWriteSettings() is now true
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; cancelling either dialog resets them to
                // -1.
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStorageForItem(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                // cannot write settings
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles taps on the music controls. Play gives the service this playlist and plays from its
     * current index, or from 0 without a playlist. Previous and next go to the service while it
     * holds this playlist; otherwise they only move the playlist's own index and redraw the list.
     * The indicators toggle shuffle and cycle repeat, starting from the saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) { // play button tapped by user

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // start playback at current track index
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) { // pause button tapped by user

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) { // stop button tapped by user

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) { // prev button tapped by user

                if (isPlayingCurrentPlaylist()) {
                    // let the service handle it
                    Intent intent = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // should always have playlist, but be sure
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) { // next button tapped by user

                if (isPlayingCurrentPlaylist()) {
                    // let the service handle it
                    Intent intent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // should always have playlist, but be sure
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) { // toggle shuffle mode

                String msg = null;
                // The saved mode, not the indicator, decides the toggle: SEQUENTIAL turns shuffle
                // on, and anything else turns it off.
                if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, msg);
                } else {
                    msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, msg);
                }

            } else if (id == R.id.indicator_repeat) { // cycle repeat modes

                String msg = null;
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; each step is saved and
                // announced by a toast.
                RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, msg);
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, msg);
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, msg);
                        break;
                }

            }
        }

    }

    /**
     * Keeps or removes the share and refresh items according to their flags. When refresh is kept,
     * a start deferred by startRefreshSpinner is applied now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // hide share if not enabled
        if (shareMenuShown) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Refresh saves the list position and expands the playlist again. Share prefers the service's
     * current title and shareable url, then the playlist's current item, then a fallback text. The
     * shuffle items report unprocessed, so the base class also receives them. The repeat items
     * count as processed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {

            case R.id.stop:

                // stop playback
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;

            case R.id.refresh:

                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            case R.id.share:

                String listening = "";
                // Example: title "Song" and shareable url "u" → listening_to wrapping "Song",
                // followed by " u". A title equal to the no-track string is not used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        listening = getString(R.string.listening_to, title);
                    }

                    // is there a url to append?
                    AudioItem aItem = audioService.getCurrentItem();
                    if (aItem != null && aItem.hasShareableUrl()) {
                        if (listening.length() > 0) {
                            listening += " "; // no newlines in share text
                        }
                        listening += aItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    listening = listeningToText(item2);
                }

                // default in case neither is available
                if (listening.length() == 0) {
                    String thisApp = ColorResolver.resolve(this, accentColor);
                    listening = getString(R.string.listening_to, thisApp);
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(shareIntent);

                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;
                break;

        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes, so changes made with the indicators show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the playlist shuffleMode and check the proper menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = loadShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem thisMenuItem = subMenu.findItem(itemId);
                if (thisMenuItem != null) {
                    thisMenuItem.setChecked(true);
                }
            }
        }
        // Get repeat mode and check the proper menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the PERMISSION_FOR_* values used by requestStorageForItem, and an empty
     * grantResults counts as denied. The index comes from pendingItemIndex, which onCreate
     * restores if the activity was recreated in the meantime. The pending pair is cleared whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the ringtone
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the notification sound
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the alarm sound
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // whether granted or not, clear set values
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status starts expansion
     * again, and a SAVED status reloads the file when it is at most a day old. Other statuses
     * leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.onActivityRestart();

            PlaylistStatus status = Audio233711_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // start the expand process again
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist if not older than a day
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);

            }

        }
    }

    /**
     * Saves the track-info dialog state, the item being fetched, the spinner and permission state,
     * and the title text, so onCreate can rebuild the screen. The scroll offset is read and
     * written only while the info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(PREF_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(PREF_LASTBAD_HTML, lastBadHtml);

        // save dialog state
        outState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(PREF_TRACKINFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(PREF_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(PREF_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(PREF_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(PREF_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(PREF_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PREF_TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PREF_START_PROGRESS_ACTION_READY, progressStartPending);
        outState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PREF_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putInt(PREF_PENDING_PERMISSION_TYPE, pendingRingtoneType);
        outState.putInt(PREF_PENDING_TRACK_INDEX, pendingItemIndex);
        outState.putString(PREF_STATUS_TEXT, statusText);
    }

    /**
     * Marks that this instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type and binds to AudioService once; serviceBindRequested prevents a second
     * bind while the first is pending. Then it registers the three receivers and updates the seek
     * bar, which stays disabled while no service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent(START_ACTION, null, this,
                                             AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop clears the fields, so each
        // start registers a new set.
        if (audioReceiver == null) {
            // use all broadcasts from the AudioService
            final IntentFilter prepareFilter = new IntentFilter(STATE_CHANGED_ACTION);
            prepareFilter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            prepareFilter.addAction(ACTION_POSITION_CHANGED);
            prepareFilter.addAction(TRACK_CHANGED_ACTION);
            prepareFilter.addAction(ERROR_ACTION);
            prepareFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioReceiver, prepareFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // broadcasts from the SetRingtoneService
            final IntentFilter prepareFilter = new IntentFilter(RINGTONE_SET_ACTION);
            prepareFilter.addAction(RINGTONE_ERROR_ACTION);
            prepareFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, prepareFilter);
            }
        }

        if (playlistReceiver == null) {
            // broadcasts from the PlaylistManager
            final IntentFilter stateFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            stateFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            stateFilter.addAction(PLAYLIST_SAVED_ACTION);
            stateFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            stateFilter.addAction(PLAYLIST_ERROR_ACTION);
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, stateFilter);
            }
        }

        updateSeekBarState();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters every receiver, and drops cached views so the next
     * start looks them up again. audioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio233711_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            // disconnect
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner(); // if necessary
    }

    /**
     * A real color, not -1, paints the music controls background; contrastingColor then tints
     * icons and text through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrastingColor) {
        if (color != -1) {
            // set music controls color
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(contrastingColor);
    }

    /**
     * Inflates the music controls into their ViewStub, wires every control tap to onClick, sets up
     * the list, and restores dialog, spinner and permission state. Then it obtains a playlist: a
     * non-expandable one is built directly from resources, and an expandable one is loaded through
     * the manager. If the manager is already busy, only the flags and the spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233711_activity_title);

        // find and configure music controls ViewStub
        ViewStub vStub = (ViewStub) findViewById(R.id.music_controls);
        if (vStub != null) {
            vStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of assigning a new one.
            vStub.setInflatedId(ViewStub.NO_ID);
            View inflated = vStub.inflate();
            if (inflated == null) {
                vStub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an accent color not yet resolved.
        if (accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            // showTrackInfo also becomes true while a fetch was pending. The load below then
            // passes a max age of 0 instead of one day when the info dialog is, or will be, shown.
            showingTrackInfo = showTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PREF_LASTBAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                // track info is still being fetched
                showTrackInfo = true;
            }

            // basic info
            trackInfoTitle = savedInstanceState.getString(PREF_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACKINFO_SCROLL, 0);

            // status
            statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // if showing refresh spinner
            progressStartPending = savedInstanceState.getBoolean(PREF_START_PROGRESS_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_EXPANDABLE);
            // Missing pending values default to -1, meaning no request.
            pendingRingtoneType = savedInstanceState.getInt(PREF_PENDING_PERMISSION_TYPE, -1);
            pendingItemIndex = savedInstanceState.getInt(PREF_PENDING_TRACK_INDEX, -1);

        }
        playlistRefreshPending = false;

        // don't start loading the playlist if it is already loading or expanding
        if (!Audio233711_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233711_track_types, R.array.Audio233711_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog → max age of one day; recreated with the
                // info dialog showing → max age 0.
                loadPlaylistFile(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio233711/playlist_716162_245788_233711";
                builder = builder.fromResources(this, R.array.Audio233711_track_files,
                        R.array.Audio233711_track_titles,
                        R.array.Audio233711_track_descriptions,
                        R.array.Audio233711_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // A recreated activity keeps its restored flags; only a fresh start works out again
            // whether the playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233711_track_types, R.array.Audio233711_track_files);
                needRefreshAction = playlistExpandable;
            }

            // start refresh spinner if the playlist is expanding
            if (Audio233711_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show, hide, or create placeholder for ad(s)
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Sets the initial tint before any swatch arrives; -1 selects the toolbar theme's color.
        applyToolbarColors(-1);
    }

    /**
     * Cancels any track-info fetch, stops the blink timer and drops the service reference;
     * unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    /**
     * DIALOG_PROGRESS is an indeterminate spinner whose cancel aborts the fetch. DIALOG_TRACK_INFO
     * inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Closing the info dialog with OK or by cancelling clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a fetch task is pending; it clears both
                        // pending fields and removes the dialog so it is built again next time.
                        if (pendingTask != null) {
                            // cancel and remove async task
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = p;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                final View contentView = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = contentView;
                android.support.v7.app.AlertDialog.Builder infoAlert = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog audioInfoDialog = infoAlert
                        .setCancelable(true)
                        .setView(contentView)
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
                dialog = audioInfoDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For track info it fills in the title and shows each of artist,
     * album, year, stream and description only when its text is non-empty. For progress it starts
     * the fetch: live streams get stream metadata unless their url equals lastBadHtml, assets are
     * read from the playlist folder, and other files are fetched remotely.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // populate the track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // wait until size is measured
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is 0 for a fresh fetch and the saved offset
                                    // after recreation.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // pendingTrackItem is set by the track-info context action or restored from the saved
            // Bundle.
            final AudioItem itemCopy = pendingTrackItem;
            if (itemCopy != null) {
                if (itemCopy.type.isLiveStream()) {
                    if (hasNewBadHtml(itemCopy.url)) {
                        pendingTrackItem = itemCopy;
                        // the listener also keeps a bad stream page as lastBadHtml
                        MetadataFetchTask remoteTask = new MetadataFetchTask(new Audio233711FetchListener(this, itemCopy));
                        pendingTask = remoteTask; // saved for cancel()
                        remoteTask.execute(itemCopy.url);

                    } else {
                        // A stream whose url equals lastBadHtml shows the dialog right away with
                        // empty metadata, so only its title and description appear.
                        showTrackInfoDialog(itemCopy, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = itemCopy;

                    // shows the info with the file's tags (artist, album, year)
                    TrackInfoListener endListener = new Audio233711TrackInfoListener(this, itemCopy);

                    if (itemCopy.isAsset()) {
                        // get metadata from asset
                        AssetMetadataTask task
                                = new AssetMetadataTask(endListener);
                        pendingTask = task; // saved for cancel()
                        try {
                            // asset folder is specified in the playlist
                            String assetName = itemCopy.url;
                            // Example: folder "F" and url "a" → asset "F/a". A null or empty
                            // folder uses the url as it is.
                            String assetFolder = playlist != null ? playlist.folder
                                    : "Audio233711/playlist_716162_245788_233711";

                            if (assetFolder == null || "".equals(assetFolder)) {
                                // no folder
                            } else {
                                // add the folder to AssetManager path
                                assetName = assetFolder + "/" + assetName;
                            }

                            // openFd throws IOException for an asset that is missing or stored
                            // compressed, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);

                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending fields are cleared and
                            // the track-info dialog opens with the item's title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new Audio233711ShowTrackInfoTask(this, itemCopy));
                            }

                        }
                    } else {
                        RemoteMetadataTask task
                                = new RemoteMetadataTask(endListener);
                        pendingTask = task; // saved for cancel()
                        task.execute(itemCopy.url);
                    }

                }
            } else {
                // Without a pending track there is nothing to fetch. The progress dialog is
                // removed from a posted runnable, after this prepare call has returned, and a
                // toast tells the info can't be had.
                Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new Audio233711UnableToGetInfoTask(this));
                }
            }
        }
    }

    // Constants
    private static final int GROUP_RINGTONE = 1;
    /**
     * Group ids for the context menu choose the action in onContextItemSelected; the item ids
     * carry the row position instead.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOADONLY = 12;
    private static final int GROUP_CANCELDOWNLOAD = 13;
    private static final int GROUP_PLAYNEXT = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_MARKPLAYED = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Every entry uses the same order value, so entries appear in the order they are added.
     */
    private static final int CONTEXT_MENU_ORDER_DEFAULT = 0;
    /**
     * Item id that onContextItemSelected passes straight to the base class instead of treating it
     * as a row.
     */
    private static final int PLAYLIST_HEADER_POSITION = -1;

    /**
     * Permission request codes. The same values 1 to 3 choose the sound in requestStorageForItem's
     * switch and in onRequestPermissionsResult.
     */
    private static final int PERMISSION_FOR_RINGTONE = 1;
    private static final int PERMISSION_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_FOR_ALARM = 3;

    /**
     * Request code for the write-settings screen that requestWriteSettingsPermission starts;
     * onActivityResult matches it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // for saved playback state
    private static final String PREF_LIST_INDEX =
            "listIndex";
    /**
     * Keys in the activity's own preferences, written by savePlaybackState and read by
     * refreshAdapter.
     */
    private static final String PREF_STATE =
            "playerState";
    private static final String PREF_TRACK_INDEX =
            "currentTrack";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Keys in the saved instance Bundle, written by onSaveInstanceState and read by onCreate.
     */
    private static final String PREF_GETTING_TRACK_INFO =
            "GettingTrackInfo";
    private static final String PREF_SHOWING_TRACK_INFO =
            "ShowingTrackInfo";
    private static final String PREF_LASTBAD_HTML =
            "LastBad7Html";
    private static final String PREF_TRACKINFO_TITLE =
            "TrackInfoTitle";
    private static final String PREF_TRACKINFO_DESCRIPTION =
            "TrackInfoDescription";
    private static final String PREF_TRACKINFO_ARTIST =
            "TrackInfoArtist";
    private static final String PREF_TRACKINFO_ALBUM =
            "TrackInfoAlbum";
    private static final String PREF_TRACKINFO_YEAR =
            "TrackInfoYear";
    private static final String PREF_TRACKINFO_SHOUTCAST =
            "TrackInfoShoutcast";
    private static final String PREF_TRACKINFO_SCROLL =
            "TrackInfoScrollY";
    private static final String PREF_START_PROGRESS_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String PREF_NEED_REFRESH_ACTION =
            "NeedRefreshAction";
    private static final String PREF_PLAYLIST_EXPANDABLE =
            "PlaylistIsExpandable";
    private static final String PREF_PENDING_PERMISSION_TYPE =
            "PendingPermissionType";
    private static final String PREF_PENDING_TRACK_INDEX =
            "PendingTrackIndex";

    private static final String PREF_STATUS_TEXT =
            "StatusText";

    // shared preferences for shuffle and repeat modes
    private static final String PREFERENCES_NAME = "com.melvitec.birdsong.international.AudioActivity";
    /**
     * Keys in PREFERENCES_NAME for the saved modes, stored as enum names.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * File the cache service is asked to read when the cache connection is made.
     */
    private static final String CACHE_FILE = "Audio233711_cache.dat";

    // PlaylistManager actions and extras
    private static final String ACTION_LOAD =
            "com.melvitec.birdsong.international.Audio233711.PlaylistManager.action.LOAD";
    /**
     * Actions, extras and broadcasts exchanged with the playlist manager service; they must match
     * the strings that service uses.
     */
    private static final String ACTION_EXPAND =
            "com.melvitec.birdsong.international.Audio233711.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.melvitec.birdsong.international.Audio233711.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME =
            "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.melvitec.birdsong.international.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_LOADED_ACTION =
            "com.melvitec.birdsong.international.Audio233711.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.melvitec.birdsong.international.Audio233711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION =
            "com.melvitec.birdsong.international.Audio233711.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION =
            "com.melvitec.birdsong.international.Audio233711.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION =
            "com.melvitec.birdsong.international.Audio233711.PlaylistManager.broadcast.ERROR";

    // AudioService actions and extras
    private static final String START_ACTION =
            "com.melvitec.birdsong.international.audio.action.START";
    /**
     * AudioService broadcasts, which onStart subscribes to for AudioServiceReceiver.
     */
    private static final String STATE_CHANGED_ACTION =
            "com.melvitec.birdsong.international.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION =
            "com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED =
            "com.melvitec.birdsong.international.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION =
            "com.melvitec.birdsong.international.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION =
            "com.melvitec.birdsong.international.broadcast.ERROR";
    private static final String EXTRA_STATE =
            "com.melvitec.birdsong.international.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE =
            "com.melvitec.birdsong.international.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION =
            "com.melvitec.birdsong.international.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.melvitec.birdsong.international.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX =
            "com.melvitec.birdsong.international.extra.TRACK_INDEX";

    // AudioCacheService actions and extras
    private static final String DOWNLOAD_ACTION =
            "com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD";
    /**
     * Cache service actions, sent as intents when no cache service is bound.
     */
    private static final String DELETE_ACTION =
            "com.melvitec.birdsong.international.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI =
            "com.melvitec.birdsong.international.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY =
            "com.melvitec.birdsong.international.extra.AUTOPLAY";

    // SetRingtoneService actions and extras
    private static final String RINGTONE_SET_ACTION =
            "com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET";
    /**
     * SetRingtoneService result broadcasts and the extras setRingtoneForItem sends.
     */
    private static final String RINGTONE_ERROR_ACTION =
            "com.melvitec.birdsong.international.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM =
            "com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER =
            "com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE";

    // colors for selected and unselected indicators
    private int activeColor = 0xE0FFFFFF;
    /**
     * Both colors start equal until applyToolbarColors derives them from the theme or swatch.
     */
    private int inactiveColor = 0xE0FFFFFF;

    /**
     * Stays -1 until onCreate resolves it.
     */
    int accentColor = -1;
    /**
     * pendingRingtoneType and pendingItemIndex hold a sound request across the permission dialogs
     * and recreation; -1 means no request.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    // Fields
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The single Toast reused by showToast.
     */
    private Toast toast = null;

    // context menu and options menu switches
    private boolean ringtoneEnabled = true;
    /**
     * Flags that control the context menu entries, their actions and the share options item.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    // music controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * playTrackAt and onStop null this field, and updateSeekBarState reads null as a signal to
     * refresh the title.
     */
    private TextView trackTitleView; // may be null

    // track info dialog
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, written by showTrackInfoDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // pending request handlers
    AudioItem pendingTrackItem;
    /**
     * pendingTask is the running fetch, kept so the progress dialog and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * volatile makes a write from one thread visible to reads on another thread.
     */
    volatile String lastBadHtml;

    /**
     * Set by onServiceConnected and cleared only in onDestroy, so it outlives the binding between
     * onStop and the next connection.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested is true from bindService until onStop, while serviceBound is true only
     * once the connection is made.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run there and can
     * update views.
     */
    private final Handler handler = new Handler();

    // timed task to reveal or hide the currentTimeView (blink)
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // blinkVisible starts false, so the first tick hides the time view and the second tick
        // shows it again.
        @Override
        public void run() {
            if (currentTimeView != null) {

                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE); // leave space at right
                }

                // toggle visibility bit
                blinkVisible = !blinkVisible;

            }

        }
    });
    private boolean blinkVisible = false;

    private boolean configRetained;

    /**
     * Each receiver field is non-null exactly while that receiver is registered, between onStart
     * and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private String statusText; // saved state

    /**
     * Rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private MenuItem refreshMenuItem;
    private boolean progressStartPending; // for deferred onCreateOptionsMenu
    /**
     * Decides whether the refresh options item is kept; it is true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open; saved and restored so it reopens after recreation.
     */
    boolean showingTrackInfo; // save / restore

    /**
     * On connect, takes the service from the binder's serviceReference, refreshes the seek bar and
     * starts blinking when paused. It then reconciles the two playlists and applies a pending
     * refresh and the saved mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Get initial state
            updateSeekBarState();

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Paused) {
                // start blinking
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                // use service's playlist if it is the same, else give it the app playlist
                Playlist sPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this playlist. A service
                // on the same playlist lends its instance to the activity and the adapter, so both
                // share the service's index and state. A service on another playlist is left
                // alone.
                if (sPlaylist == null || sPlaylist.size() == 0) {
                    // no service playlist, set to app playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(sPlaylist)) {
                    // use service playlist
                    playlist = sPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sPlaylist);
                    }
                }
                if (playlistRefreshPending) {
                    // start playing index 0
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, asks the cache service to read CACHE_FILE; on disconnect, clears the bound flag
     * and cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            cacheService.requestFile(CACHE_FILE);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };


    private CacheLoadTask cacheLoader;
    /**
     * The running cache reconciliation, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // update the seekbar every second while playing
    private Runnable seekRunnable = new Runnable() {
        // Copies the service position into the seek bar and time text once per second, reposting
        // itself only while playing; a position of -1 shows 0:00 in the text.
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // update current time text
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // repeat while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }

                }
            }
        }
    };

    private boolean cacheServiceBound = false;
    private AudioCacheService cacheService;

}
