/*
 * Runs sound playback as a service driven by intent actions: onStartCommand maps each action
 * string to a play, pause, skip, stop, rewind, URL or conditional play/pause call on the
 * AudioService base class, and the get*Action methods hand the same strings back to it. When the
 * player is prepared and no pause is pending, the state becomes Playing, the notification shows
 * the title, and the player starts. Most lifecycle hooks are left empty, so progress, track
 * changes, skips and releases trigger no extra work here.
 */
package com.melvitec.birdsong.international;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	public static final String ACTION_PLAY = "com.melvitec.birdsong.international.soundboard.action.PLAY";
	public static final String ACTION_PAUSE = "com.melvitec.birdsong.international.soundboard.action.PAUSE";
	public static final String ACTION_STOP = "com.melvitec.birdsong.international.soundboard.action.STOP";
	public static final String ACTION_SKIP = "com.melvitec.birdsong.international.soundboard.action.SKIP";
	public static final String ACTION_REWIND = "com.melvitec.birdsong.international.soundboard.action.REWIND";
	public static final String ACTION_URL = "com.melvitec.birdsong.international.soundboard.action.URL";
	public static final String ACTION_PLAY_IF_PAUSED = "com.melvitec.birdsong.international.soundboard.action.PLAY_IF_PAUSED";
	public static final String ACTION_PAUSE_IF_PLAYING = "com.melvitec.birdsong.international.soundboard.action.PAUSE_IF_PLAYING";

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onProgress(String filename, long progress) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// With a pause pending, the base class handles the prepared player, so playback is not
		// started and the notification is not set to playing here.
		if (pausePending) {
			super.onPrepared(mp);
			return;
		}
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent can be null when the system restarts the service; such a start, like any
		// unrecognised action, does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause(true);
			} else if (ACTION_SKIP.equals(action)) {
				skip();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_REWIND.equals(action)) {
				rewind();
			} else if (ACTION_URL.equals(action)) {
				playUrl(intent);
			} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
				pauseIfPlaying();
			} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY tells the system not to recreate the service after it is killed unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	final int getStoppedCode() {
		return 1;
	}

	@Override
	final int getPausedCode() {
		return 2;
	}

	@Override
	protected final void onReleased() {
	}

	@Override
	protected final void onSkipped() {
	}

	@Override
	protected final void onTrackChanged(String filename) {
	}

	@Override
	final void ensureFocus() {
		// Focus is requested only when not already held and a helper exists; a refused request
		// leaves audioFocus unchanged, so the next call asks again.
		if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
				&& audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
			audioFocus = AudioFocus.Focused;
	}

	@Override
	public final String getPlayAction() {
		return ACTION_PLAY;
	}

	@Override
	public final String getPauseAction() {
		return ACTION_PAUSE;
	}

	@Override
	public final String getStopAction() {
		return ACTION_STOP;
	}

	@Override
	public final String getSkipAction() {
		return ACTION_SKIP;
	}

	@Override
	public final String getRewindAction() {
		return ACTION_REWIND;
	}

	@Override
	final void play(Intent intent) {
		// Playing again while already playing restarts the sound from the beginning
		if (playbackState == PlaybackState.Playing && player != null
				&& player.supports(AudioPlayer.Operation.SEEK_TO)) {
			player.seekTo(0);
		}
		// The base play runs in every case, whether or not the seek above happened.
		super.play(intent);
	}

}
