/*
 * Shows a fixed list of audio tracks, binds to a playback service, and mirrors its state in a seek
 * bar, play and pause buttons, a title and two time views. The list is either built directly from
 * resource arrays or, when expandable, loaded or expanded by a separate playlist manager service
 * that answers through broadcasts handled by PlaylistManagerReceiver. Shuffle and repeat choices
 * are stored in shared preferences and pushed to both the activity's playlist and the service's
 * playlist. Row context-menu actions pass through a write-settings step and then a
 * storage-permission step before a ringtone service is started. Track info is fetched by
 * background tasks behind dialog id 3 and then shown in dialog id 2.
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
import android.media.AudioManager;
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
 * Is the click listener for the player controls and the row listener for the playlist adapter, so
 * the adapter and the control buttons all report back into this one activity.
 */
public class Audio233719 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable hands it this activity
	 * and a fixed key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Filled in asynchronously when the binding completes and cleared in onDestroy, which is why
	 * nearly every use first checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection callbacks.
	 */
	private boolean cacheBound;
	/**
	 * When this is null, the download, download-and-play and delete menu actions send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * These track-info fields hold exactly what dialog 2 displays; keeping them as fields lets
	 * onSaveInstanceState store them and onPrepareDialog redraw the same text after the activity
	 * is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched behind dialog 3; onPrepareDialog reads it,
	 * showTrackInfo and a cancelled progress dialog clear it, and it is saved as a parcelable so a
	 * fetch in flight counts as track info in progress after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live-stream URL by isNewHtml to decide whether metadata has to be fetched
	 * again; marked volatile because it may be read off the main thread.
	 */
	volatile String lastHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshAdapter or service connection starts track 0 and then resets it;
	 * onCreate always starts it at false.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner must start as soon as the refresh menu item exists, because
	 * expansion can begin before the options menu is built.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
	 * for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoadTask expandTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet; onCreate resolves it once and later share fallbacks pass it to
	 * ColorResolver.
	 */
	int themeStyle = -1;
	/**
	 * Together with pendingRequestItem this carries a ringtone request across permission dialogs
	 * and the system settings screen; -1 means nothing pending, types 1, 2 and 3 mean ringtone,
	 * notification and alarm, and the item is the list position.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestItem = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default tint until applyThemeColors replaces it from the theme or the toolbar swatch;
	 * iconColor starts the same way.
	 */
	private int accent = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	/**
	 * serviceBinding is raised before bindService returns so onStart and playTrack do not bind
	 * twice while the callback is pending, and onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from showTrackInfo and onPrepareDialog run on
	 * the thread that created it.
	 */
	private final Handler handler = new Handler();
	private int lastRotationValue = -1;
	/**
	 * Receives the playback service once the bind completes and reconciles it with the activity's
	 * playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs after every successful bind, including the one started in onStart, so it refreshes
		// the seek bar and indicators before anything else reads the service.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder wraps a reference to the service; get() pulls the service object out of
			// it.
			Audio233719.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused when the activity binds gets the blinking time
			// display restarted, matching what the Paused broadcast would do.
			if (Audio233719.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// An empty or missing service playlist is replaced by this one without autoplay; a
			// matching one replaces the activity's copy; a different list is left alone so another
			// screen's playback continues.
			if ((playlist != null) && (Audio233719.this.audioService != null)) {
				Playlist playlistItem = Audio233719.this.audioService.getPlaylist();
				if ((playlistItem == null) || (playlistItem.size() == 0)) {
					Audio233719.this.audioService.setPlaylist(playlist);
					Audio233719.this.audioService.startIndex = 0;
					Audio233719.this.audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(playlistItem)) {
					// Adopting the service's own instance keeps current index and playback state
					// shared, so later isSamePlaylist and isSameInstance checks see one object.
					playlist = playlistItem;
					Audio233719.this.audioService.startIndex = 0;
					Audio233719.this.audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(playlistItem);
					}
				}
				// A refresh requested before the service existed is completed here by starting the
				// first track.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Stores the cache service and flags it bound; on disconnect both the flag and the expand task
	 * reference are dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestFile("Audio233719_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			expandTask = null;
		}
	};
	/**
	 * Each tick flips currentTimeView between visible (0) and invisible (4), making the elapsed
	 * time blink while paused; callers stop it on Playing, Preparing and Stopped and force the
	 * view visible so it is not left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(0);
				} else {
					currentTimeView.setVisibility(4);
				}
				// Flipping after each tick makes the next tick do the opposite, giving an on, off,
				// on cycle.
				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});
	/**
	 * Re-posts itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself after a pause or stop; updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio233719.this.audioService != null) {
				if (seekBar != null) {
					int seekValue = Audio233719.this.audioService.getCurrentPosition();
					// A position of -1 means the service has none; the text then falls back to
					// 0:00 instead of formatting -1.
					if (seekValue != -1) {
						seekBar.setProgress(seekValue);
						setCurrentTimeText(TimeFormatter.format(seekValue));
					} else {
						seekBar.setProgress(seekValue);
						setCurrentTimeText("0:00");
					}
					// Checked after updating, so the final position is still drawn on the tick
					// where playback has just stopped.
					if (Audio233719.this.audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item and always wraps it in the listening_to string, so the
	 * result is that string even for a null item. With title Robin, artist A, no album and year
	 * 2001 the inner text is Robin (A, 2001), followed by a space and the URL when the item has a
	 * shareable URL.
	 */
	private String describeItem(AudioItem audioItem) {
		String itemTitle = "";
		if (audioItem != null) {
			itemTitle = audioItem.title;
			// An item without a title falls back to its URL alone, or to an empty string, and
			// skips the artist, album and year part.
			if ((itemTitle == null) || (itemTitle.length() <= 0)) {
				itemTitle = audioItem.url;
				if ((itemTitle != null) && (itemTitle.length() > 0)) {
					itemTitle = audioItem.url;
				} else {
					itemTitle = "";
				}
			} else {
				String itemArtist = audioItem.artist;
				String itemAlbum = audioItem.album;
				String itemYear = audioItem.year;
				boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
				boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
				// The parenthesised part appears only if at least one of artist, album or year is
				// non-empty, and ", " goes only between parts that are present.
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					itemTitle = itemTitle + " (";
					if (hasArtist) {
						itemTitle = itemTitle + itemArtist;
						if (hasAlbum) {
							itemTitle = itemTitle + ", " + itemAlbum;
						}
						if (hasYear) {
							itemTitle = itemTitle + ", " + itemYear;
						}
					} else if (hasAlbum) {
						itemTitle = itemTitle + itemAlbum;
						if (hasYear) {
							itemTitle = itemTitle + ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle = itemTitle + itemYear;
					}
					itemTitle = itemTitle + ")";
				}
				// The space is added only when text already precedes the URL, so a lone URL has no
				// leading space.
				if (audioItem.hasShareableUrl()) {
					if (itemTitle.length() > 0) {
						itemTitle = itemTitle + " ";
					}
					itemTitle = itemTitle + audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, itemTitle);
	}

	/**
	 * Records the request first so the permission result and the rationale dialog can find it
	 * later. If the storage permission is already granted (0), the action runs at once; otherwise
	 * the request code is the request type, which onRequestPermissionsResult switches on.
	 */
	private void requestStoragePermission(int requestType, int listPosition) {
		pendingRequestType = requestType;
		pendingRequestItem = listPosition;
		// When a rationale should be shown, the system prompt is raised only after the user
		// presses OK in the explanation dialog.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int selectedOption) {
						// -1 is the positive button and -2 the negative one; anything other than
						// OK drops the pending request.
						switch (selectedOption) {
							case -1: {
								ActivityCompat.requestPermissions(Audio233719.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
								break;
							}
							case -2: {
								pendingRequestType = -1;
								pendingRequestItem = -1;
								break;
							}
							default: {
								pendingRequestType = -1;
								pendingRequestItem = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingRequestItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			}
		} else {
			// Request type 3 maps to ringtone type 4, the alarm code that getTypeName accepts;
			// setAsRingtone reads pendingRequestItem, which was just set to listPosition.
			switch (requestType) {
				case 1:
					setAsRingtone(pendingRequestItem, 1);
					break;
				case 2:
					setAsRingtone(pendingRequestItem, 2);
					break;
				case 3:
					setAsRingtone(pendingRequestItem, 4);
					break;
			}
			// Cleared after a direct run so a later permission result cannot repeat the same
			// request.
			pendingRequestType = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds; the outcome comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent localIntent = new Intent("com.melvitec.birdsong.international.Audio233719.PlaylistManager.action.LOAD", null, this, Audio233719_PlaylistManager.class);
		localIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233719_playlist.json");
		localIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(localIntent);
	}

	/**
	 * False for a null URL or one equal to lastHtml, so only a URL differing from the last one
	 * triggers a new metadata fetch.
	 */
	private boolean isNewHtml(String itemUrl) {
		return (itemUrl != null) && (!itemUrl.equals(lastHtml));
	}

	/**
	 * Clears the task and pending item at once so a new request can start, then does all dialog
	 * work in a runnable posted to the handler, which swaps progress dialog 3 for info dialog 2
	 * filled from the fields set here.
	 */
	void showTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// Without the handler nothing is shown, though the task and pending item have already been
		// cleared.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String newLine = System.getProperty("line.separator");
					// TrackMetadata.empty() is compared by identity, so the shared empty instance
					// yields only the item title and blank status text.
					if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
						if (trackMetadata.getStreamTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + trackMetadata.getStreamTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// The status block is five lines joined by the platform line separator:
						// online or offline, current and unique listeners, peak, maximum and
						// bitrate.
						trackInfoShoutcast = (trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Artist, album and year are reset first, so onPrepareDialog hides those
					// sections for this dialog.
					showDialog(2);
					isNewHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and the service's playlist, refreshes
	 * the indicator, stores the mode name under PLAYLIST_MODE for getShuffleMode, and toasts only
	 * a non-empty message, which the options-menu callers leave null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		Playlist serviceList;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			// When the service holds the very same instance, it was already shuffled a few lines
			// up, so it is not shuffled a second time.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !serviceList.isSameInstance(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Mode 0 is private mode; commit writes synchronously so an immediate getShuffleMode reads
		// the new value.
		SharedPreferences shufflePrefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
		if (shufflePrefs != null) {
			SharedPreferences.Editor shuffleEditor = shufflePrefs.edit();
			if (shuffleEditor != null) {
				shuffleEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				shuffleEditor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the muted iconColor; ONE_TRACK switches to the repeat-one
	 * icon and ALL_TRACKS keeps the plain icon, both tinted with the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Stored preferences win; getString returns OFF's name when nothing is stored, so the playlist
	 * and service fallbacks below are reached only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences repeatPrefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
		if (repeatPrefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(repeatPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Pushes the mode to the service and the activity playlist, updates the indicator and persists
	 * the name under REPEAT_MODE, the key getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences repeatPrefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
		if (repeatPrefs != null) {
			SharedPreferences.Editor repeatEditor = repeatPrefs.edit();
			if (repeatEditor != null) {
				repeatEditor.putString("REPEAT_MODE", repeatMode.name());
				repeatEditor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same listener serves both buttons, so it tells them apart by the which value; dismissing
	 * with back or outside the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playback is running and the service is playing this
	 * activity's playlist; otherwise play is shown. 8 hides a view completely and 0 shows it; both
	 * buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean localPause = (isPlaying) && (isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (localPause) {
				playButton.setVisibility(8);
			} else {
				playButton.setVisibility(0);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (localPause) {
				pauseButton.setVisibility(0);
			} else {
				pauseButton.setVisibility(8);
			}
		}
	}

	/**
	 * SHUFFLE only re-tints with the accent color and keeps the current drawable, while SEQUENTIAL
	 * and any other value reset the icon in iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Mirrors getRepeatMode: stored preferences first with SEQUENTIAL as default, falling back to
	 * the playlist, then the service, only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences shufflePrefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity", 0);
		if (shufflePrefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(shufflePrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Explains the request and on OK opens the system write-settings screen for this app with
	 * request code 50; onActivityResult checks the result under that code and continues with
	 * requestStoragePermission.
	 */
	private void requestWriteSettingsPermission(int requestType, int pendingItem) {
		pendingRequestType = requestType;
		pendingRequestItem = pendingItem;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int whichButton) {
				switch (whichButton) {
					case -1: {
						// The data URI names this app's package so the settings screen opens
						// straight on its switch.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.melvitec.birdsong.international"));
						Audio233719.this.startActivityForResult(intent, 50);
						break;
					}
					case -2: {
						Audio233719.this.pendingRequestType = -1;
						Audio233719.this.pendingRequestItem = -1;
						break;
					}
					default: {
						Audio233719.this.pendingRequestType = -1;
						Audio233719.this.pendingRequestItem = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio233719.this.pendingRequestType = -1;
				Audio233719.this.pendingRequestItem = -1;
			}
		});
	}

	/**
	 * Reuses one Toast, so a new message replaces the shown text instead of queuing another toast;
	 * 0 is the short duration.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// Created with empty text because the message is set just below on every call.
			if (toast == null) {
				toast = Toast.makeText(this, "", 0);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the first fully visible row, the playback state name and the current index in this
	 * activity's preferences; refreshAdapter later scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row (-1), as with an empty list, is stored as row 0.
			if (firstItem == -1) {
				firstItem = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor prefEditor = preferences.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", firstItem);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Needs mounted external storage and a valid row; live streams are refused, and ringtone type
	 * 1 is refused when no cellular radio exists. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type; each refusal shows a long toast (1).
	 */
	private void setAsRingtone(int listPosition, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem;
			if (playlist != null) {
				selectedItem = null;
				if (playlist.isValidIndex(listPosition)) {
					selectedItem = playlist.getItem(listPosition);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), 1).show();
					} else if ((!isCellularAvailable()) && (ringtoneType == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), 1).show();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * statusText keeps the last title for onSaveInstanceState and for the no_track comparisons in
	 * the service receiver.
	 */
	private void setTitleText(String titleText) {
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;
		if ((audioService != null) && (playlist != null)) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				playingPlaylist = true;
			}
		}
		return playingPlaylist;
	}

	/**
	 * Sets the playlist's index, finds the item through the adapter, hands the playlist to the
	 * service without autoplay and sends the play action with TRACK_INDEX. Nothing happens when
	 * the adapter has no item or no service is bound. recyclerView must already exist, as onCreate
	 * ensures.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing titleView makes the next updateSeekBar reload the title from the service,
			// since it sets the title only when this is null.
			titleView = null;
			// When unbound, the play intent itself is used to bind, and onServiceConnected then
			// refreshes the seek bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Before API 23 there is no per-app write-settings switch, so the answer is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Registers a new empty playlist as the manager's current one, then asks the manager to expand
	 * it from the four track resource arrays and save it to the JSON file. The spinner stops on
	 * the PLAYLIST_EXPANDED broadcast or an ERROR whose status is ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melvitec.birdsong.international.Audio233719.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233719_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio233719/playlist_716162_245788_233719";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Shuffle and repeat come from preferences, so the expanded list keeps the user's choice.
		Audio233719_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233719_track_files);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233719_track_titles);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233719_track_descriptions);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233719_track_types);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233719_playlist.json");
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Counts cellular as available unless the telephony manager exists and reports phone type 0; a
	 * missing manager counts as available.
	 */
	private boolean isCellularAvailable() {
		boolean isAvailable = false;
		TelephonyManager telManager = (TelephonyManager) getSystemService("phone");
		if ((telManager == null) || (telManager.getPhoneType() != 0)) {
			isAvailable = true;
		}
		return isAvailable;
	}

	/**
	 * Accepts only ringtone types 1, 2 and 4; any other code throws IllegalArgumentException, so
	 * callers must pass the already mapped value.
	 */
	private String getTypeName(int typeCode) {
		switch (typeCode) {
			case 1: {
				return getString(R.string.ringtone);
			}
			case 2: {
				return getString(R.string.notification_sound);
			}
			case 4: {
				return getString(R.string.alarm_sound);
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + typeCode);
		}
	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is remembered in
	 * progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist into it, then
	 * scrolls to the saved listIndex, 0 when none is stored.
	 */
	void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233719));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// The saved row comes from savePlaybackState, so after a refresh the list returns to
			// where the user was.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingRefresh) {
				if ((playlist != null) && (audioService != null)) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Because && binds tighter than ||, track 0 starts when the service is
					// stopped, or when it is paused on a different playlist.
					if ((audioService.isStopped()) || (audioService.isPaused()) && (!samePlaylist)) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * Looks the seek bar up on every call, and enables it only while the service plays this
	 * activity's playlist.
	 */
	void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is set before the progress so the new position is not limited by
					// the previous track's length.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getCurrentTitle());
					}
					int seekValue = audioService.getCurrentPosition();
					if (seekValue != -1) {
						seekBar.setProgress(seekValue);
						setCurrentTimeText(TimeFormatter.format(seekValue));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int timeValue = audioService.getDuration();
					if (timeValue != -1) {
						setTotalTimeText(TimeFormatter.format(timeValue));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second updater only during playback; a paused track shows
					// a fixed position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener on each call; only changes made by the user seek, and only while
				// the service is still on this playlist, though the time text follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean byState) {
						if (byState) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself reaches the manager through the
	 * static setCurrentPlaylist, so that call must come first.
	 */
	private void savePlaylist() {
		Intent localIntent = new Intent("com.melvitec.birdsong.international.Audio233719.PlaylistManager.action.SAVE", null, this, Audio233719_PlaylistManager.class);
		localIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", "Audio233719_playlist.json");
		Audio233719_PlaylistManager.setCurrentPlaylist(playlist);
		startService(localIntent);
	}

	// Hands the new playlist to the service, carrying over the service's current track when it plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetSeed();
				// When the service already holds the activity's current instance the index is
				// shared and only the playback state is copied.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// If the stored index is -1 or no longer points at the playing track, the
					// track is found in the new list by item, then by URL; playing URL X at index
					// 3 in a reordered list might be found at index 5.
					if ((currentIndex == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new playlist's own
					// index untouched.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached unless the service holds a different list; a service with no playlist simply
			// receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Negative positions, as for a row without a valid position, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Group ids carry the action and item ids carry the row position, the pair
	 * onContextItemSelected decodes; the info entry needs a non-null item, and the ringtone entry
	 * also needs a cellular radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((ringtoneEnabled) && (isCellularAvailable())) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233719_activity_title);
	}

	/**
	 * Only request code 50 from requestWriteSettingsPermission is handled; a revoked or refused
	 * permission drops the pending request, a granted one continues to the storage step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRequestType = -1;
				pendingRequestItem = -1;
			} else if ((pendingRequestType != -1) && (pendingRequestItem != -1)) {
				requestStoragePermission(pendingRequestType, pendingRequestItem);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play passes the current index, or 0 without a playlist, and player type 0. Prev and next go
	 * to the service when it plays this playlist; otherwise they move only the playlist's own
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int vID = v.getId();
			if (vID == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Unlike playTrack, autoplay is left as the service has it and no binding is
					// attempted when the service is missing.
					playIntent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (vID == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (vID == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (vID == R.id.prev) {
				// isPlayingPlaylist guarantees audioService is non-null here.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (vID == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (vID == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (vID == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
				// its own toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateTrackContextMenu; -1 goes straight to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean proccessed = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			proccessed = true;
			// Groups 1 to 3 pass through write settings first, then storage; 4 shares; 6 opens
			// info; 11 to 13 and 19 act on the cache; 14 and 15 play; 16 to 18 act only on the
			// track the service is playing from this list.
			switch (item.getGroupId()) {
				case 1: { //Set as Ringtone
					if (ringtoneEnabled) {
						// Without write-settings permission the request waits for the settings
						// screen; onActivityResult resumes with requestStoragePermission.
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				}
				case 2: { //Notification Sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				}
				case 3: { //Alarm Sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				}
				case 4: { //Share
					if (shareContextEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem itemObj = playlist.getItem(trackIndex);
							if (itemObj != null) {
								String shareMsg = describeItem(itemObj);
								// The generic message is used only when describeItem returns an
								// empty string.
								boolean useGenericShareMessage = shareMsg.length() == 0;
								if (useGenericShareMessage) {
									shareMsg = getString(R.string.listening_to, ColorResolver.resolve(this, themeStyle));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareMsg);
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
				}
				case 6: { //Track Info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							// Shows progress dialog 3; onPrepareDialog reads pendingTrackInfoItem
							// and starts the fetch.
							showDialog(3);
						}
					}
					break;
				}
				case 11: { //Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Only downloadable, non-live items are fetched; the third download
						// argument and the AUTOPLAY extra are true here and false for plain
						// Download.
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true);
							} else {
								Intent playIntent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								playIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", audioItem.url);
								playIntent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
								startService(playIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: { //Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							} else {
								Intent playIntent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								playIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", audioItem.url);
								playIntent.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
								startService(playIntent);
							}
						}
					}
					break;
				}
				case 13: { //Cancel download
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
				case 14: { //Play
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: { //Play
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: { //Pause
					if ((audioService != null) && (playlist != null)) {
						// Acts only when the service plays this playlist and the row is its
						// current index; other rows are ignored.
						boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex));
						if (currentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: { //Stop
					if ((audioService != null) && (playlist != null)) {
						boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex));
						if (currentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 18: { //Reset playback position
					// For the current track the service seeks to 0 and cached progress is reset;
					// for another row only cached progress is reset, so without a cache service
					// nothing changes and no redraw happens.
					boolean resetSeek = false;
					if ((audioService != null) && (playlist != null)) {
						boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex));
						if (currentTrack) {
							resetSeek = true;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}
						} else {
							if (audioCacheService != null) {
								resetSeek = true;
								audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}
						}
						if (resetSeek) {
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: { //Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Uses the bound cache service when present, else sends a DELETE
							// intent with the item URL.
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.url);
							} else {
								Intent playIntent = new Intent("com.melvitec.birdsong.international.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								playIntent.putExtra("com.melvitec.birdsong.international.extra.FROM_URI", audioItem.url);
								startService(playIntent);
							}
						}
					}
					break;
				}
				default: {
					proccessed = super.onContextItemSelected(item);
				}
			}
		} else {
			proccessed = super.onContextItemSelected(item);
		}
		return proccessed;
	}

	/**
	 * Inflates the player controls, wires the buttons and the list, restores saved dialog and
	 * request state, and then gets a playlist: from the manager when expandable and the manager is
	 * idle, from resources when not expandable, or waits for the manager when it is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio233719_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 keeps the inflated layout's own root id rather than replacing it.
			musicControlsStub.setInflatedId(-1);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(8);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once, since themeStyle starts at -1.
		if (themeStyle == -1) {
			themeStyle = ColorResolver.resolve(this);
		}
		boolean gettingTrackInfo = false;
		// The keys read here match those written in onSaveInstanceState; statusText is put back on
		// the title view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was in progress, otherwise equal to showingTrackInfo.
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
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingRequestItem = savedInstanceState.getInt("PendingTrackIndex", -1);
		}
		// Cleared on every creation, so no automatic play carries over from a previous instance.
		pendingRefresh = false;
		// While the manager is busy, a new load or build is skipped and its broadcast delivers the
		// playlist later.
		boolean localLoading = Audio233719_PlaylistManager.isLoadingOrExpanding(this);
		if (!localLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233719_track_types, R.array.Audio233719_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes max age 0 while track info was open or being fetched, and 86400000 ms, 24
				// hours, otherwise.
				loadPlaylist((showingTrackInfo) || (gettingTrackInfo) ? 0L : 86400000L);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Audio233719/playlist_716162_245788_233719";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio233719_track_files, R.array.Audio233719_track_titles, R.array.Audio233719_track_descriptions, R.array.Audio233719_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshAdapter();
			}
		} else {
			// A fresh start has no saved flags, so they are recomputed from the resource arrays; a
			// restore keeps the saved values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio233719_track_types, R.array.Audio233719_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio233719_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is recorded once at creation.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}
		// -1 makes applyThemeColors take the accent from the toolbar theme; the swatch callback
		// may later pass a concrete color.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog; the managed
	 * dialog calls create each once per id and re-prepare it on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its text views and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes dialog 3,
				// so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Share is always shown as an action (2); refresh stays only when needRefreshAction is set,
	 * and a spinner deferred by startRefreshSpinner starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflator = getMenuInflater();
		menuInflator.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflator, menu, false);
	}

	/**
	 * Cancels any running track-info task and drops references; unbinding and receivers are
	 * handled in onStop.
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
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Options that set processed here report handled; the rest, including the shuffle items, fall
	 * through to the base class, and the item counts as handled if either side handled it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		int itemID = item.getItemId();
		if (itemID == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			processed = true;
		} else if (itemID == R.id.refresh) {
			savePlaybackState();
			expandPlaylist();
			processed = true;
			getEventName();
			getActivityTitleForAnalytics();
		} else if (itemID == R.id.share) {
			String shareMsg = "";
			// A current title equal to the no_track text is not shared; a shareable URL is
			// appended after a space when text precedes it.
			if ((audioService != null) && (audioService.hasTrack())) {
				String titleText = audioService.getCurrentTitle();
				if ((titleText != null) && (titleText.length() > 0) && (!titleText.equals(getString(R.string.no_track)))) {
					shareMsg = getString(R.string.listening_to, titleText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && (audioItem.hasShareableUrl())) {
					if (shareMsg.length() > 0) {
						shareMsg = shareMsg + " ";
					}
					shareMsg = shareMsg + audioItem.url;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				// Without a loaded track, the playlist's current item is described instead,
				// provided there is one.
				shareMsg = describeItem(playlist.getCurrentItem());
			}
			boolean useGenericShareMessage = shareMsg.length() == 0;
			if (useGenericShareMessage) {
				shareMsg = getString(R.string.listening_to, ColorResolver.resolve(this, themeStyle));
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareMsg);
			startActivity(shareIntent);
			processed = true;
		} else if (itemID == R.id.shuffle_mode_on) {
			// Shuffle choices pass no toast text, so setPlaylistMode changes the mode silently.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemID == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemID == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
		} else if (itemID == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
		} else if (itemID == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
		} else if (itemID == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
		}
		// Reports handled when either this method or the base class handled the item.
		if ((!processed) && (!super.onOptionsItemSelected(item))) {
			processed = false;
		} else {
			processed = true;
		}
		return processed;
	}

	/**
	 * Saves the list position and player state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2 every section is shown or hidden (8) with its heading and divider depending on
	 * whether its text is empty. For dialog 3 it starts the right metadata fetch for the pending
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				final TextView artistText;
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album and year stay empty after showTrackInfo, so these sections are
				// hidden unless values were restored from saved state.
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(8);
					}
					if (artistLine != null) {
						artistLine.setVisibility(8);
					}
					if (artistText != null) {
						artistText.setVisibility(8);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(0);
					}
					if (artistLine != null) {
						artistLine.setVisibility(0);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(0);
					}
				}
				final TextView albumText;
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(8);
					}
					if (albumLine != null) {
						albumLine.setVisibility(8);
					}
					if (albumText != null) {
						albumText.setVisibility(8);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(0);
					}
					if (albumLine != null) {
						albumLine.setVisibility(0);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(0);
					}
				}
				final TextView yearText;
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(8);
					}
					if (yearLine != null) {
						yearLine.setVisibility(8);
					}
					if (yearText != null) {
						yearText.setVisibility(8);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(0);
					}
					if (yearLine != null) {
						yearLine.setVisibility(0);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(0);
					}
				}
				final TextView shoutcastText;
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(8);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(8);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(8);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(0);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(0);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				}
				final TextView descriptionText;
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(8);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(8);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(8);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(0);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(0);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(0);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the description has a
							// height to scroll within; it restores the saved trackInfoScrollY.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Live streams get stream metadata, assets are read through an asset descriptor, and
			// other items go through a remote metadata task; each task is kept in trackInfoTask so
			// a cancel can stop it.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live URL equal to lastHtml shows the dialog immediately with empty
					// metadata.
					if (isNewHtml(audioItem.url)) {
						pendingTrackInfoItem = audioItem;
						final Audio233719FetchListener callback = new Audio233719FetchListener(this, audioItem);
						final MetadataFetchTask gmt = new MetadataFetchTask(callback);
						trackInfoTask = gmt;
						gmt.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					final Audio233719TrackInfoListener callback = new Audio233719TrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						final AssetMetadataTask amt = new AssetMetadataTask(callback);
						trackInfoTask = amt;
						try {
							String fileName = audioItem.url;
							// With folder F and URL a.mp3 the asset path is F/a.mp3; an empty
							// folder leaves the URL unchanged.
							String folderPath = playlist != null ? playlist.folder : "Audio233719/playlist_716162_245788_233719";
							if ((folderPath != null) && (!"".equals(folderPath))) {
								fileName = folderPath + "/" + fileName;
							}
							amt.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException ex) {
							// If the asset cannot be opened, the pending state is cleared and the
							// info is shown without metadata through a posted runnable.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio233719ShowTrackInfoTask(this, audioItem));
							}
						}
					} else {
						// Non-asset, non-live items are read from their URL in the background.
						final RemoteMetadataTask rmt = new RemoteMetadataTask(callback);
						trackInfoTask = rmt;
						rmt.execute(new String[]{audioItem.url});
					}
				}
			} else if (handler != null) {
				// Without a pending item, as when it was already cleared, a posted runnable
				// reports that the info cannot be fetched.
				handler.post(new Audio233719UnableToGetInfoTask(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				int shuffleID = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleID);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubmenu = repeatMode.getSubMenu();
			if (repeatSubmenu != null) {
				int repeatID;
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					case OFF: {
						repeatID = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						repeatID = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatID = R.id.repeat_mode_all;
						break;
					}
					default: {
						repeatID = R.id.repeat_mode_off;
					}
				}
				MenuItem repeatItem = repeatSubmenu.findItem(repeatID);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 equal the pending request types; a grant (0) runs setAsRingtone with
	 * type 1, 2 or 4. An empty result array, as from an interrupted request, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					setAsRingtone(pendingRequestItem, 1);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					setAsRingtone(pendingRequestItem, 2);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					setAsRingtone(pendingRequestItem, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Cleared for every request code, granted or not.
		pendingRequestType = -1;
		pendingRequestItem = -1;
	}

	/**
	 * Only expandable playlists react: an EXPANDED status re-expands, a SAVED status reloads the
	 * JSON with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus playlistStatus = Audio233719_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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

	/**
	 * Sets retainingInstance before the base class returns its value; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Track-info fields and dialog flags are saved under the keys onCreate reads back; the scroll
	 * position is captured only while the info dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Reads the live scroll offset so a rotation restores it in onPrepareDialog.
		if ((showingTrackInfo) && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("PendingPermissionType", pendingRequestType);
		outState.putInt("PendingTrackIndex", pendingRequestItem);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the playback service with the START action unless bound or
	 * binding, registers the three receivers, and then refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding is set before the asynchronous bind so a second call before the
		// connection arrives does not bind again.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.melvitec.birdsong.international.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Registration goes through AudioCacheService.registerAppReceiver; onStop
				// unregisters with unregisterReceiver and nulls the field so the next onStart
				// registers again.
				AudioCacheService.registerAppReceiver(this, audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter plmFilter = new IntentFilter("com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plmFilter.addAction("com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plmFilter.addAction("com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plmFilter.addAction("com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plmFilter.addAction("com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.ERROR");
			plmFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, plmFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipping the save while the manager is busy avoids overlapping manager work on the same
		// file.
		if ((playlistExpandable) && (!Audio233719_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding only while bound or binding avoids an exception for a connection that was never made.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * -1 for the toolbar color keeps the controls' background; the second value goes to
	 * applyThemeColors, where -1 means take the accent from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbar, int s) {
		if (toolbar != -1) {
			toolbarColor = toolbar;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(s);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Picks the accent from the swatch or from the toolbar theme's text color, derives a muted
	 * iconColor from it, then tints controls and time texts with the accent and the shuffle and
	 * repeat indicators with iconColor.
	 */
	private void applyThemeColors(int s) {
		if (s == -1) {
			int attrResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attrResource != 0) {
				Context styleResource = ThemeUtils.getThemedContext(this, attrResource);
				accent = ThemeUtils.getTextColor(styleResource);
			}
		} else {
			accent = s;
		}
		// iconColor stays equal to the accent if the theme attribute is absent.
		iconColor = accent;
		int attrResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attrResource != 0) {
			Context styleResource = ThemeUtils.getThemedContext(this, attrResource);
			iconColor = ThemeUtils.getInactiveColor(styleResource, accent);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accent);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accent);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
		}
		// These two tints reset both indicators to the muted color; updateShuffleIndicator and
		// updateRepeatIndicator apply the active accent.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accent);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Walks the playlist in the background, stopping as soon as it is cancelled, reconciles cache
	 * entries with the service's state, and reports whether any entry changed so onPostExecute
	 * redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Read without a null check, so it must be assigned before execute.
		 */
		Audio233719 activity;

		@Override
		protected final Object doInBackground(Object[] param) {
			boolean unused = false;
			// Nothing happens without a playlist or a cache service; the result is then false.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean autoRemove = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead
					// of its current item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String itemUrl = playlistItem.url;
							boolean currentTrack = playlistItem.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								// A complete entry stays complete only when the cache is enabled
								// and its file still exists; otherwise it is marked incomplete.
								if (cacheItem.complete) {
									boolean keepFile = false;
									if (autoRemove) {
										if ((activity.audioCacheService != null) && (itemUrl != null) && (itemUrl.length() > 0)) {
											String itemFile = activity.audioCacheService.getFilePath(itemUrl);
											File fileHandle = new File(itemFile);
											if (fileHandle.exists()) {
												keepFile = true;
											}
										}
									}
									if (!keepFile) {
										activity.audioCacheService.setComplete(itemUrl, false);
										unused = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED downloadable non-live item is
								// downloaded; in every other case a PLAYING or STREAMING entry
								// that is not the service's current track is set to STOPPED.
								if ((!autoDownload) || (cacheState != CacheItem.CacheState.QUEUED)) {
									if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
										if ((!samePlaylist) || (!currentTrack)) {
											activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
											unused = true;
										}
									}
								} else if (playlistItem.isDownloadable()) {
									if (!playlistItem.type.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.url, false, false);
									}
								}
							}
							// The current track's entry is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (samePlaylist) {
								if (currentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
											unused = true;
										} else {
											activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
											unused = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
										unused = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service only the completeness check runs; no state is changed.
					int playlistSize = activity.playlist.size();
					for (int j = 0; (j < playlistSize) && (!isCancelled()); j++) {
						AudioItem playlistItem = activity.playlist.getItem(j);
						if (playlistItem != null) {
							String itemUrl = playlistItem.url;
							if (activity.audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.complete) {
									boolean keepFile = false;
									if (autoRemove) {
										if ((activity.audioCacheService != null) && (itemUrl != null) && (itemUrl.length() > 0)) {
											String itemFile = activity.audioCacheService.getFilePath(itemUrl);
											File fileHandle = new File(itemFile);
											if (fileHandle.exists()) {
												keepFile = true;
											}
										}
									}
									if (!keepFile) {
										activity.audioCacheService.setComplete(itemUrl, false);
										unused = true;
									}
								}
							}
						}
					}
				}
			}
			// True when at least one entry was changed above.
			return new Boolean(unused);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cancelled task skips the redraw even if it reported changes.
		 */
		@Override
		protected final void onPostExecute(Object param) {
			Boolean updateStatus = (Boolean) param;
			if (!isCancelled()) {
				if (updateStatus) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Both ringtone results are recognised by action but cause no change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist with the stored modes, sync it to the
	 * service and redraw; NOT_LOADED starts an expansion; only an ERROR with ERROR_EXPANDING stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Decided before the playlist field is replaced, because afterwards the comparison
				// would be made against the new list.
				boolean updateSource = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null) {
						updateSource = true;
					} else if (servicePlaylist.isSamePlaylist(playlist)) {
						updateSource = true;
					}
				}
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				// A null playlist leaves everything unchanged, including the service's list.
				Playlist savedPlaylist = Audio233719_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// A service that had no list, or the old version of this one, now gets the new
					// instance.
					if (updateSource) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					boolean updateView = (audioService != null) && (isPlayingPlaylist());
					if ((updateView) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// A load that found nothing usable falls back to building the list from resources.
				expandPlaylist();
			} else if ("com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean updateSource = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null) {
						updateSource = true;
					} else if (servicePlaylist.isSamePlaylist(playlist)) {
						updateSource = true;
					}
				}
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist savedPlaylist = Audio233719_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateSource) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stopped even when the manager returned no playlist.
				stopRefreshSpinner();
			} else if ("com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.melvitec.birdsong.international.Audio233719.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// The status extra names a PlaylistStatus constant; other statuses are ignored.
				String playlistStatus = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus actualStatus = PlaylistStatus.valueOf(playlistStatus);
					switch (actualStatus) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts only while the service plays this activity's playlist, so another screen's playback
	 * does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Computed once per broadcast, before any branch uses it.
			boolean isPlayingPlaylist = isPlayingPlaylist();
			if (isPlayingPlaylist) {
				if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals(intentAction)) {
					String stateValue = intent.getStringExtra("com.melvitec.birdsong.international.extra.STATE");
					intent.getIntExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
					// A missing or unknown STATE name is ignored.
					if (stateValue == null) {
						return;
					}
					AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(stateValue);
					} catch (IllegalArgumentException e) {
						return;
					}
					// Playing refreshes the bar, Preparing shows the new title and resets the
					// time, Paused starts the blink, and Stopped resets the bar and time; every
					// branch except Paused stops the blink and forces the time visible.
					switch (playbackState) {
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Preparing: {
							if (audioService != null) {
								setTitleText(audioService.getCurrentTitle());
							}
							updatePlayPauseButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						}
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Once stopped, the title is cleared unless it already shows the
							// no_track text.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								setTitleText("");
							}
							break;
						}
					}
					// The rows are redrawn after every recognised state so row playback indicators
					// follow the service.
					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals(intentAction)) {
					if (seekBar != null) {
						int seekValue = intent.getIntExtra("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekValue);
						setCurrentTimeText(TimeFormatter.format(seekValue));
					}
				} else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					String titleText = intent.getStringExtra("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; while stopped, incoming text is blanked unless
					// the current status already reads no_track.
					if ((titleText == null) || (titleText.length() == 0)) {
						titleText = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							titleText = "";
						}
					}
					setTitleText(titleText);
				} else if ("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED".equals(intentAction)) {
				} else if ("com.melvitec.birdsong.international.broadcast.ERROR".equals(intentAction)) {
					// An error message replaces the title; a missing one leaves the title as it
					// was.
					String errorMessage = intent.getStringExtra("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}
}
