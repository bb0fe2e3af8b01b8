/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome by broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED or ERROR. Every status change goes through setStatus, which keeps the status in a
 * field and in private shared preferences, so the static getStatus and is* helpers can read it
 * without a service instance. A successful load or expand stores its result in the static
 * currentPlaylist, which later EXPAND and SAVE requests work from. CANCEL is acted on in
 * onStartCommand, before the request queue, by flagging the service and cancelling the active
 * loader or expander.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist task requests in
 * a service on a separate handler thread.
 */
public class Audio233732_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand and read by onHandleIntent on the worker thread, hence volatile.
	 * Nothing in this class resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	// the playlist most recently loaded or expanded
	private static Playlist currentPlaylist = null;

	/**
	 * Read for the STATUS extra of error and not-loaded broadcasts, and by onDestroy, so it must
	 * match the last value passed to setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save and cancelled from onStartCommand or onDestroy, which run on a
	 * different thread from onHandleIntent.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio233732_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio233732_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * within maxAge. A maxAge of zero or less skips the age check. On cancel or failure without an
	 * exception, no status is set here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so age is measured from the start of the request rather than
				// after a slow load.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// check the lastModifiedTime
					final long age = currentTime - loader.timestamp;
					// Example: with the default maxAge of 86400000 and a timestamp 90000000 ms
					// old, age exceeds maxAge, so the status is STALE and null is returned. A
					// timestamp in the future gives a negative age, which is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
	 * the loader. Otherwise the playlist is wrapped in a new loader so that CANCEL and onDestroy
	 * see the save in progress.
	 */
	private void savePlaylist(final Playlist _playlist, final String _fileName) {
		// set current status
		if ((_playlist == null) || (_fileName == null) || "".equals(_fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(_fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier load. onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(_playlist);
			if (loader != null) {
				try {
					loader.save(this, _fileName);
					setStatus(PlaylistStatus.SAVED);
					// broadcast intent
					final Intent intent = new Intent();
					intent.setAction("com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", _fileName);
					sendBroadcast(intent);
				} catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(_fileName, null);
				}
			}
		}
	}

	/* package */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every service instance and by callers in the same process,
		// but it is not persisted.
		return currentPlaylist;
	}

	/*package*/
	static PlaylistStatus getStatus(final ContextWrapper _context) {
		// default / fail return value
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Reads the same preferences file and key that setStatus writes. Returns UNKNOWN when
		// nothing has been stored yet.
		final SharedPreferences prefs = _context.getSharedPreferences("com.melvitec.birdsong.international.Audio233732.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Stored values come from name() in setStatus, so valueOf maps them back to the
				// same constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/*package*/
	static void setCurrentPlaylist(final Playlist _playList) {
		currentPlaylist = _playList;
	}

	/**
	 * Every status change must go through here so the field and the stored copy stay equal.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences("com.melvitec.birdsong.international.Audio233732.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a static reader sees the new status as soon as
				// this returns.
				editor.commit();
			}
		}
	}

	/**
	 * @param _filename   the file from which a playlist was loaded or to which it was saved;
	 *                    null if there is none.
	 * @param _playlistId the id of the playlist being expanded; null if there is none.
	 */
	private void broadcastError(final String _filename, final String _playlistId) {
		// The STATUS extra is taken from the field, so callers call setStatus with the error
		// status before calling this.
		final Intent intent = new Intent();
		intent.setAction("com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name());
		if (_filename != null)
			intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", _filename);
		if (_playlistId != null)
			intent.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", _playlistId);
		sendBroadcast(intent);
	}

	/*package*/
	static boolean isExpanding(final ContextWrapper _context) {
		// True only while an EXPAND request is between its start and its final status.
		boolean expanding = false;
		PlaylistStatus status = getStatus(_context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/*package*/
	static boolean isLoading(final ContextWrapper _context) {
		// EXPANDING also counts as loading here.
		boolean loading = false;
		PlaylistStatus status = getStatus(_context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			loading = true;
		}
		return loading;
	}

	/*package*/
	static boolean isSaving(final ContextWrapper _context) {
		// EXPANDING also counts as saving here, as it does in isLoading.
		boolean saving = false;
		PlaylistStatus status = getStatus(_context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			saving = true;
		}
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// do not cancel the loader while saving
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			// The loader is cancelled by setting its state directly. The expander is cancelled
			// only if it is running or pending.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService delivers one intent at a time on its worker thread, so load, expand and
		// save never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melvitec.birdsong.international.Audio233732.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the file name is checked, so isLoading reports true from the start of
				// the request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAge = intent.getLongExtra("com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent pushBack = new Intent();
							pushBack.setAction("com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_LOADED");
							pushBack.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver calling
							// getCurrentPlaylist gets the new playlist. The status stays FRESH.
							currentPlaylist = playlist;
							pushBack.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(pushBack);
						}
					} else {
						// fallover if not loaded and not cancelled
						final Intent fallover = new Intent();
						fallover.setAction("com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						fallover.addCategory(Intent.CATEGORY_DEFAULT);
						fallover.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name());
						fallover.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(fallover);
					}
				}
			} else if ("com.melvitec.birdsong.international.Audio233732.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist _oldPlaylist = currentPlaylist;
				if (_oldPlaylist != null) {
					// The id is captured here because every later broadcast in this branch reports
					// it.
					final String _playlistId = _oldPlaylist.id;

					// get the resource ids
					final int _numIds = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0);
					final int _titles = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int _desc = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int _tracks = intent.getIntExtra("com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off. A null name still reads the flag, and
					// if the flag is true, savePlaylist rejects the null name with ERROR_SAVING.
					final boolean save = "".equals(fileName)
							? false
							: intent.getBooleanExtra("com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist _playlist = null;
					// A cancel that arrived before this point skips building and returns at once
					// with CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _oldPlaylist.id);
						return;
					} else if (_oldPlaylist != null) {
						Resources rez = this.getResources();
						if (rez != null) {
							// instead of a loader, wrap a PlaylistBuilder around the expanded data
							expander = new Playlist.PlaylistBuilder(_oldPlaylist.id, _oldPlaylist.title);
							if (expander != null) {
								final String[] _ids = rez.getStringArray(_numIds);
								final String[] _newTitles = rez.getStringArray(_titles);
								final String[] _descriptions = rez.getStringArray(_desc);
								final String[] _trackTypes = rez.getStringArray(_tracks);
								expander.creator = _oldPlaylist.creator;
								expander.folder = _oldPlaylist.folder;
								expander.info = _oldPlaylist.info;
								expander.image = _oldPlaylist.image;
								_playlist = expander
										.addTracks(_ids, _newTitles, _descriptions, _trackTypes)
										.build();
							}
						}
					}
					// check for cancellation first, then for error, then success
					if ((expander != null) && expander.isCancelled()) {
						// A cancel during the build reaches here through expander.cancel(), which
						// onStartCommand and onDestroy both call.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _playlistId);
					} else if (_playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, _playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (_playlist != null) {
							final Intent expanded = new Intent();
							expanded.setAction("com.melvitec.birdsong.international.Audio233732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = _playlist;
							expanded.putExtra("com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", _playlist.id);
							sendBroadcast(expanded);
						}
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							// save the playlist
							savePlaylist(_playlist, fileName);
						}
					}
				} else {
					// playlist was null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id or file name to report.
					broadcastError(null, null);
				}
			} else if ("com.melvitec.birdsong.international.Audio233732.PlaylistManager.action.SAVE".equals(action)) {
				// save the current Playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. If nothing has been loaded or expanded
				// yet, it is null and the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME"));
			} else if ("com.melvitec.birdsong.international.Audio233732.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
			// else nothing performed
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so a CANCEL takes effect while an earlier request is
		// still running on the worker thread.
		if (intent != null) {
			// check for cancel
			if ("com.melvitec.birdsong.international.Audio233732.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
