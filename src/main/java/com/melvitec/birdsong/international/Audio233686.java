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
import android.content.res.AssetManager;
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

public class Audio233686 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoadTask cacheListState;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through ColorResolver.
     */
    int themeIndex = -1;
    /**
     * -1 in both fields means no set-as-sound request is pending. Otherwise they hold the sound
     * type code (1 ringtone, 2 notification, 3 alarm) and the playlist index. They persist across
     * the permission dialogs and the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors keep this initial value until applyThemeColors runs at the end of onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart does not bind twice while a connection is still
     * pending.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Reconciles the activity's playlist with the service's on every bind. If the service already
     * holds a non-empty list with the same tracks, the activity adopts the service's instance, so
     * both share one current index and player state. If the service holds nothing, it receives the
     * activity's list. If the service holds a different non-empty list, neither side is replaced.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // After a rebind to a paused service the blinking current time resumes, matching the
            // Paused broadcast handling.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on `playlist` and the service's list are the same object, so
                        // index and shuffle changes made here reach the service.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service connected is carried out now by starting
                // the first track, then consumed so it runs once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache index file is loaded each time the cache service connects. Losing the connection
     * drops cacheListState along with the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache("Audio233686_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListState = null;
        }
    };

    /* Toggles the current time text on and off while playback is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the text alternates between
            // shown and hidden. stopBlinking forces it visible.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* Updates the seek bar and current time once a second while playing. */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position, and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The updater reschedules itself only while playing, so the loop ends on its
                    // own after pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: title, then the non-empty parts of artist, album and year in
     * parentheses, then the URI if shareable. E.g. title "Dawn", album "B" and no artist or year
     * give "Dawn (B)". Without a title the URI alone is used. Whatever the input, the result is
     * wrapped in R.string.listening_to.
     */
    private String describeItem(AudioItem aItem) {
        String description = "";
        if (aItem != null) {
            String title = aItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = aItem.artist;
                String album = aItem.album;
                String year = aItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder s = new StringBuilder(title + " (");
                    if (hasArtist) {
                        s.append(artist);
                        if (hasAlbum) {
                            s.append(", ").append(album);
                        }
                        if (hasYear) {
                            s.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        s.append(album);
                        if (hasYear) {
                            s.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        s.append(year);
                    }
                    s.append(")");
                    title = s.toString();
                }
                if (aItem.hasShareableUrl()) {
                    StringBuilder s = new StringBuilder(title);
                    if (title.length() > 0) {
                        s.append(" ");
                    }
                    s.append(aItem.url);
                    title = s.toString();
                }
                description = title;
            } else {
                String uri = aItem.url;
                if ((uri != null) && (uri.length() > 0)) {
                    description = aItem.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Step two of setting a sound: write access to external storage. The request code doubles as
     * the sound type: 1 ringtone, 2 notification, 3 alarm, the same codes
     * onRequestPermissionsResult switches on. The pending code and index are stored first, because
     * the permission result and the dialog callbacks only get the code back.
     */
    private void requestWriteAndSet(final int aRequestCode, final int aItemIndex) {
        pendingRequestCode = aRequestCode;
        pendingItemIndex = aItemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio233686.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later
                                        // permission result cannot act on a stale item.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        aRequestCode);
            }
        } else {
            switch (aRequestCode) {
                case 1:
                    setAsSound(aItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(aItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(aItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct grant as well. -1 in both fields means no set-as-sound
            // request is outstanding.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file. The answer arrives through
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long aMaxAgeMs) {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233686.PlaylistManager.action.LOAD",
                null, this, Audio233686_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233686_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAgeMs);
        startService(intent);
    }

    /**
     * Stream metadata goes to the title and the server section. A non-empty song title is added
     * two lines below the item title, e.g. "Radio" and "Song" give "Radio", a blank line, then
     * "Song". The comparison with TrackMetadata.empty() is by reference. Artist, album and year
     * are cleared because this path has no tags to fill them.
     */
    private void setTrackInfo(AudioItem aItem, TrackMetadata aMetadata) {
        if ((aMetadata != null) && (aMetadata != TrackMetadata.empty())) {
            String lineSep = System.getProperty("line.separator");
            if (aMetadata.getStreamTitle().length() > 0) {
                trackInfoTitle = aItem.title + lineSep + lineSep + aMetadata.getStreamTitle();
            } else {
                trackInfoTitle = aItem.title;
            }
            StringBuilder sb = new StringBuilder();
            sb.append((aMetadata.online != 0) ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_current_listeners, aMetadata.currentListeners, aMetadata.uniqueListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_peak_listeners, aMetadata.peakListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_max_listeners, aMetadata.maxListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_bitrate, aMetadata.bitrate));
            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = aItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = aItem.description;
    }

    /**
     * Clears the pending fetch, then posts to the handler. The handler is created when the
     * activity is constructed, so the dialog swap runs on the main thread whatever thread the
     * callback came from.
     */
    void showTrackInfo(final AudioItem aItem, final TrackMetadata aMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(aItem, aMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(aItem.url);
                }
            });
        }
    }

    /**
     * The mode is applied to the activity's list and to the service's list, then persisted. The
     * service's list is reshuffled only when its order differs from the local one. When both are
     * the same object, as after a bind, it is therefore shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode aShuffle, String aToast) {
        if (playlist != null) {
            playlist.shuffleMode = aShuffle;
            if (aShuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = aShuffle;
            if (aShuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean isNewList = (playlist != null) ? !currentPlaylist.isSameInstance(playlist) : true;
                if (isNewList) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(aShuffle);
        SharedPreferences settings = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", aShuffle.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button shows a toast.
        if ((aToast != null) && (aToast.length() > 0)) {
            showToast(aToast);
        }
    }

    /**
     * In SHUFFLE only the tint changes. The other modes also reset the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode aShuffle) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (aShuffle) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode aRepeat) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (aRepeat) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service and the local list get the mode, and it is persisted under "REPEAT_MODE" for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode aRepeat, String aToast) {
        if (audioService != null) {
            audioService.setRepeatMode(aRepeat);
        }

        if (playlist != null) {
            playlist.repeatMode = aRepeat;
        }

        updateRepeatIndicator(aRepeat);
        SharedPreferences settings = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", aRepeat.name());
                editor.commit();
            }
        }
        if ((aToast != null) && (aToast.length() > 0)) {
            showToast(aToast);
        }
    }

    private void showPermissionDialog(String aMessage, DialogInterface.OnClickListener aClickListener,
                                      DialogInterface.OnCancelListener aCancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(aMessage)
                .setPositiveButton(android.R.string.ok, aClickListener)
                .setNegativeButton(android.R.string.cancel, aClickListener)
                .setOnCancelListener(aCancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isActive and the service
     * holds this activity's list.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean isPlaying = isActive && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL, so no stream metadata fetch is started for it. True for any other URL
     * except the one stored in lastBadHtml.
     */
    private boolean isNewBadHtml(String aUrl) {
        return (aUrl != null) && !aUrl.equals(lastBadHtml);
    }

    /**
     * Moves the service onto aPlaylist without losing its place. If the service already holds this
     * exact object, only the player state is copied. If it holds a different object with the same
     * tracks, the track the service is actually playing is found in aPlaylist, first by item and
     * then by URI, and that index becomes current. If it holds a different list altogether, the
     * method returns without handing anything over. If the service has no playlist, aPlaylist is
     * handed over directly.
     */
    private void syncServicePlaylist(Playlist aPlaylist) {
        if ((audioService != null) && (aPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSeed();
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(aPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // A current index of -1, or one that points at a different track than the
                    // service reports, is not trusted. The current item is looked up in the new
                    // list instead.
                    if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = aPlaylist.indexOf(current);
                            if (index == -1) {
                                index = aPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track that was not found leaves index at -1, so the new list keeps its own
                    // current index.
                    if (aPlaylist.isValidIndex(index)) {
                        aPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied before the hand-off so the adopted list reports the same state the
                // service is in.
                aPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(aPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String aText) {
        if ((aText != null) && (aText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(aText);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the active color is taken from the toolbar theme's text color. The
     * inactive color is the theme's secondary text color derived from the active one. When the
     * theme attribute is absent (0), inactive equals active.
     */
    private void applyThemeColors(int aColor) {
        if (aColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = aColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio if setting a ringtone. Each failure shows its own toast. Otherwise
     * SetRingtoneService does the work and reports back by broadcast.
     */
    private void setAsSound(int aItemIndex, int aType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem itemInfo;
                if (playlist.isValidIndex(aItemIndex)) {
                    itemInfo = playlist.getItem(aItemIndex);
                } else {
                    itemInfo = null;
                }
                if (itemInfo != null) {
                    if (itemInfo.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(aType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (aType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", itemInfo);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", aType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(aType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String aText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(aText);
        }
    }

    /**
     * Sets the list's current index first, so the service receives the list already pointing at
     * aIndex. Nothing is sent when the adapter has no item at aIndex or the service is not
     * connected.
     */
    private void playTrackAt(int aIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(aIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (((adapter != null) ? (AudioItem) adapter.getItem(aIndex) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The same intent both starts the service and, when not yet bound, binds it. Playback
            // therefore continues on its own after the activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", aIndex);
            startService(intent);
            // updateSeekBar only fetches the now-playing text when trackTitleView is null.
            // Clearing it here makes the title refresh for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String aText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(aText);
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int aType) {
        String name;
        switch (aType) {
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
                throw new IllegalArgumentException("Invalid type: " + aType);
        }
        return name;
    }

    /**
     * statusText keeps the title so onSaveInstanceState can restore it after recreation.
     */
    private void setTrackTitle(String aText) {
        statusText = aText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(aText);
        }
    }

    /**
     * The manager receives the base playlist through a static setter before the service is
     * started, so it must be set first. The resource arrays supply the tracks to expand. The
     * result arrives as PLAYLIST_EXPANDED, which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233686.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio233686_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio233686/playlist_716162_245788_233686";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio233686_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233686_track_files);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233686_track_titles);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233686_track_descriptions);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233686_track_types);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
                "Audio233686_playlist.json");
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The scroll position
     * saved by saveListState under "listIndex" is restored.
     */
    void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio233686));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending refresh starts track 0 only when the service is idle, or paused on a
                // different list. Playback of this list, or a pause on it, is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Stored as the enum constant name by setRepeatMode. valueOf throws IllegalArgumentException
     * for any other stored string. Because the default is OFF, the fallbacks below only apply when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default and the name written by
     * setShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saved on every pause. -1, meaning no row is fully visible, is stored as 0. The player state
     * and current track are stored only when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service holds a list with the same tracks as this activity's, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlinking() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the refresh menu item does not exist yet, the start is remembered and carried out by
     * onCreateOptionsMenu once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the bar and the current time back to zero, e.g. after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The bar is looked up again on every call, because onStop clears the field. It is enabled
     * only while the service holds this list. Max and progress both come from the service, and -1
     * for either position or duration shows 0:00.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The once-a-second updater is started only while playing and stops
                    // rescheduling itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. fromUser keeps the bar's
                // own programmatic updates from being sent back to the service as seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Play and pause buttons follow the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Same static hand-off as expandPlaylist: the list is set on the manager before the SAVE
     * request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melvitec.birdsong.international.Audio233686.PlaylistManager.action.SAVE", null,
                this, Audio233686_PlaylistManager.class);
        intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
                "Audio233686_playlist.json");
        Audio233686_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Reconciles cache flags and per-row play states with the playlist, off the main thread. owner
     * must be assigned before execute, since there is no constructor. The result says whether any
     * item changed, and the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio233686 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isListChanged = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean clearCache = CachePreferences.isCacheEnabled();
                boolean isCacheEnabled = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentListActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrackInfo = (isCurrentListActive) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackItemsCount = owner.playlist.size();

                    // isCancelled is checked on every pass, so cancelling from onStop stops the
                    // loop at the next item.
                    for (int i = 0; (i < trackItemsCount) && !isCancelled(); ++i) {
                        AudioItem trackInfo = owner.playlist.getItem(i);
                        if (trackInfo != null) {
                            final String uri = trackInfo.url;
                            boolean isCurrentTrack = trackInfo.isSameTrack(currentTrackInfo);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean isItemCached = false;
                                    if (clearCache && (owner.cacheService != null) && (uri != null) && (uri.length() > 0)) {
                                        File cacheFile = new File(owner.cacheService.getFilePath(uri));
                                        isItemCached = cacheFile.exists();
                                    }
                                    if (!isItemCached) {
                                        owner.cacheService.setComplete(uri, false);
                                        isListChanged = true;
                                    }
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Items queued for caching are downloaded only when caching is
                                // enabled and the item is downloadable and not a live stream.
                                if (isCacheEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                                        owner.cacheService.download(trackInfo.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is set back to STOPPED.
                                    if (!isCurrentListActive || !isCurrentTrack) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        isListChanged = true;
                                    }
                                }
                            }
                            // The current track's row mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the row is
                            // left unchanged.
                            if (isCurrentListActive && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        isListChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        isListChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isListChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a connected audio service, only the cached flags are reconciled.
                    // Play states are left unchanged.
                    final int trackItemsCount = owner.playlist.size();

                    for (int i = 0; (i < trackItemsCount) && !isCancelled(); ++i) {
                        AudioItem trackInfo = owner.playlist.getItem(i);
                        if (trackInfo != null) {
                            final String uri = trackInfo.url;
                            if (!owner.cacheService.hasItem(uri)) {
                                continue;
                            }
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.complete) {
                                boolean isItemCached = false;
                                if (clearCache && (owner.cacheService != null) && (uri != null) && (uri.length() > 0)) {
                                    File cacheFile = new File(owner.cacheService.getFilePath(uri));
                                    isItemCached = cacheFile.exists();
                                }
                                if (!isItemCached) {
                                    owner.cacheService.setComplete(uri, false);
                                    isListChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }
            return new Boolean(isListChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object aResponse) {
            Boolean response = (Boolean) aResponse;
            if (!isCancelled() && response && (owner.playlistView != null)) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the player controls. Play hands the activity's playlist to the service at its
     * current index, or 0 when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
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
                // When the service holds this list, prev and next go to the service. Otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
                // then back to OFF.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
     * The menu item id carries the playlist index and the group id carries the action.
     * onCreateTrackContextMenu adds groups 1 ringtone, 2 notification, 3 alarm, 4 share and 6
     * track info. An id of -1 is not a track entry and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        boolean handled = false;
        final int itemIndex = aItem.getItemId();
        if (itemIndex != -1) {
            handled = true;
            switch (aItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound needs both checks in order: write-settings access here,
                        // then the storage permission inside requestWriteAndSet.
                        if (canWriteSettings()) {
                            requestWriteAndSet(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }

                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem itemInfo = playlist.getItem(itemIndex);
                            if (itemInfo != null) {
                                String msg = describeItem(itemInfo);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ColorResolver.resolve(this, themeIndex));
                                }

                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, msg);

                                shareIntent = share;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(itemIndex);
                        if (trackInfo != null) {
                            trackInfo.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog(3), which reads
                            // pendingTrackItem.
                            pendingTrackItem = trackInfo;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(itemIndex);
                        if ((itemInfo != null) && itemInfo.isDownloadable() && !itemInfo.type.isLiveStream()) {
                            // Without a bound cache service the request goes to AudioCacheService
                            // as an intent instead. For this entry AUTOPLAY is true, while the
                            // next entry downloads with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.download(itemInfo.url, false, true);
                            } else {
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", itemInfo.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(itemIndex);
                        if ((itemInfo != null) && itemInfo.isDownloadable() && !itemInfo.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(itemInfo.url, false, false);
                            } else {
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", itemInfo.url);
                                intent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem itemInfo = playlist.getItem(itemIndex);
                        if (itemInfo != null) {
                            cacheService.cancelDownload(itemInfo.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop only act when the chosen row is the current track of the list
                    // the service holds.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinds a track. If it is the one currently playing, the service seeks to 0.
                    // In either case a bound cache service has the stored position for that URI
                    // reset to 0, and the list is redrawn only if something was sent.
                    if ((audioService != null) && (playlist != null)) {
                        boolean requestSent = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                            }
                            requestSent = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                            requestSent = true;
                        }
                        if (requestSent) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(itemIndex);
                        if (itemInfo != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(itemInfo.url);
                            } else {
                                Intent intent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", itemInfo.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(aItem);
            }
        } else {
            handled = super.onContextItemSelected(aItem);
        }

        return handled;
    }

    @Override
    public final void onTrackClick(int aListIndex) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (aListIndex >= 0) {
            playTrackAt(aListIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem itemInfo = playlist.getItem(itemIndex);
            if (itemInfo != null) {
                menu.setHeaderTitle(itemInfo.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio. setAsSound repeats
            // the same check.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and
     * saved state is restored before deciding how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233686_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id set in its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        boolean ignoreExpiration = false;
        if (themeIndex == -1) {
            themeIndex = ColorResolver.resolve(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info dialog that was showing, or being fetched, should come back with the
            // list it was opened from. This flag makes the playlist load request pass a max age of
            // 0 instead of 24 hours.
            ignoreExpiration = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        refreshPending = false;
        // If the manager is still loading or expanding, for example across a rotation, no second
        // request is sent. The activity waits for its broadcast and only resumes the refresh
        // animation.
        if (!Audio233686_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233686_track_types, R.array.Audio233686_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the max age passed to the playlist manager.
                final long maxAge = ((!showingTrackInfo) && (!ignoreExpiration)) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio233686/playlist_716162_245788_233686";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio233686_track_files,
                        R.array.Audio233686_track_titles, R.array.Audio233686_track_descriptions,
                        R.array.Audio233686_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233686_track_types, R.array.Audio233686_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio233686_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        /* Set the hardware buttons to control the music */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);

    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while it is
     * fetched. trackInfoView is kept for onPrepareDialog and for saving the scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = null;
        View layout = null;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                layout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = layout;
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing the info dialog clears the flag so it is not reopened
                                // after recreation.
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
            case 3:
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item, so a later prepare does not restart it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * The refresh item exists only when the playlist is expandable. A refresh animation requested
     * before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any pending metadata fetch and drops the item and service references with the
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Prefers the service's now-playing text, unless it is the no-track placeholder, followed by
     * the current track's shareable URI. Without a current service track, the local current item
     * is described instead. An empty result falls back to a listening_to message built from
     * ColorResolver.resolveName.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String msg = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getCurrentTitle();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem trackInfo = audioService.getCurrentItem();
                    if ((trackInfo != null) && trackInfo.hasShareableUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += trackInfo.url;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem trackInfo = playlist.getCurrentItem();
                        msg = describeItem(trackInfo);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ColorResolver.resolve(this, themeIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopPlayerIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopPlayerIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The list position is saved on every pause, so it is also saved before a stop or a rotation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is about to show, including when the system re-creates it
     * after a configuration change. For id 3 this is what starts the metadata fetch, so a progress
     * dialog restored from saved state restarts the fetch from the saved pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section hides its heading, divider and text together when its value is null or
            // empty. A track with only a title therefore shows a single section.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the saved scroll offset is applied after the new text has
                            // been laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem aItem = pendingTrackItem;
            if (aItem != null) {
                // Live streams get stream metadata unless the URL equals lastBadHtml. In that case
                // the dialog opens at once with empty metadata and no fetch is started.
                if (aItem.type.isLiveStream()) {
                    final String url = aItem.url;
                    if (isNewBadHtml(url)) {
                        pendingTrackItem = aItem;
                        // Shows the info, and keeps a failed page's address in lastBadHtml.
                        MetadataFetchTask.FetchListener callback = new Audio233686FetchListener(this, aItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{url});
                    } else {
                        showTrackInfo(aItem, TrackMetadata.empty());
                    }
                } else {
                    // Files are read for tags in the background. The callback posts back to the
                    // handler, replaces the progress dialog with the track info dialog and resets
                    // the scroll to the top.
                    pendingTrackItem = aItem;
                    TrackInfoTask.FetchListener callback = new TrackInfoTask.FetchListener() {
                        @Override
                        public void onMetadataFetched(TrackMetadata tags) {
                            onTrackInfoRead(tags.title, tags.album, tags.artist, tags.year);
                        }

                        public void onTrackInfoRead(final String title, final String album, final String artist,
                                                    final String year) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty or missing tag title falls back to the playlist
                                        // title.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : aItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = aItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    final boolean isAsset = aItem.isAsset();
                    if (isAsset) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            AssetManager assetMgr = getAssets();
                            String fullName = aItem.url;
                            // Asset paths are relative to the playlist folder. A null or empty
                            // folder means the URI is used as the asset name itself.
                            String subDir = (playlist != null) ? playlist.folder
                                    : "Audio233686/playlist_716162_245788_233686";
                            if ((subDir != null) && !"".equals(subDir)) {
                                fullName = subDir + "/" + fullName;
                            }
                            AssetFileDescriptor assetFd = assetMgr.openFd(fullName);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(aItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{aItem.url});
                    }
                }
            } else {
                // With nothing pending, for example after a restore without a saved item, the
                // progress dialog is removed instead of waiting forever, and a toast tells so. It is
                // posted because removing a dialog while it is being prepared would interfere with
                // its display.
                Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new Audio233686UnableToGetInfoTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleModeId = 0;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(shuffleModeId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatModeId = 0;
                switch (repeat) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                }
                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The index of the item to set comes from pendingItemIndex, since the permission API only
     * returns the request code. Pending state is cleared afterwards whatever the outcome,
     * including for codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] permissions, int[] grantResults) {
        switch (aRequestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(aRequestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return, an expanded list that has not been saved is expanded again, and a saved one is
     * reloaded with a 24-hour max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio233686_PlaylistManager.readStatus(this);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The dialog's scroll offset is captured only while
     * the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putInt("PendingPermissionType", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingItemIndex);
        outState.putString("StatusText", statusText);
    }

    /**
     * The bind is issued only once until onStop clears both flags. Receivers are registered here
     * and removed in onStop, so the UI is updated only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.melvitec.birdsong.international.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.Audio233686.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvitec.birdsong.international.Audio233686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvitec.birdsong.international.Audio233686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvitec.birdsong.international.Audio233686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvitec.birdsong.international.Audio233686.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
            }
        }

        // Brings the bar and time up to date after returning, since broadcasts were not received
        // while stopped.
        updateSeekBar();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. The cached
     * seek bar and title views are dropped so the next start looks them up again and refreshes the
     * title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable == true) && !Audio233686_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. The text color goes to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int aToolbarColor, int aTextColor)
    {
        if (aToolbarColor != -1) {
            toolbarColor = aToolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(aTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* Returns true if the device is allowed to mess with device-wide settings, such as
     * ringtones. */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for this, so access is assumed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /* Requests permission to write device-wide settings, such as ringtones. */
    private void requestWriteSettingsPermission(final int aRequestCode, final int aItemIndex) {
        pendingRequestCode = aRequestCode;
        pendingItemIndex = aItemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Return from the system write-settings screen, started with request code 50. If the
     * permission is now held, the flow continues to the storage-permission step with the stored
     * code and index. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestWriteAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233686_activity_title);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from Audio233686_PlaylistManager. A load or expansion replaces `playlist`
     * and reapplies the stored repeat and shuffle modes. It is then synced with the service,
     * shown, and reflected in the indicators. A list that was not loaded is rebuilt by expanding
     * from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.melvitec.birdsong.international.Audio233686.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before `playlist` is replaced, so the comparison is against the old
                // list. It stays true only when the service exists and either has no list or holds
                // the same tracks, which also keeps the later audioService dereference from
                // running with a null service.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio233686_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is saved again. An expanded one is not, because the expand
                    // request already asked the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the blinking time if the newly loaded list is the one the service
                    // holds and it is paused.
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.melvitec.birdsong.international.Audio233686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.melvitec.birdsong.international.Audio233686.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Audio233686_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.melvitec.birdsong.international.Audio233686.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.melvitec.birdsong.international.Audio233686.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus constant name.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's list, so another list's
     * playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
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
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The track title is cleared on stop, except when it already shows the
                            // no-track text.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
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
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
                    if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                        // Text that arrives after playback has stopped is blanked unless the title
                        // shows the no-track text. Empty or missing text shows the no-track text.
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melvitec.birdsong.international.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

}
