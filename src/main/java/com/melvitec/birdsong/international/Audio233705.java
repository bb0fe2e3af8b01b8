/*
 * Shows one playlist of audio tracks, plays them through a bound AudioService and mirrors cache
 * state from a bound AudioCacheService. At creation the playlist is either built straight from
 * resource arrays or requested from the Audio233705_PlaylistManager service, whose LOAD, EXPAND
 * and SAVE results come back as broadcasts to PlaylistManagerReceiver. The player reports state,
 * position, title and errors by broadcast to AudioServiceReceiver, which drives the seek bar, the
 * play/pause buttons and the blinking time label. A long press on a track offers ringtone,
 * notification or alarm sounds (behind a WRITE_SETTINGS step and a storage permission step),
 * sharing, and a track info dialog filled by background metadata tasks. Shuffle and repeat modes
 * are stored in shared preferences and read back on demand; bindings and receivers are set up in
 * onStart and released in onStop.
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

public class Audio233705 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Handles player broadcasts only while the service holds the same playlist as this screen, so
	 * broadcasts about another playlist leave this screen's controls unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
					intent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
					// A missing or unknown STATE name is ignored.
					if (stateName == null) {
						return;
					}
					AudioService.PlaybackState state;
					try {
						// valueOf throws IllegalArgumentException for any name that is not a
						// PlaybackState constant; the catch returns, so such a broadcast changes
						// nothing.
						state = AudioService.PlaybackState.valueOf(stateName);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (state) {
					// Preparing shows the new track's title, switches to the pause button, stops
					// blinking so the time label stays visible and resets the position to 0:00.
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
						// The title is blanked only when it is not already the no_track text, so a
						// "no track" message stays on screen after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
						// While paused the current time label blinks; every other state calls
						// stopBlinking to leave it visible.
						startBlinking();
						break;
					default:
						break;
					}
					// After any state change the whole list is redrawn so each row's play state
					// follows the player.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same unit as the seek bar maximum, which
						// updateSeekBar takes from getDuration, and TimeFormatter turns it into
						// the label text.
						final int position = intent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no_track string. A non-empty text is
					// dropped when the player is stopped and the title is not already no_track, so
					// a stopped player shows a blank title instead of a stale track name.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.melvitec.birdsong.international.broadcast.ERROR".equals(action)) {
					// An error message takes the place of the track title; a broadcast without a
					// message changes nothing.
					final String s = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
					if (s != null) {
						setTrackTitle(s);
					}
				}
			}
		}
	}

	/**
	 * Runs off the UI thread and walks the playlist to bring each cache entry in line with
	 * settings and with what the player is doing. It returns a Boolean that is true when any entry
	 * changed, and onPostExecute then redraws the list; onStop cancels it.
	 */
	final class CacheCleanupTask extends AsyncTask {
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			boolean playingPlaylist = false;
			AudioItem currentTrack = null;
			// Without both a playlist and a bound cache service nothing is checked and the result
			// is false.
			if (playlist != null && cacheService != null) {
				final boolean keepCachedFiles = CachePreferences.isCacheEnabled();
				final boolean autoCache = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					// When the service plays another playlist, currentTrack is the empty item
					// instead of null, so the isSameTrack calls below still have an argument.
					playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingPlaylist) {
						currentTrack = audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					final int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked before each item, so a cancel from onStop ends
						// the loop early; changes already made to the cache stay.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.url;
							final boolean isCurrentTrack = item.isSameTrack(currentTrack);
							if (cacheService.hasItem(uri)) {
								final CacheItem stateItem = cacheService.getItem(uri);
								if (stateItem.complete) {
									boolean doNotRemoveFromCache = false;
									// A finished download keeps its complete flag only when
									// caching is enabled and the file exists at the cache
									// service's path. Example: with caching turned off, every
									// complete entry is reset and changed becomes true.
									if (keepCachedFiles && isCachedFile(uri)) {
										doNotRemoveFromCache = true;
									}
									if (!doNotRemoveFromCache) {
										cacheService.setComplete(uri, false);
										changed = true;
									}
								}
								final CacheItem.CacheState cacheState = stateItem.state;
								// With automatic download on, a queued entry starts downloading,
								// but only for a downloadable item that is not a live stream.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											cacheService.download(item.url, false, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming that is not the
									// service's current track of this playlist is set back to
									// STOPPED, so at most the current track shows as active.
									if (!playingPlaylist || !isCurrentTrack) {
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status is written from the player's state
							// whether or not hasItem was true above; a stopped player writes
							// nothing here.
							if (playingPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player bound only the complete flags are checked; no playback status
					// is written.
					final int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.url;
							if (cacheService.hasItem(uri)) {
								final CacheItem stateItem = cacheService.getItem(uri);
								if (stateItem.complete) {
									boolean doNotRemoveFromCache = false;
									if (keepCachedFiles && isCachedFile(uri)) {
										doNotRemoveFromCache = true;
									}
									if (!doNotRemoveFromCache) {
										cacheService.setComplete(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can unbox it from the untyped result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			if (isCancelled()) {
				return;
			}
			// The list is redrawn only when an entry changed and the RecyclerView exists.
			final Boolean changed = (Boolean)result;
			if (changed && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the results of LOAD, EXPAND and SAVE requests sent to the playlist manager service
	 * by loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.melvitec.birdsong.international.Audio233705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceHasOurList = true;
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the old list. It is false when no service is bound or the service
				// holds a different list, and true when the service holds this list or none at
				// all.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceHasOurList = false;
				}
				// The stored modes overwrite whatever modes the loaded list came with, so the
				// user's last choice stays in force.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through a static holder, not through the
				// broadcast intent.
				final Playlist newList = Audio233705_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may already give the new list to the service; the later
					// setPlaylist call repeats this only when the service held this screen's list
					// before.
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					// A loaded list is saved back through the manager; an expanded list is saved
					// by the manager itself because expandPlaylist asks for SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (serviceHasOurList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused player of this playlist keeps its time label blinking after the
					// reload.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.melvitec.birdsong.international.Audio233705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no list was loaded, the playlist is rebuilt by
				// expanding the resource arrays.
				expandPlaylist();
			} else if ("com.melvitec.birdsong.international.Audio233705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceHasOurList = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceHasOurList = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newList = Audio233705_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (serviceHasOurList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner stops whether or not a new list came back.
				stopRefreshAnimation();
			} else if ("com.melvitec.birdsong.international.Audio233705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.melvitec.birdsong.international.Audio233705.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING has an effect, stopping the spinner started by
					// expandPlaylist; other error statuses are ignored.
					final PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private static boolean forceReload = true;
	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text put in the title view; saved in instance state, restored in onCreate and compared
	 * with no_track by the receiver.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheCleanupTask cleanupTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the track info dialog shows; they are saved across
	 * configuration changes and read by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; it is parcelled into the
	 * saved state so the fetch is restarted after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata came back empty, so isNewHtml skips fetching it
	 * again; volatile gives visibility of writes across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; gates the
	 * save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears it;
	 * onCreate sets it false.
	 */
	private boolean refreshOnResume;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation and clears it.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoadTask cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 marks a colour not yet resolved; onCreate resolves it once.
	 */
	int listenColor = -1;
	/**
	 * Sound type 1, 2 or 3 (ringtone, notification, alarm) and the row it applies to, kept while a
	 * permission prompt is open; -1 means nothing is pending. Both are saved in instance state.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colours only; applyThemeColors replaces both from the theme or toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Dialog ids for showDialog; SHOW_TRACK_INFO holds the result and GET_TRACK_INFO is the
	 * progress dialog during the fetch.
	 */
	private static final int SHOW_TRACK_INFO = 2;
	private static final int GET_TRACK_INFO = 3;
	/**
	 * Takes the service from the binder's reference, refreshes the seek bar and then settles which
	 * Playlist object the screen and the service share.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				final Playlist newList = audioService.getPlaylist();
				// If the service already has a non-empty list that is the same playlist, the
				// screen adopts the service's instance so both share one object. If the service
				// has no list or an empty one, it gets this screen's list. A different non-empty
				// list is left alone.
				if (newList != null && newList.size() != 0) {
					if (playlist.isSamePlaylist(newList)) {
						playlist = newList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending start request plays the first track once the service is connected.
				if (refreshOnResume) {
					playTrackAt(0);
					refreshOnResume = false;
				}
			}
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Once bound, the cache service is asked for this screen's cache data file; on disconnect the
	 * cached session is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestFile("Audio233705_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	/**
	 * Each tick flips the current time label between visible and invisible; stopBlinking stops the
	 * timer and forces it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
	 * Copies the player position into the seek bar and label, then schedules itself again after
	 * 1000 ms while the service is playing, so updates end by themselves when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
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
	 * Builds share text for one track. With a title, any artist, album and year are added in
	 * brackets, comma separated, followed by the URL when it may be shared. Example: title "Wren",
	 * artist "A", year "1999", no album gives "Wren (A, 1999)". Without a title only the URL is
	 * used, and a null item gives an empty string; the result is always wrapped in the
	 * listening_to format.
	 */
	private String describeTrack(final AudioItem at) {
		String s = "";
		if (at != null) {
			s = at.title;
			if (s == null || s.length() <= 0) {
				s = at.url;
				if (s == null || s.length() <= 0) {
					s = "";
				} else {
					s = at.url;
				}
			} else {
				final String artist = at.artist;
				final String album = at.album;
				final String year = at.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					s = s + " (";
					if (hasArtist) {
						s = s + artist;
						if (hasAlbum) {
							s = s + ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasAlbum) {
						s = s + album;
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasYear) {
						s = s + year;
					}
					s += ")";
				}
				if (at.hasShareableUrl()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += at.url;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Records the pending sound type and row first, so the permission result can resume them.
	 * Without storage permission it shows a rationale dialog or asks at once, using the type as
	 * the request code; with permission it sets the sound now and clears the pending values.
	 */
	private void setSoundWithPermission(final int type, final int pos) {
		pendingSoundType = type;
		pendingTrackIndex = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending sound type, which
							// onRequestPermissionsResult maps back to a ringtone, notification or
							// alarm sound.
							ActivityCompat.requestPermissions(Audio233705.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type) {
			case 1:
				setSoundFromItem(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSoundFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSoundFromItem(pos, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist(final long maxAge) {
		// Asks the manager to load the saved JSON playlist if it is not older than maxAge
		// milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		final Intent intent = new Intent("com.melvitec.birdsong.international.Audio233705.PlaylistManager.action.LOAD", null, this, Audio233705_PlaylistManager.class);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233705_playlist.json");
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play gives this screen's list to the service and starts at the playlist's
					// current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, Audio233705.this, audioService.getClass());
					intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
					startService(intent);
					final String eventName = buildEventName();
					final String eventNotes = getActivityTitleForAnalytics();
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
				// When the service plays this playlist, previous and next go through the service;
				// otherwise they only move the playlist's cursor and redraw the rows, without
				// starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
				// the list's own field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each press moves one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// saving the mode and showing a toast.
				final Playlist.RepeatMode mode = getRepeatMode();
				// Toggle through modes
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
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void onTrackClick(final int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			this.playTrackAt(position);
			final String eventName = buildEventName();
			final String eventNotes = getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		// The group id of each entry names the action (6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share) and the item id carries the row, which onContextItemSelected reads back.
		// The ringtone entry needs telephony as well as its flag.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = true;
		// The item id carries the playlist position set in onCreateTrackContextMenu. An id of -1 goes to
		// the superclass.
		final int position = item.getItemId();
		if (position != -1) {
			final int groupId = item.getGroupId();
			// Groups 1 to 3 first need permission to write system settings, then storage
			// permission; groups 11 to 19 act on the cache or the player for the row.
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// Without the settings permission a confirm dialog opens the system settings
					// screen, and onActivityResult carries on to setSoundWithPermission.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsThenSet(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsThenSet(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsThenSet(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							String s = this.describeTrack(selected);
							// An empty description falls back to a listening_to text built from
							// listenColor.
							if (s.length() == 0) {
								s = getString(R.string.listening_to, ColorResolver.resolve(this, listenColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					final AudioItem selected = playlist.getItem(position);
					if (selected != null) {
						// The item is stored before showDialog so that onPrepareDialog for
						// GET_TRACK_INFO can start the fetch for it.
						selected.type.isLiveStream();
						pendingTrackInfoItem = selected;
						showDialog(GET_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					// Groups 11 and 12 differ only in autoplay. When the cache service is not
					// bound, the request goes to AudioCacheService as a DOWNLOAD intent through
					// the application context.
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item2.url, false, true);
						} else {
							final Intent intent2 = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
							intent2.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
							startService(intent2);
						}
						final String eventName = buildEventName();
						final String eventNotes = getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item2.url, false, false);
						} else {
							final Intent intent2 = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
							intent2.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
							startService(intent2);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						// Cancelling needs a bound cache service; otherwise the entry does
						// nothing.
						cacheService.cancelDownload(item2.url);
					}
				}
				break;
			case 14:
				this.playTrackAt(position);
				final String eventName = buildEventName();
				final String eventNotes = getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrackAt(position);
				final String eventName2 = buildEventName();
				final String eventNotes2 = getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing; autoplay is turned off first.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean refreshAdapter = false;
					// For the playing track, playback seeks to the start and the stored progress
					// is set to 0. For any other row only the stored progress is reset, and the
					// rows are redrawn only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position), 0);
						}
						refreshAdapter = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position), 0);
							refreshAdapter = true;
						}
					}
					if (refreshAdapter) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						// Deletes the cached file directly when bound, otherwise by sending a
						// DELETE intent to AudioCacheService.
						if (cacheService != null) {
							cacheService.deleteFile(item2.url);
						} else {
							final Intent intent2 = new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", item2.url);
							startService(intent2);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio233705_activity_title);
		final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton)this.findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		final ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (listenColor == -1) {
			listenColor = ColorResolver.resolve(this);
		}
		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track info fetch was pending or its dialog was open.
			restoredTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				this.setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingSoundType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}
		refreshOnResume = false;
		// A new request is made only when the manager is not already loading, as after recreation.
		// An expandable list is loaded with a maximum age of 86400000 ms, which is one day, or
		// with 0 when a track info dialog is being restored.
		if (!Audio233705_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233705_track_types, R.array.Audio233705_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Load a file playlist right away.
				loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);
			} else {
				// Create an Android resource playlist right away.
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The folder must match the default used in onPrepareDialog and expandPlaylist,
				// since asset paths are built from it.
				playlistBuilder.folder = "Audio233705/playlist_716162_245788_233705";
				final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio233705_track_files, R.array.Audio233705_track_titles, R.array.Audio233705_track_descriptions, R.array.Audio233705_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = Audio233705.this.getClass().getName();
				playlist = resourceBuilder.build();
				this.refreshList();
			}
		} else {
			// While the manager is busy, the flags are worked out only on a fresh start, since
			// otherwise they come from the saved state; the spinner resumes if expansion is under
			// way.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(this, R.array.Audio233705_track_types, R.array.Audio233705_track_files);
				playlistExpandable = needRefresh;
			}
			if (Audio233705_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text colour from the toolbar theme.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int type) {
		Dialog dialog = null;
		switch (type) {
		case SHOW_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int whichButton) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case GET_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GET_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(type);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();

		switch (id) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.share:
			String message = "";
			// With a track in the service, the text is its title, unless empty or no_track, plus a
			// URL that may be shared. Otherwise it comes from the playlist's current item through
			// describeTrack, and an empty result falls back to a generic listening_to text.
			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getCurrentTitle();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				final AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasShareableUrl()) {
					final boolean hasMessage = message.length() > 0;
					if (hasMessage) {
						message += " ";
					}
					message += item2.url;
				}
			} else {
				if (playlist != null && (playlist.getCurrentIndex() != -1)) {
					message = describeTrack(playlist.getCurrentItem());
				}
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, ColorResolver.resolve(this, listenColor));
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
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
		case R.id.refresh:
			// The scroll position is saved before re-expanding, so refreshList can scroll back to
			// it.
			saveListState();
			this.expandPlaylist();
			final String eventName = buildEventName();
			final String eventNotes = this.getActivityTitleForAnalytics();
			handled = true;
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

	@Override
	protected void onPause() {
		// Saves scroll position, player state and current track to the activity's preferences each
		// time the screen leaves the foreground.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = null;
				boolean visible = false;
				// dialog title
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				// artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				visible = (trackInfoArtist != null && trackInfoArtist.length() > 0);
				if (visible) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				// album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				visible = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
				if (visible) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				// year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				visible = (trackInfoYear != null && trackInfoYear.length() > 0);
				if (visible) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				// Shoutcast metadata
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				visible = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
				if (visible) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				// description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				visible = (trackInfoDescription != null && trackInfoDescription.length() > 0);
				if (visible) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after the new text has been laid out;
							// before that the view cannot scroll to trackInfoScrollY.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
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
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Three paths fill the dialog: live streams fetch stream metadata, asset files
				// read tags from an asset descriptor, and other files are read from their URL.
				if (item.type.isLiveStream()) {
					// A stream whose metadata lookup failed last time is not queried again and
					// shows empty info straight away. An empty result records the URL in
					// lastBadHtml.
					if (isNewHtml(item.url)) {
						// query the stream's Shoutcast metadata
						pendingTrackInfoItem = item;
						final MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.FetchListener() {
							@Override
							public void onMetadataFetched(final TrackMetadata metadata) {
								// Compared by identity with the shared empty instance; an empty
								// result marks the URL so later requests skip the fetch.
								if (metadata == TrackMetadata.empty()) {
									lastBadHtml = item.url;
								}
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{ item.url });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					final TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// A null info gives empty artist, album and year, so the dialog hides
							// those rows.
							final String artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// mainHandler was made on the UI thread when the activity was built,
							// so the dialog work runs there whatever thread calls the listener.
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									// removeDialog, not dismiss, so the progress dialog is rebuilt
									// with a fresh cancel listener on the next request.
									removeDialog(GET_TRACK_INFO);
									trackInfoTitle = item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(SHOW_TRACK_INFO);
								}
							});
						}
					};
					if (item.isAsset()) {
						// file from assets
						final AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							final String filename = item.url;
							final String folder = playlist != null ? playlist.folder : "Audio233705/playlist_716162_245788_233705";
							// Example: folder "F" and file "x.mp3" give "F/x.mp3"; a null or empty
							// folder leaves the file name alone.
							final String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							task.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(path) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								// The info is shown without tags.
								mainHandler.post(new Audio233705ShowTrackInfoTask(this, item));
							}
						}
					} else {
						// download a remote file
						final RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{ item.url });
					}
				}
			} else if (mainHandler != null) {
				// No item: a toast tells the info can't be had.
				mainHandler.post(new Audio233705UnableToGetInfoTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Shuffle
		final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			final SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null) {
				// Shuffle -> On/off
				final Playlist.ShuffleMode mode = getShuffleMode();
				final MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Repeat
		final MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			final SubMenu submenu = repeat.getSubMenu();
			if (submenu != null) {
				// Repeat -> Off/Once/All
				final Playlist.RepeatMode mode = getRepeatMode();
				int repeatId;
				switch (mode) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}
				final MenuItem item = submenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			final PlaylistStatus status = Audio233705_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("PendingPermissionType", pendingSoundType);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!(serviceBound || serviceBinding)) {
			serviceBinding = true;
			final Intent intent = new Intent("com.melvitec.birdsong.international.audio.action.START", null, Audio233705.this, AudioService.class);
			intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.Audio233705.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melvitec.birdsong.international.Audio233705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melvitec.birdsong.international.Audio233705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melvitec.birdsong.international.Audio233705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melvitec.birdsong.international.Audio233705.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
			}
		}
		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio233705_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		stopBlinking();
		if (blinker != null) {
			blinker.stop();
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
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarSwatchRgb, final int toolbarSwatchTextRgb) {
		if (toolbarSwatchRgb != -1) {
			toolbarColor = toolbarSwatchRgb;
			final LinearLayout sc = (LinearLayout)findViewById(R.id.music_controls);
			if (sc != null) {
				sc.setBackgroundColor(toolbarColor);
			}
		}
		this.applyThemeColors(toolbarSwatchTextRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * The active colour comes from the argument or the toolbar theme's text colour, and the
	 * inactive colour is derived from it through the theme. Shuffle and repeat start inactive
	 * until the indicator updates recolour them.
	 */
	private void applyThemeColors(final int textRGB) {
		if (textRGB == -1) {
			int theme;
			theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = textRGB;
		}
		inactiveColor = activeColor;
		int theme;
		theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}
		final ImageView play = (ImageView)this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView)this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		final ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Before Android 6.0 no runtime grant for writing settings exists, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(Audio233705.this);
		}
		return result;
	}

	/**
	 * Stores an empty playlist carrying the folder and stored modes in the manager's static
	 * holder, then asks it to fill that list from the resource arrays and save it. The spinner
	 * runs until PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.melvitec.birdsong.international.Audio233705.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233705_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Audio233705/playlist_716162_245788_233705";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = Audio233705.this.getClass().getName();
		Audio233705_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233705_track_files);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233705_track_titles);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233705_track_descriptions);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233705_track_types);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233705_playlist.json");
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		this.startRefreshAnimation();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Throws for any type other than the three RingtoneManager types; setSoundFromItem passes only
	 * those.
	 */
	private String getSoundTypeName(final int type) {
		String tn = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			tn = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			tn = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			tn = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return tn;
	}

	/**
	 * Assumes telephony when no TelephonyManager is found; returns false only when the phone type
	 * is NONE.
	 */
	private boolean hasTelephony() {
		boolean has = true;
		final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			has = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return has;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * False for a null URL and for the URL last recorded in lastBadHtml.
	 */
	private boolean isNewHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * True only when a service is bound and it holds the same playlist as this screen.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A URL counts as cached only when the cache service is bound and the file at its path exists.
	 */
	private boolean isCachedFile(final String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that row and a
	 * service is bound. titleView is cleared so updateSeekBar sets the new title; the service is
	 * bound again if the earlier binding was lost.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, Audio233705.this, audioService.getClass());
				intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", position);
				startService(intent);
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist. It scrolls to the
	 * row saved by saveListState, default 0, and handles a pending start request.
	 */
	void refreshList() {
		if (recyclerView != null) {
			PlaylistAdapter adapter = null;
			if (recyclerView.getAdapter() == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233705);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshOnResume && playlist != null && audioService != null) {
				final boolean serviceHasOurList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 starts when the player is stopped, or paused on another playlist; a
				// paused player of this playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurList)) {
					playTrackAt(0);
				}
				refreshOnResume = false;
			}
		}
	}

	/**
	 * The list goes to the manager through its static holder; the intent carries only the file
	 * name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.melvitec.birdsong.international.Audio233705.PlaylistManager.action.SAVE", null, this, Audio233705_PlaylistManager.class);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233705_playlist.json");
		Audio233705_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, and NO_POSITION becomes 0 so an empty list
			// restores to the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	 * Hands the newly loaded playlist to the audio service, keeping the service's
	 * current track selected when the service already plays the same playlist.
	 */
	private void syncServicePlaylist(final Playlist newList) {
		if (audioService != null && newList != null) {
			final Playlist old = audioService.getPlaylist();
			if (old != null) {
				Playlist.resetSeed();
				// When the service already holds this very instance, no index matching is needed
				// and only the playback state is copied.
				if (!old.isSameInstance(playlist)) {
					if (!old.isSamePlaylist(newList)) {
						return;
					}
					int pos = old.getCurrentIndex();
					// Example: if the old list's current index 3 holds a different item from the
					// service's current one, the track is looked up in the new list by item, then
					// by URL. If neither finds it, pos is -1 and the new list's index is left
					// unchanged.
					if (pos == -1 || !AudioItem.isSameTrack(old.getItem(pos), audioService.getCurrentItem())) {
						final AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							pos = newList.indexOf(track);
							if (pos == -1) {
								pos = newList.indexOfUrl(track.url);
							}
						} else {
							pos = -1;
						}
					}
					if (newList.isValidIndex(pos)) {
						newList.setCurrentIndex(pos);
					}
				}
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Shuffles this screen's list, and the service's list too unless it is the same instance, so
	 * one object is not shuffled twice. The mode is stored under PLAYLIST_MODE, which
	 * getShuffleMode reads back.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist newList = null;
		if (audioService != null) {
			newList = audioService.getPlaylist();
		}
		if (newList != null) {
			newList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !newList.isSameInstance(playlist) : true) {
					newList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			this.showToast(msg);
		}
	}

	/**
	 * Applies the mode to the service and to this screen's list and stores it under REPEAT_MODE
	 * for getRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		final SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			this.showToast(msg);
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and
	 * ringtones are refused on devices without telephony. Otherwise SetRingtoneService gets the
	 * item, folder and type, and its result comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setSoundFromItem(final int pos, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						final String soundType = getSoundTypeName(type);
						final String msg = getString(R.string.unable_to_set_live_stream, soundType);
						Toast.makeText(Audio233705.this, msg, Toast.LENGTH_LONG).show();
					} else {
						boolean ok = true;
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							ok = false;
							Toast.makeText(Audio233705.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						if (ok) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio233705.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio233705.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String soundType = getSoundTypeName(type);
			final String msg = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast.makeText(Audio233705.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers dismissal by back or outside touch.
	 */
	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Audio233705.this)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * With real metadata, the stream title is added below the track title after a blank line, and
	 * the status block lists online state, current and unique listeners, peak, maximum and bitrate
	 * on separate lines. Artist, album and year are always cleared, since streams carry none.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (metadata.online != 0)
				? getString(R.string.metadata_status_online)
				: getString(R.string.metadata_status_offline);
			trackInfoShoutcast += (lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
			trackInfoShoutcast += (lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			trackInfoShoutcast += (lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners));
			trackInfoShoutcast += (lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, then does the dialog swap on the UI thread through
	 * mainHandler.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GET_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * If the menu item is not created yet, the request is remembered in progressPending and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Acts only once the time label has been found; the label is forced visible so it is not left
	 * hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Reads the stored name, with OFF as default. The playlist, service and OFF fallbacks are used
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * The pause button shows only when playing and the service holds this playlist; in every other
	 * case the play button shows.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean hideButton = (playing && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hideButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hideButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the pending sound first, then offers the system screen for this package's write
	 * settings permission; onActivityResult picks up request code 50.
	 */
	private void requestWriteSettingsThenSet(final int type, final int pos) {
		pendingSoundType = type;
		pendingTrackIndex = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.melvitec.birdsong.international"));
					Audio233705.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingSoundType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingSoundType, pendingTrackIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shuffle uses the active colour when on and the inactive colour otherwise.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the plain repeat icon in the active colour,
	 * and OFF the plain icon in the inactive colour.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
			case OFF:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233705_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static String buildEventName() {
		// Gives "audio_event".
		final String type = "Audio".toLowerCase();
		return type + "_event";
	}

	/**
	 * The view lookup is cached after the first success; a missing view makes the call do nothing.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and checked against
	 * no_track.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Looks the seek bar up again on every call and enables it only while the service plays this
	 * playlist. The maximum is the track duration, and a position or duration of -1 shows 0:00.
	 * Polling by progressUpdater starts when playing, and the listener seeks only on user drags.
	 */
	void updateSeekBar() {
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						this.setTrackTitle(audioService.getCurrentTitle());
					}
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(final SeekBar bar) {
					}
					@Override
					public final void onStopTrackingTouch(final SeekBar bar) {
					}
				});
				final boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
}
