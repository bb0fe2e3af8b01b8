package com.melvitec.birdsong.international;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * The playback service. The player screens bind to it, hand it their playlist and command it with
 * started intents (play a track index, pause, stop, skip, rewind). It plays the playlist's tracks
 * with a MediaPlayer under audio focus and a notification, moves on when a track ends by the
 * playlist's shuffle and repeat modes, and broadcasts each change to the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    enum AudioFocus {
        NoFocus, Focused
    }

    private static final String ACTION = "com.melvitec.birdsong.international.audio.action.";
    private static final String BROADCAST = "com.melvitec.birdsong.international.broadcast.";
    private static final String EXTRA = "com.melvitec.birdsong.international.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The track setAutoPlay(true) starts. */
    public int startIndex;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    private Playlist playlist;
    private AudioItem currentItem;
    private int playerType;
    boolean pausePending;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
    }

    /** Binding only hands out the service: it never acts on the intent's action. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /** Codes of the stopped and paused states for a subclass; the service itself reports none. */
    int getStoppedCode() {
        return 0;
    }

    int getPausedCode() {
        return 0;
    }

    // Hooks for a subclass, called as playback goes on.
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    /** The position (ms) a track had reached when it was paused or left. */
    protected void onProgress(String filename, long progress) {
    }

    protected void onReleased() {
    }

    protected void onSkipped() {
    }

    protected void onTrackChanged(String filename) {
    }

    /**
     * Plays the track at extra TRACK_INDEX (the current one, else the first, when it names none).
     * The track that is paused resumes; the one that is playing or preparing goes on.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        playlist.setCurrentIndex(index);
        pausePending = false;
        if (!AudioItem.isSameTrack(playlist.getCurrentItem(), currentItem) || isStopped()) {
            playCurrentItem();
        } else if (isPaused()) {
            // a paused player is still prepared: it starts again as when it was first prepared
            ensureFocus();
            onPrepared(player);
        }
    }

    /** Plays the playlist's item with the intent's URL (its data). */
    void playUrl(Intent intent) {
        int index = playlist != null ? playlist.indexOfUrl(intent.getDataString()) : -1;
        if (index >= 0) {
            playlist.setCurrentIndex(index);
            playCurrentItem();
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    /** Pauses the playing track; an explicit pause (abandonFocus) also gives the audio focus back. */
    void pause(boolean abandonFocus) {
        if (isPlaying()) {
            player.pause();
            onProgress(currentItem.url, player.getCurrentPosition());
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            stopForeground(false);
        } else if (playbackState == PlaybackState.Preparing) {
            pausePending = true;
        }
        if (abandonFocus && audioFocus == AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    void stop() {
        if (hasTrack()) {
            onProgress(currentItem.url, player.getCurrentPosition());
        }
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        if (audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NoFocus;
        }
        stopSelf();
    }

    /** Plays the next track in play order; past the last one only when repeating all tracks. */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            onSkipped();
            playCurrentItem();
        }
    }

    /** Plays the previous track in play order. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            playCurrentItem();
        }
    }

    void ensureFocus() {
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void startPlayer() {
        player.start();
        onPlaybackStarted();
    }

    private void playCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        releasePlayer();
        pausePending = false;
        currentItem = item;
        onTrackChanged(item.url);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        ensureFocus();
        player = new AudioPlayer(item.type.isLiveStream());
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setPlaybackState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // a missing asset or file, or a URL the player refuses
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            onReleased();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pausePending) {
            pausePending = false;
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            stopForeground(false);
            return;
        }
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** A finished track is followed by the next in play order (or itself under ONE_TRACK), else playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        stop();
        sendBroadcast(newBroadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.audio_unable_to_play, getCurrentTitle())));
        return true;
    }

    /** Another app took the focus: playback pauses and waits for it to come back. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
        } else {
            audioFocus = AudioFocus.NoFocus;
            pauseIfPlaying();
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        sendBroadcast(newBroadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private Intent newBroadcast(String name) {
        return new Intent(BROADCAST + name).setPackage(getPackageName());
    }

    /** Shows the text in the service's notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With auto-play the service starts the track at startIndex, unless a track is loaded. */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay && playlist != null && isStopped()) {
            playlist.setCurrentIndex(startIndex);
            playCurrentItem();
        }
    }

    public String getCurrentTitle() {
        return currentItem != null ? currentItem.title : null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A prepared track is loaded: it plays or is paused. */
    public boolean hasTrack() {
        return player != null && (isPlaying() || isPaused());
    }

    /** The position in ms, -1 with no track loaded. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 with no track loaded. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack() && player.supports(AudioPlayer.Operation.SEEK_TO)) {
            player.seekTo(position);
            sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** The current track comes over the network: a live stream or a remote file. */
    public boolean isStreaming() {
        return currentItem != null && (currentItem.type.isLiveStream() || currentItem.isDownloadable());
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
