/*
 * Shows a list of bundled audio tracks, plays them through a bound AudioService, and lets the user
 * set a track as ringtone, notification or alarm sound, share it, cache it or view its track info.
 * The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio233732_PlaylistManager, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. The playlist field is shared with the service, and the shuffle and
 * repeat modes are kept in shared preferences. onStart binds the service and registers the
 * receivers, and onStop undoes both. The sound-setting flow asks for write-settings access, then
 * storage access, keeping the pending type and track across both round trips.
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

public class Audio233732 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener 
{
	// Session variables
	private static boolean sShowControls = true;
	/**
	 * Static, so every instance of this activity shares one checker; only isParentReachable uses
	 * it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared against the "no track" string by AudioServiceReceiver.
	 */
	private String statusText;
	/**
	 * Set only from the binder in onServiceConnected and nulled in onDestroy. It stays null until
	 * the service connects, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set when cacheServiceConnection connects. Where it is null, the download and delete menu
	 * actions start AudioCacheService with an intent instead.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheRefreshTask cacheRefreshTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is read from the live view in
	 * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings fill dialog 2; onPrepareDialog hides any section whose string is null
	 * or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the wait dialog (id 3) is fetching. It is saved as a parcelable, so a
	 * recreated activity can resume the fetch, and it is cleared once the info is shown or the
	 * wait is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch, cancelled when the wait dialog is cancelled or the activity is
	 * destroyed; showTrackInfo clears it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * isDifferentFromLastHtml compares a stream URL against it, and onPrepareDialog skips the
	 * fetch when they are equal.
	 */
	volatile String lastBadHtml; // do not save to preferences, session only
	/**
	 * True when the track resources must be expanded by the playlist manager. It selects the load
	 * path in onCreate, the save in onStop and the reload in onRestart, and it survives recreation
	 * through instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
	 * it; onCreate resets it to false.
	 */
	private boolean needsPlaylistReload;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be up; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * May be swapped for the service's own instance in onServiceConnected, so the activity and the
	 * service can end up sharing one object.
	 */
	private Playlist playlist; // do not save in preferences
	private CacheLoadTask cacheServiceHandle;
	// UI elements
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it through ColorResolver; the share actions use it to build
	 * fallback text.
	 */
	int stationId = -1;
	/**
	 * -1 means nothing is pending. Types 1, 2 and 3 stand for ringtone, notification and alarm,
	 * and the same number is used as the storage permission request code.
	 */
	private int pendingSoundType = -1, pendingTrackIndex = -1; // these are for permission requests
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the one showing instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Defaults until applyThemeColors recomputes them. foregroundColor marks active controls, and
	 * tintColor marks inactive shuffle and repeat indicators.
	 */
	private int foregroundColor = 0xDFFFFFFF, tintColor = 0xDFFFFFFF;
	/**
	 * serviceBindRequested is set before bindService, so onStart does not bind a second time
	 * before the connection callback arrives. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;
	/**
	 * Each flag gates its context menu entry in onCreateTrackContextMenu and its action in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true,
					alarmMenuEnabled = true, shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blinker tick to alternate the visibility of the current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so the Runnables posted to it (dialog changes, toasts) run on
	 * that thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	// Manage the state of the service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Runs once the audio service binds: it shows the position, starts the blink if paused,
		// reconciles playlists and refreshes the mode indicators.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder, and its serviceReference is dereferenced to
			// reach the service instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			//Update the seek bar
			updateSeekBar();
			
			// A paused service starts the blink timer here, matching the Paused broadcast handling.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				showBlinkingTime();
			}
			
			// This is our first chance to get hold of the audio service, so configure it now
			if (playlist != null && audioService != null) {

				// Three cases. If the service has no tracks, it is given ours. If it has the same
				// tracks, we adopt its instance and point the adapter at it, so both sides share
				// one object. If its tracks differ, it keeps them.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Set up the service with playlist and playback marker since it doesn't know about these yet
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {

					boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (samePlaylist) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// We now use the service's playlist, so tell the adapter to refer to it
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A reload waiting for the connection starts the first track now.
				if (needsPlaylistReload) {
					playTrackAt(0);
					needsPlaylistReload = false;
				}
			}

			// Refresh the shuffle/repeat indicators
			refreshModeButtons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected, the cache service reads its state from this activity's own cache
			// file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.loadCache("Audio233732_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping the handle on disconnect means no stale load handle outlives the
			// connection.
			cacheServiceHandle = null;
		}
	};

	// Toggles the current time display while playback is not running
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view between visible and invisible, so while paused the
			// time blinks at the BlinkTimer's rate.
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

	// Progress-updating runnable
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			// Re-reads the service position and updates the seek bar and time text. A position of
			// -1 means no position is known yet, and the text shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Reschedules itself every 1000 ms only while playing, so the loop ends by
						// itself on pause or stop; updateSeekBar starts it again.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text as title, then "(artist, album, year)" with missing parts left out, then
	 * the URL when shareable, all wrapped in the listening_to string. Example: title "Robin",
	 * artist "X", no album, year "Y" gives "Robin (X, Y)". With no title, only the URL is used, or
	 * "" if there is none.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text;

		if (audioItem != null) {
			text = audioItem.title;
			if (text != null && text.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}

				// Add the URI if desired
				if (audioItem.hasShareableUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.url;
				}
			} else {
				// No title, but try to use the URI
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					text = audioItem.url;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		// Even the empty case is passed through listening_to, so the result is the formatted
		// resource, not bare text.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of setting a sound, after write-settings access. It records the pending type and
	 * track, then needs WRITE_EXTERNAL_STORAGE before calling setAsSound.
	 */
	private void requestSoundPermissionAndSet(int type, int trackIndex) {

		pendingSoundType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the user confirms first. OK then requests the permission
			// with pendingSoundType as the request code, while cancel, the negative button or
			// dismissal clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio233732.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								break;
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The request code is the sound type, so onRequestPermissionsResult can choose the
				// RingtoneManager type by its case.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission is already held: 1, 2 and 3 map to ringtone, notification and alarm, and
			// any other type does nothing.
			switch (type) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
	 * is no older than maxAgeMillis. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * in PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.melvitec.birdsong.international.Audio233732.PlaylistManager.action.LOAD",
				null, this, Audio233732_PlaylistManager.class);
		loadIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
				"Audio233732_playlist.json");
		loadIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the trackInfo fields for dialog 2. Metadata counts as absent when null or the very
	 * TrackMetadata.empty() instance, since it is compared by reference.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0) {
				// The stream title goes under the item title, after a blank line made of two line
				// separators.
				trackInfoTitle = audioItem.title + newline + newline + metadata.getStreamTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// One line each for online status, current and unique listeners, peak, maximum and
			// bitrate, so the dialog shows the listener details as a block.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Cleared on every call, so after this onPrepareDialog hides the artist, album and year
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Callable off the main thread: all dialog work is posted to handler. The task and pending
	 * item are cleared first, so a later cancel or state save does not act on a finished fetch.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The wait dialog is removed before the info dialog is shown, and the scroll
					// offset is reset so new info starts at the top.
					removeDialog(3);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes show the shuffle icon in the inactive tint; SHUFFLE keeps the
	 * current drawable and colors it with the foreground color.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local and the service playlists and persists it under PLAYLIST_MODE,
	 * the key getShuffleMode reads. Turning shuffle on reorders the playlists at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			// If turning shuffle on, shuffle immediately
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// Only shuffle if the service's playlist doesn't hold our tracks; otherwise
				//  they were already shuffled above
				boolean needShuffle = playlist == null
						|| !servicePlaylist.isSameInstance(playlist);
				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleButton(newMode);
		// Update the last known mode
		SharedPreferences prefs = this.getSharedPreferences(
				"com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			} // if
		} // if
		// Give the user some feedback
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * foreground color, and ALL_TRACKS the repeat icon in the foreground color.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS: 			
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The two-argument setColorFilter on the next line replaces this filter, so the
				// foreground color is the one shown.
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}

		}
	}

	/**
	 * The service gets the new mode at once. The local playlist is updated too, because it may be
	 * handed to the service later. The mode is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			// If the service is active, notify it immediately
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			// Update the playlist directly since it may be used on the next service
			//  invocation
			playlist.repeatMode = newMode;
		}
		updateRepeatButton(newMode);
		// Update the last known mode
		SharedPreferences prefs = this.getSharedPreferences(
				"com.melvitec.birdsong.international.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			} // if
		} // if
		// Give the user some feedback
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers back presses and outside touches, which call neither button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller passes true and
	 * the service is playing this activity's playlist; the views are looked up lazily.
	 */
	private void updatePlayPauseVisibility(boolean showIfPlaying) {

		boolean show = showIfPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the URI is non-empty and its cache file
	 * exists on disk.
	 */
	private boolean isCacheFileReady(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null URI counts as not different, so callers never fetch for it.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * First step of setting a sound when the app cannot write system settings. On OK it opens the
	 * system screen for this package; onActivityResult then resumes with the pending type and
	 * track.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {

		pendingSoundType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.melvitec.birdsong.international"));
						// The result comes back in onActivityResult() with request code 50
						startActivityForResult(i, 50);
						break;
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands the given playlist to the service, carrying over the service's current track and
	 * playback state so a reload does not lose its place. If the service already plays different
	 * tracks, it is left untouched.
	 */
	private void syncPlaylist(Playlist playlist) {
		// If the service already has a playlist, reconcile it with the given one before handing
		//  the given one to the service.
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetSeed();
				// The callers shown assign the field before calling, so this branch runs when the
				// service holds some other instance with possibly the same tracks.
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						// The service doesn't have the same tracks, so leave it as-is.
						return;
					}

					// The service playlist's own index is trusted only if it still points at the
					// service's current item. Otherwise the item is searched for by equality, then
					// by URL alone.
					int newIndex = servicePlaylist.getCurrentIndex();
					if ((newIndex == -1) || (!AudioItem.isSameTrack(
							servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))) {
						// The index isn't valid or doesn't match the service's current item,
						//  so search for the current item in this playlist.
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							newIndex = playlist.indexOf(curItem);
							if (newIndex == -1) {
								// Couldn't find it; try using just the URI
								newIndex = playlist.indexOfUrl(curItem.url);
							}
						} else {
							newIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the given playlist's current index
					// as it was.
					if (playlist.isValidIndex(newIndex)) {
						playlist.setCurrentIndex(newIndex);
					}
				}

				// The playback state is copied whenever the service had a playlist, even when the
				// instances already match.
				playlist.playbackState = audioService.getPlaybackState();
			}

			// Reached whenever the service is connected and playlist is non-null, including when
			// the service had no playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {

		if ((message != null) && (message.length() > 0)) {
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
	 * -1 selects the toolbar theme's text color; any other value is used as given. The inactive
	 * tint comes from that color in the toolbar theme context and falls back to the foreground
	 * color when the theme attribute is absent.
	 */
	private void applyThemeColors(int newColor) {
		if (newColor == -1) {
			// Use the default color in this theme
			int resId = ThemeUtils
					.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				foregroundColor = ThemeUtils
						.getTextColor(ThemeUtils.getThemedContext(this,
								resId));

			}
		} else {
			// Use the color provided
			foregroundColor = newColor;
		}
		// Default the tint color
		tintColor = foregroundColor;

		int resId = ThemeUtils
				.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			tintColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, resId),
					foregroundColor);
		} // if

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(foregroundColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(foregroundColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive tint; updateShuffleButton and
		// updateRepeatButton recolor them for the active modes.
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(foregroundColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and a phone radio for ringtones only. Each failure shows a long toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily and silently skips if the layout lacks it.
	 */
	private void setTotalTimeText(String text) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist marker, hands the playlist to the service and sends a play intent
	 * carrying the index. The adapter item only confirms the position exists; without a connected
	 * service nothing is sent.
	 */
	private void playTrackAt(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

		if ((currentItem != null) && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the reference makes updateSeekBar set the title from the service, since it
			// only does so when trackTitleView is null.
			trackTitleView = null;

			// Bind the service if it isn't bound yet; otherwise just update the seek bar
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value; the callers shown pass only those three constants.
	 */
	private String getSoundTypeName(int soundType) {

		String name;

		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Keeps the text in statusText even when the view is missing, so onSaveInstanceState can
	 * restore it.
	 */
	private void setTrackTitle(String text) {

		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Publishes an empty playlist shell, with folder, modes and owner class, as the manager's
	 * current playlist. It then asks the manager to expand it from the resource arrays and save
	 * it. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the refresh animation started here.
	 */
	private void expandPlaylist() {

		Intent expandIntent = new Intent("com.melvitec.birdsong.international.Audio233732.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio233732_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio233732/playlist_716162_245788_233732";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio233732_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio233732_track_files);
		expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio233732_track_titles);
		expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio233732_track_descriptions);
		expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio233732_track_types);
		expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
				"Audio233732_playlist.json");
		expandIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. It then scrolls to the
	 * row saved under listIndex by savePlaybackState and handles a pending reload.
	 */
	void refreshPlaylistView() {

		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio233732));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				// Restore the last scroll position of the list
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsPlaylistReload && playlist != null && audioService != null) {

				boolean stillSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// A pending reload autostarts track 0 only if the service is stopped, or paused on
				// a different playlist; otherwise playback continues undisturbed.
				if (audioService.isStopped() || (audioService.isPaused() && !stillSamePlaylist)) {
					playTrackAt(0);
				}

				needsPlaylistReload = false;
			}
		}
	}

	/**
	 * The stored preference wins and defaults to OFF, so the playlist and service fallbacks run
	 * only if the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity",
				MODE_PRIVATE);

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same order as getRepeatMode: stored PLAYLIST_MODE first, SEQUENTIAL by default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.AudioActivity",
				MODE_PRIVATE);

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Stores the first fully visible row (0 when none is) in the activity's own preferences, plus
	 * the playlist's playback state and current index. It runs from onPause and before a refresh.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {

			// Get the first view that is completely visible
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {

					editor.putInt("listIndex", index);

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
	 * True only when both exist and the service's playlist has the same tracks as ours; seeking,
	 * state updates and skip routing depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Runtime write-settings access exists only from API 23; earlier versions always allow it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Needs both the blinker and the time view; the view is made visible when blinking starts.
	 */
	private void showBlinkingTime() {

		if ((blinker != null) && (currentTimeView != null)) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Phone type NONE means no phone radio, as on a Wi-Fi-only tablet. Ringtone setting and its
	 * menu entry are then refused.
	 */
	private boolean hasPhoneService() {

		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// No TelephonyManager available, assume a phone is present
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu has not been created yet, refreshPending records the request so
	 * onCreateOptionsMenu can start the animation.
	 */
	private void startRefreshAnimation() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later menu creation does not
	 * start a stale animation.
	 */
	void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshPending = false;
	}

	/**
	 * Returns the bar and the time text to zero, as used for the Stopped state.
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
	 * Looks the seek bar up again on each call, because onStop nulls it. The bar is enabled only
	 * while the service plays this playlist. It then syncs max, position, times and title,
	 * restarts the progress loop if playing, installs the seek listener and updates play/pause.
	 */
	void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					// The bar's maximum is the track duration, so progress values are positions in
					// the same units the service reports.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getCurrentTitle());
					}

					int pos = audioService.getCurrentPosition();
					// -1 means the position is unknown; the bar and text show zero instead.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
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

				// The listener is replaced on every call. It reacts only to user drags, and it
				// seeks only while the service still plays this playlist, though the time text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Only seek when the service plays this playlist
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the current playlist to the manager's static slot, then asks the manager to write
	 * it to the JSON file; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {

		Intent saveIntent = new Intent("com.melvitec.birdsong.international.Audio233732.PlaylistManager.action.SAVE",
				null, this, Audio233732_PlaylistManager.class);

		saveIntent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME",
				"Audio233732_playlist.json");

		Audio233732_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Leaves the time visible after stopping, whatever phase the blink was in.
	 */
	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws both indicators from the stored modes.
	 */
	private void refreshModeButtons() {
		updateShuffleButton(getShuffleMode());
		updateRepeatButton(getRepeatMode());
	}

	@Override
	public final void onTrackClick(int id) {
		// Negative positions are ignored; any other position starts that track.
		if (id >= 0) {
			playTrackAt(id);
			buildEventName();
			getActivityTitleForAnalytics();
		} // if
	}

	/**
	 * The group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected dispatches on. Only groups 1 to 4 and 6 are added here.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int id) {
		if ((playlist != null) && (playlist.isValidIndex(id))) {
			AudioItem audioItem = playlist.getItem(id);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones are offered only on devices with a phone radio.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			} // if

			if (notificationMenuEnabled) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			} // if

			if (alarmMenuEnabled) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			} // if

			if (shareMenuEnabled) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			} // if
		} // if
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233732_activity_title);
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
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared ParentChecker whether the parent screen can be reached under "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the return from the write-settings screen. If access was granted and a request
	 * is pending, the storage step runs next; otherwise the pending values are dropped. Every
	 * result still goes to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){ 
			case 50:
				// This is the result of the write settings request
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingTrackIndex != -1) {
						requestSoundPermissionAndSet(pendingSoundType, pendingTrackIndex);
					} // if
				} else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		} // switch
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches on the clicked view's id.
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				// Play gives the service the playlist again and starts at the playlist's current
				// index, or 0 without one. It does nothing before the service connects.
				if (audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
                    if(playlist != null){
                        intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX",
                                playlist.getCurrentIndex());
                    }else{
                        intent.putExtra("com.melvitec.birdsong.international.extra.TRACK_INDEX", 0);
                    }

					intent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
				
			} else if (id == R.id.pause){

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
				
			} else if (id == R.id.stop){

				// Stop playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				} // if

			} else if (id == R.id.prev){

				// While the service plays this playlist, it rewinds. Otherwise only the local
				// marker moves and the list redraws, so the user can pick a track before pressing
				// play.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this,
							audioService.getClass());
					startService(intent);

				} else if (playlist != null) {
					// Move to the previous item so the user sees it highlighted and can hit Play
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// The playlist isn't loaded yet
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} // if

			} else if (id == R.id.next){

				// Mirrors prev: skip through the service, or move the local marker with a MANUAL
				// advance.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this,
							audioService.getClass());
					startService(intent);

				} else if (playlist != null) {
					// Move to the next item so the user sees it highlighted and can hit Play
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// The playlist isn't loaded yet
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} // if

			} else if (id == R.id.indicator_shuffle){

				// Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				} // if

			} else if (id == R.id.indicator_repeat){

				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each.
				Playlist.RepeatMode current = getRepeatMode();
				switch (current) {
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
				} // switch

			}
		} // if
	}

	/**
	 * The item id is the track index. -1 and unknown groups go to super, and every other group
	 * reports handled even when its guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {

				case 1: // context menu item "Set as ringtone"
					if (ringtoneMenuEnabled) {
						// Each sound type first needs write-settings access; once granted, the
						// storage permission step follows.
						if (canWriteSettings()) {
							requestSoundPermissionAndSet(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					} // if

					break;

				case 2: // context menu item "Set as notification sound"
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestSoundPermissionAndSet(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					} // if

					break;

				case 3: // context menu item "Set as alarm sound"
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestSoundPermissionAndSet(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					} // if

					break;

				case 4: // context menu item "Share..."
					if (shareMenuEnabled) {

						Intent intent;

						if (playlist != null) {
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null) {
								// Share text comes from buildNowPlayingText; the empty check falls
								// back to the station text.
								String text = buildNowPlayingText(item2);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											ColorResolver.resolve(this, stationId));
								} // if

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
							intent = null;
						}

						if (intent != null) {
							startActivity(intent);
						}
					} // if

					break;

				// Only records the item and opens the wait dialog; onPrepareDialog for id 3 starts
				// the fetch.
				case 6: // context menu item "Track Info..."
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(3); // modal wait dialog
						}
					}
					break;

				case 11: // Save and start this item
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						// Downloading is offered only for downloadable files that are not live
						// streams; without the cache service, the intent asks for autoplay once
						// the download is done.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true);
							} else {
								Intent intentDownload = new Intent(
										"com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intentDownload.putExtra("com.melvitec.birdsong.international.extra.FROM_URI",
										audioItem.url);
								// Start as soon as it can
								intentDownload.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", true);
								startService(intentDownload);
							} // if

							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12: // Save this item, making it available for play later
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						// Same guard as case 11, but the intent asks for no autoplay.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							} else {
								Intent intentDownload = new Intent(
										"com.melvitec.birdsong.international.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intentDownload.putExtra("com.melvitec.birdsong.international.extra.FROM_URI",
										audioItem.url);
								// Don't start playback immediately
								intentDownload.putExtra("com.melvitec.birdsong.international.extra.AUTOPLAY", false);
								startService(intentDownload);
							} // if
						}
					}
					break;

				case 13: // Cancel save
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case 14: // Play this item
					playTrackAt(index);
					buildEventName();
					getActivityTitleForAnalytics();
					break;

				case 15: // Play this item
					playTrackAt(index);
					buildEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: // Pause
					// Pause and stop act only when the index is the current item of the playlist
					// the service is playing; for any other row they do nothing.
					if ((audioService != null) && (playlist != null)
							&& (playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(index))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case 17: // Stop
					if ((audioService != null) && (playlist != null)
							&& (playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(index))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case 18: // Play from start
					// For the playing item the service seeks to 0. In every case with the cache
					// service, the stored progress for the item's URL is reset to 0 and the list
					// redraws to show it.
					if ((audioService != null) && (playlist != null)) {
						boolean needsUpdate;
						boolean isPlayingItem = (playlist.isSamePlaylist(audioService.getPlaylist()))
								&& (playlist.isCurrentIndex(index));
						if (isPlayingItem) {
							// Already playing this item, so tell the audio service to start over
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrl(index), 0);
							}
							needsUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(index), 0);
							needsUpdate = true;
						} else {
							needsUpdate = false;
						}

						if (needsUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Remove item from cache
					// Deletes the cached file through the bound cache service, or by a DELETE
					// intent when it is not connected.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.url);
							} else {
								Intent intentDelete = new Intent(
										"com.melvitec.birdsong.international.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								intentDelete.putExtra("com.melvitec.birdsong.international.extra.FROM_URI",
										audioItem.url);
								startService(intentDelete);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}// switch
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first, since the lookups below expect the content view and
		// toolbar to exist.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio233732_activity_title);

		// Inflate the music controls into their stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID, the inflated control layout keeps its own id rather than the stub's. If
		// inflation yields nothing, the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				// Inflating failed, so just turn off the stub
				stub.setVisibility(View.GONE);
			}
		} // if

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

		// The list view is required: it is dereferenced without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = ColorResolver.resolve(this);
		} // if

		boolean gettingTrackInfo;
		// Restores the state written in onSaveInstanceState, under the same keys, including the
		// fetch and permission request in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track info fetch or dialog was active before recreation; a load then
			// accepts no saved playlist older than 0 ms.
			gettingTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
			// Restore the content of the track info dialog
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
			} // if
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingSoundType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		} else {
			gettingTrackInfo = false;
		}

		// Assume at the start that the list doesn't need to be reloaded
		needsPlaylistReload = false;

		// If no load is running, an expandable playlist is loaded from its saved file, and a fixed
		// one is built from the resource arrays at once. If a load is already running, only the
		// flags and the animation are restored and the receiver takes the result.
		if (!Audio233732_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233732_track_types,
					R.array.Audio233732_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist; accept one up to a day old unless track info is being shown
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Fixed track set, so build the playlist immediately
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio233732/playlist_716162_245788_233732";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio233732_track_files,
						R.array.Audio233732_track_titles, R.array.Audio233732_track_descriptions,
						R.array.Audio233732_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Playlist load operation was already started
			if (savedInstanceState == null) {
				// A fresh start during a running load recomputes expandability; after recreation
				// the saved values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio233732_track_types, R.array.Audio233732_track_files);
			}

			if (Audio233732_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			} // if
		}

		// We want the volume buttons to control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		} // if
		// The theme's default colors apply until onToolbarSwatchReady supplies a toolbar color.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 inflates the track info view and keeps it in trackInfoView for onPrepareDialog; OK
	 * and cancel clear showingTrackInfo. Dialog 3 is an indeterminate wait; cancelling it stops
	 * the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2: // track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3: // waiting for track info
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// removeDialog drops the cached wait dialog, so the next showDialog(3) builds
					// it again and onPrepareDialog starts a new fetch.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					} // if
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		} // switch

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With showShareAction the share item is always on the toolbar; otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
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

		// Keep the refresh item so its progress animation can be shown while the playlist expands
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			} // if
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any running fetch and drops the service reference after the base teardown; the blink
	 * timer is stopped so it no longer touches views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Tell lingering metadata tasks to quit
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean handled;

		switch (menuItem.getItemId()) {

		// From the service's track: listening_to with the title, skipped when it is the "no track"
		// string, followed by the shareable URL. Otherwise the local current item is used. An
		// empty result falls back to the station text.
		case R.id.share:
			// Create the message to share
			String text = "";
			if ((audioService != null) && (audioService.hasTrack())) {
				String title = audioService.getCurrentTitle();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				} // if

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUrl()) {
					if (text.length() > 0) {
						text += " ";
					} // if

					text += audioItem.url;
				} // if

			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)){
				text = buildNowPlayingText(playlist.getCurrentItem());
			} // if
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						ColorResolver.resolve(this, stationId));
			} // if

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			// Stop playback
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			} // if
			handled = true;
			break;

		case R.id.refresh:
			// Refresh the list
			savePlaybackState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// handled stays false, so the menu selection also goes to super.onOptionsItemSelected.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat changes from the menu need a loaded playlist; without one the item goes to super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		// Shows the "no current track" toast whatever the playlist state.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			handled = false;
			break;
		} // switch

		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on each pause keeps the list position and playback marker even if the process is
		// later killed.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills each section from the trackInfo fields, showing the heading, separator and
	 * text only when the string is non-empty. Dialog 3 starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) { // track info

			// Populate the dialog based on the current metadata
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					} // if
				} // if

				View vhdv = trackInfoView.findViewById(R.id.artist_heading);
				View vv = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (vhdv != null) {
						vhdv.setVisibility(View.VISIBLE);
					} // if
					if (vv != null) {
						vv.setVisibility(View.VISIBLE);
					} // if
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					} // if
				} else {
					if (vhdv != null) {
						vhdv.setVisibility(View.GONE);
					} // if
					if (vv != null) {
						vv.setVisibility(View.GONE);
					} // if
					if (tv != null) {
						tv.setVisibility(View.GONE);
					} // if
				} // if

				vhdv = trackInfoView.findViewById(R.id.album_heading);
				vv = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (vhdv != null) {
						vhdv.setVisibility(View.VISIBLE);
					} // if
					if (vv != null) {
						vv.setVisibility(View.VISIBLE);
					} // if
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					} // if
				} else {
					if (vhdv != null) {
						vhdv.setVisibility(View.GONE);
					} // if
					if (vv != null) {
						vv.setVisibility(View.GONE);
					} // if
					if (tv != null) {
						tv.setVisibility(View.GONE);
					} // if
				} // if

				vhdv = trackInfoView.findViewById(R.id.year_heading);
				vv = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (vhdv != null) {
						vhdv.setVisibility(View.VISIBLE);
					} // if
					if (vv != null) {
						vv.setVisibility(View.VISIBLE);
					} // if
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					} // if
				} else {
					if (vhdv != null) {
						vhdv.setVisibility(View.GONE);
					} // if
					if (vv != null) {
						vv.setVisibility(View.GONE);
					} // if
					if (tv != null) {
						tv.setVisibility(View.GONE);
					} // if
				} // if

				vhdv = trackInfoView.findViewById(R.id.shoutcast_heading);
				vv = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (vhdv != null) {
						vhdv.setVisibility(View.VISIBLE);
					} // if
					if (vv != null) {
						vv.setVisibility(View.VISIBLE);
					} // if
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					} // if
				} else {
					if (vhdv != null) {
						vhdv.setVisibility(View.GONE);
					} // if
					if (vv != null) {
						vv.setVisibility(View.GONE);
					} // if
					if (tv != null) {
						tv.setVisibility(View.GONE);
					} // if
				} // if

				vhdv = trackInfoView.findViewById(R.id.description_heading);
				vv = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (vhdv != null) {
						vhdv.setVisibility(View.VISIBLE);
					} // if
					if (vv != null) {
						vv.setVisibility(View.VISIBLE);
					} // if
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					} // if
				} else {
					if (vhdv != null) {
						vhdv.setVisibility(View.GONE);
					} // if
					if (vv != null) {
						vv.setVisibility(View.GONE);
					} // if
					if (tv != null) {
						tv.setVisibility(View.GONE);
					} // if
				} // if
			} // if

		} else if (id == 3) { // waiting for track info

			// Live streams use MetadataFetchTask unless their URL matches lastBadHtml. Files use
			// AssetMetadataTask for assets and RemoteMetadataTask otherwise. With no item, a
			// posted task removes the wait and reports the failure.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastHtml(item.url)) {
						pendingTrackInfoItem = item;
						// Shows the info; a failing URI is remembered in lastBadHtml so another
						// attempt is not made.
						MetadataFetchTask streamTask = new MetadataFetchTask(new Audio233732FetchListener(this, item));
						metadataTask = streamTask;
						streamTask.execute(new String[]{item.url});
					} else {
						// Getting the metadata failed earlier, so don't try again
						showTrackInfo(item, TrackMetadata.empty());
					} // if

				} else {
					pendingTrackInfoItem = item;
					// Shows the info with the file's tags (artist, album, year).
					TrackInfoListener completeHandler = new Audio233732TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(completeHandler);
						metadataTask = assetTask;
						try {
							String assetFileName = item.url;
							String assetPath = playlist != null ? playlist.folder
									: "Audio233732/playlist_716162_245788_233732";
							// Asset path example: folder "F" and URL "a.mp3" give "F/a.mp3"; with
							// an empty folder it is just "a.mp3".
							String fullPath = assetPath != null && !"".equals(assetPath)
									? assetPath + "/" + assetFileName : assetFileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							// The removal is posted, so it runs after this onPrepareDialog call
							// for dialog 3 has returned; the info is shown without tags.
							if (handler != null) {
								handler.post(new Audio233732ShowTrackInfoTask(this, item));
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(completeHandler);
						metadataTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					} // if
				} // if

			} else if (handler != null) {
				// Nothing to fetch: the wait dialog is removed and a toast tells the info can't be had
				handler.post(new Audio233732UnableToGetInfoTask(this));
			} // if
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes every time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Fill in current modes
		MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
		if (modeMenu != null) {
			SubMenu sub = modeMenu.getSubMenu();
			if (sub != null) {
				// Only SEQUENTIAL checks "off"; any other mode checks "on".
				boolean isShuffleOff = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
				int mode = isShuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = sub.findItem(mode);
				if (item != null) {
					item.setChecked(true);
				}
			}
		} // if

		modeMenu = menu.findItem(R.id.repeat_mode);
		if (modeMenu != null) {
			SubMenu sub = modeMenu.getSubMenu();
			if (sub != null) {
				int checkId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					checkId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					checkId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkId = R.id.repeat_mode_all;
					break;

				default:
					checkId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = sub.findItem(checkId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types from requestSoundPermissionAndSet, so each case
		// maps to its RingtoneManager type. Denial or an empty result does nothing.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared for every code, including denials and codes handed to
		// super.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists reload. EXPANDED expands again from resources, and SAVED loads
		// the saved file if it is under a day old.
		if (playlistExpandable) {

			AdManager.onActivityRestart();

			PlaylistStatus status = Audio233732_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			} // if
		} // if
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept for a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those onCreate reads; LastBad7Html in particular is spelled the same in
		// both places.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog; otherwise the last stored value is kept
		// and not written.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("PendingPermissionType", pendingSoundType);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Re-reads the player type, binds the audio service once, registers the three receivers
		// and then syncs the seek bar.
		super.onStart();

		// Get the current player type
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Both flags are checked, so a bind still in progress is not repeated.
		if (!serviceBound && !serviceBindRequested) {

			// Bind to the audio service
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.melvitec.birdsong.international.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} // if

		// Receive what the audio service is doing
		if (audioServiceReceiver == null) {
			// Service state, position, now-playing text, track change and error broadcasts all go
			// to AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.melvitec.birdsong.international.broadcast.STATE_CHANGED");
			filter.addAction("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED");
			filter.addAction("com.melvitec.birdsong.international.broadcast.TRACK_CHANGED");
			filter.addAction("com.melvitec.birdsong.international.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
			} // if
		} // if

		// Create a receiver for ringtone operations
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.melvitec.birdsong.international.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, ringtoneFilter);
			} // if
		} // if

		// Create a receiver for playlist manager operations
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, playlistFilter);
			} // if
		} // if

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless a save is already running, cancels the cache
		// refresh, unbinds, unregisters the receivers and drops cached views.
		super.onStop();

		// Make sure the playlist has been saved
		if (playlistExpandable && !Audio233732_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Release the binding to the audio service
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		} // if

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		} // if
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		} // if
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		} // if

		// Invalidate these references; they are looked up again when needed
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int newToolbarColor) {
		// A vibrant color of -1 leaves the control bar background alone; the toolbar color still
		// goes to applyThemeColors, where -1 means the theme default.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout mcLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (mcLayout != null) {
				mcLayout.setBackgroundColor(toolbarColor);
			}
		} // if

		applyThemeColors(newToolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the results of the set ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Results of the set operation are not reported to the user
			if ("com.melvitec.birdsong.international.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melvitec.birdsong.international.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Playlist manager notifications
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's playlist with the stored modes;
			// NOT_LOADED expands from resources; SAVED is ignored; an ERROR with ERROR_EXPANDING
			// stops the animation.
			String action = intent.getAction();

			if ("com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it checks whether the service
				// is empty or holds the old tracks; only then does it receive the new playlist.
				boolean serviceMatches = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio233732_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					refreshModeButtons();
					// The loaded playlist is saved right back through the manager.
					savePlaylist();

					if (serviceMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// A paused service on this playlist restarts the time blink, matching the
					// Paused broadcast handling.
					if ((audioService != null) && (isPlayingPlaylist()) &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						showBlinkingTime();
					}
				}

			} else if ("com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so expand it from the app's resources
				expandPlaylist();
			} else if ("com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same as LOADED without the save, since the expand request already asked the
				// manager to save.
				boolean serviceMatches = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist()
						.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio233732_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					refreshModeButtons();

					if (serviceMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// We're no longer expanding, so stop the refresh animation
				stopRefreshAnimation();
			} else if ("com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING has a reaction; the animation stops because no expansion
				// result will follow.
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
			// Cache notifications need no handling here
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent inIntent)
		{
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another playlist's state never changes these controls.
			String action = inIntent.getAction ();

			if (isPlayingPlaylist ())
			{
				if ("com.melvitec.birdsong.international.broadcast.STATE_CHANGED".equals (action))
				{
					// Unknown or missing state names end the handling early, and the list is not
					// redrawn then.
					String stateName = inIntent.getStringExtra ("com.melvitec.birdsong.international.extra.STATE");
					inIntent.getIntExtra ("com.melvitec.birdsong.international.extra.PLAYER_TYPE", 0);

					// A missing or unknown STATE name is ignored.
					if (stateName == null)
					{
						return;
					}
					AudioService.PlaybackState playbackState;
					try
					{
						playbackState = AudioService.PlaybackState.valueOf (stateName);
					}
					catch (IllegalArgumentException e)
					{
						return;
					}
					switch (playbackState)
					{
					case Preparing:

						// Show the title of the upcoming track
						if (audioService != null)
						{
							// Preparing shows the new title, the pause button and a steady time
							// reset to 0:00 until position updates arrive.
							setTrackTitle (audioService.getCurrentTitle());
						} // if

						// Preparing shows the pause button and the time, which blinks only while
						// paused.
						updatePlayPauseVisibility (true);
						stopBlink ();

						// Reset the seek bar until we receive updated information
						if (seekBar != null)
						{
							seekBar.setProgress (0);
						} // if

						setCurrentTimeText ("0:00");
						break;

					case Stopped:
						// Stopped zeroes the bar, shows play and stops the blink; the title is
						// cleared unless it already reads "no track".
						resetSeekBar ();
						updatePlayPauseVisibility (false);
						stopBlink ();

						// Don't change the title if it's already been set to "No track"
						if (statusText != null && !statusText.equals (getString (R.string.no_track)))
						{
							setTrackTitle ("");
						} // if
						break;

					case Playing:
						// Playing resyncs the bar, which restarts the progress loop, and shows
						// pause.
						updateSeekBar ();
						updatePlayPauseVisibility (true);
						stopBlink ();
						break;

					case Paused:
						updatePlayPauseVisibility (false);
						showBlinkingTime ();
						break;

					default:
						// Do nothing
						break;
					} // switch

					// Update the display
					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
					} // if
				}

				else if ("com.melvitec.birdsong.international.broadcast.POSITION_CHANGED".equals (action))
				{
					// Update playback position
					if (seekBar != null)
					{
						// A missing position reads as 0.
						int position = inIntent.getIntExtra ("com.melvitec.birdsong.international.extra.SEEK_POSITION", 0);
						seekBar.setProgress (position);
						setCurrentTimeText (TimeFormatter.format (position));
					} // if
				}

				else if ("com.melvitec.birdsong.international.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
				{
					// Empty text becomes the "no track" string. Non-empty text arriving while
					// stopped is blanked, unless the title already reads "no track".
					String newText = inIntent.getStringExtra ("com.melvitec.birdsong.international.extra.NOW_PLAYING_TEXT");
					if (newText == null || newText.length () == 0)
					{
						newText = getString (R.string.no_track);
					} // if
					else
					{
						// Keep the display cleared while stopped
						if (audioService != null &&
								audioService.getPlaybackState () == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals (getString (R.string.no_track)))
						{
							newText = "";
						} // if
					} // if

					setTrackTitle (newText);
				}

				else if ("com.melvitec.birdsong.international.broadcast.ERROR".equals (action))
				{
					// Error messages from the service replace the title; a null message changes
					// nothing.
					String message = inIntent.getStringExtra ("com.melvitec.birdsong.international.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle (message);
					} // if
				} // if
			} // if
		}
	} // AudioServiceReceiver

	/**
	 * Refreshes the cache status of the items in the playlist
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * doInBackground and onPostExecute dereference it, so it has to be assigned before
		 * execute().
		 */
		Audio233732 activity;

		/**
		 * Walks each track on a background thread and reports whether any cache entry changed.
		 * Completed entries are un-marked unless caching is enabled and the file exists. Queued
		 * entries resume when auto-download is on. The current track's state is set to match the
		 * service.
		 */
		@Override
		protected final Boolean doInBackground(Object... none) {
			boolean sendUpdateNotification = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean clearComplete = CachePreferences.isCacheEnabled();
				boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService
							.getPlaylist());
					// curItem is AudioItem.empty() when another playlist is playing; itemIsPlaying
					// is only used together with isPlayingSamePlaylist, so it has no effect then.
					AudioItem curItem = isPlayingSamePlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop also ends when the task is cancelled, as onStop does.
					for (int idx = 0; idx < trackCount && !isCancelled(); ++idx) {

						AudioItem audioItem = activity.playlist.getItem(idx);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean itemIsPlaying = audioItem.isSameTrack(curItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.complete
										&& !(clearComplete && activity.isCacheFileReady(uri))) {
									activity.audioCacheService.setComplete(uri, false);
									sendUpdateNotification = true;
								}

								// Check for items that need to be revived
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads restart only for downloadable files that are
								// not live streams.
								if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.url, false,
												false);
									}
								} else if (((status == CacheItem.CacheState.PLAYING)
										|| (status == CacheItem.CacheState.STREAMING))
										&& (!isPlayingSamePlaylist || !itemIsPlaying)) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									sendUpdateNotification = true;
								}
							}

							// The current track gets STREAMING or PLAYING by the service's mode,
							// or PAUSED; a stopped service leaves its state as it was.
							if (isPlayingSamePlaylist && itemIsPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										sendUpdateNotification = true;
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										sendUpdateNotification = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									sendUpdateNotification = true;
								}
							}
						}
					}
				} else {

					// Without the audio service only the completed states can be checked
					int trackCount = activity.playlist.size();
					for (int idx = 0; idx < trackCount && !isCancelled(); ++idx) {

						AudioItem audioItem = activity.playlist.getItem(idx);
						if (audioItem != null) {
							String uri = audioItem.url;

							if ((activity.audioCacheService.hasItem(uri))
									&& (activity.audioCacheService.getItem(uri).complete)
									&& !(clearComplete && activity.isCacheFileReady(uri))) {
								activity.audioCacheService.setComplete(uri, false);
								sendUpdateNotification = true;
							} // if
						} // if
					}
				}
			}

			// true tells onPostExecute to redraw the list.
			return new Boolean(sendUpdateNotification);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updateUI) {
			// Runs on the main thread and redraws only if the task was not cancelled, something
			// changed and the list still exists.
			if (!isCancelled() && updateUI && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} // if
			}
		}

	} // CacheRefreshTask
}
