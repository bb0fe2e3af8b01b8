/*
 * Robolectric tests that drive the playback service with the same start-command intents the player
 * screens send. Each test then checks the service's state, the playlist's current index and the
 * broadcasts it sends. bind() creates the service, takes it from its binder, and hands it the
 * playlist with autoplay off. send() and play() deliver commands and then drain the main looper,
 * so posted callbacks and broadcasts have run before any assertion. The ringtone tests run
 * SetRingtoneService's work directly against a fake MediaStore provider that records the rows
 * inserted into it.
 */
package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback service driven as the player screens drive it, its soundboard variant, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes that the extra names, broadcast actions and ringtone-service keys are built from;
     * each use appends the last part, e.g. EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.melvitec.birdsong.international.extra.";
    private static final String BROADCAST = "com.melvitec.birdsong.international.broadcast.";
    private static final String RINGTONE = "com.melvitec.birdsong.international.SetRingtoneService.";
    /**
     * Asset folder of the test playlist; the same key is passed to SetRingtoneService as its audio
     * folder.
     */
    private static final String FOLDER = "Audio233682/playlist_716162_245788_233682";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test; aPauseWhileTheTrackPreparesKeepsItPaused swaps in a provider whose
     * second MediaInfo argument delays preparation by 100 ms.
     */
    @Before
    public void decoder() {
        // the device's decoder: every track lasts a second and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The screen's playlist, built as Audio233682 builds it: three asset tracks. */
    private Playlist playlist() {
        // The playlist is built from four parallel resource arrays: files, titles, descriptions
        // and types. The tests rely on its tracks being titled "Track 1" and up, with files
        // track1.ogg and up.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = FOLDER;
        return builder.fromResources(app, R.array.Audio233682_track_files, R.array.Audio233682_track_titles,
                R.array.Audio233682_track_descriptions, R.array.Audio233682_track_types).build();
    }

    /** Binds as the screens bind (the START intent, the binder's service reference) and hands over the playlist. */
    private <S extends AudioService> S bind(Class<S> serviceClass, Playlist playlist) {
        // Robolectric's create() runs only onCreate for this intent; no onStartCommand follows, so
        // the service gets its playlist and settings only from the setters below.
        Intent intent = new Intent("com.melvitec.birdsong.international.audio.action.START", null, app, serviceClass);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        IBinder binder = Robolectric.buildService(serviceClass, intent).create().get().onBind(intent);
        // The binder exposes the service through serviceReference. get() yields the instance built
        // above, cast to the subclass the caller asked for.
        @SuppressWarnings("unchecked")
        S service = (S) ((ServiceBinder) binder).serviceReference.get();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        // Autoplay is off, so playback starts only from the test's own play commands.
        service.setAutoPlay(false);
        return service;
    }

    /**
     * Calls onStartCommand directly, with flags 0 and start id 1, instead of going through
     * startService. It then idles the main looper, so the prepare callbacks, state changes and
     * broadcasts that the command posts are done before the caller asserts.
     */
    private void send(AudioService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(AudioService service, String action) {
        send(service, new Intent(action, null, app, service.getClass()));
    }

    /**
     * Uses the service's own play action, so the soundboard subclass receives its variant of the
     * action; the index travels in TRACK_INDEX.
     */
    private void play(AudioService service, int index) {
        send(service, new Intent(service.getPlayAction(), null, app, service.getClass())
                .putExtra(EXTRA + "TRACK_INDEX", index));
    }

    /**
     * Scans the recorded broadcasts from newest to oldest, so the latest one with that action is
     * returned. It returns null if none was sent.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * The STATE_CHANGED broadcast must carry the same state name, and an item that isSameTrack as
     * the playlist item at that index.
     */
    private void assertState(AudioService service, AudioService.PlaybackState state, int index) {
        assertEquals(state, service.getPlaybackState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        Intent changed = lastBroadcast(BROADCAST + "STATE_CHANGED");
        assertEquals(state.name(), changed.getStringExtra(EXTRA + "STATE"));
        assertTrue(service.getPlaylist().getItem(index)
                .isSameTrack((AudioItem) changed.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
    }

    /**
     * Plays the second track (index 1), seeks to 500 of its 1000 ms, and pauses. It then resumes
     * from the same position and finally stops.
     */
    @Test
    public void playsPausesSeeksAndStopsATrackOfThePlaylist() {
        Playlist playlist = playlist();
        AudioService service = bind(AudioService.class, playlist);

        play(service, 1);
        assertState(service, AudioService.PlaybackState.Playing, 1);
        assertEquals("Track 2", service.getCurrentTitle());
        assertEquals("Track 2", lastBroadcast(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertNotNull(lastBroadcast(BROADCAST + "TRACK_CHANGED"));
        // 1000 is the duration that decoder() makes every track report.
        assertEquals(1000, service.getDuration());
        // The service also writes its state into the playlist object it was given.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        // seekTo is called directly rather than by intent, so the looper is idled by hand before
        // POSITION_CHANGED is read.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getCurrentPosition());
        assertEquals(500, lastBroadcast(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));

        send(service, service.getPauseAction());
        assertState(service, AudioService.PlaybackState.Paused, 1);
        // the Play button sends the current index: the paused track goes on where it was
        play(service, playlist.getCurrentIndex());
        assertState(service, AudioService.PlaybackState.Playing, 1);
        assertEquals(500, service.getCurrentPosition());

        send(service, service.getStopAction());
        assertState(service, AudioService.PlaybackState.Stopped, 1);
        // After stop the service holds no track, and its position reads -1.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
    }

    /**
     * Index 2 is the last of three tracks. With no repeat mode set, a skip keeps playing it. With
     * ALL_TRACKS a skip wraps to 0, and a rewind from 0 wraps back to 2.
     */
    @Test
    public void nextAtTheEndMovesOnOnlyWhenRepeatingAll() {
        AudioService service = bind(AudioService.class, playlist());
        play(service, 2);

        send(service, service.getSkipAction());
        assertState(service, AudioService.PlaybackState.Playing, 2);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getSkipAction());
        assertState(service, AudioService.PlaybackState.Playing, 0);

        send(service, service.getRewindAction());
        assertState(service, AudioService.PlaybackState.Playing, 2);
    }

    @Test
    public void aFinishedTrackIsFollowedByTheNextUntilTheEnd() {
        AudioService service = bind(AudioService.class, playlist());
        play(service, 1);

        // Each track lasts 1000 ms, so idling 1100 ms lets the current one finish. Track 1 is
        // followed by track 2, and when track 2 ends there is no next one, so the state is Stopped
        // with index 2 kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertState(service, AudioService.PlaybackState.Playing, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertState(service, AudioService.PlaybackState.Stopped, 2);
    }

    @Test
    public void losingAudioFocusPauses() {
        AudioService service = bind(AudioService.class, playlist());
        play(service, 0);

        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener of the last focus request recorded by the shadow AudioManager, as the
        // system would on a permanent loss.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertState(service, AudioService.PlaybackState.Paused, 0);
    }

    @Test
    public void aPauseWhileTheTrackPreparesKeepsItPaused() {
        // Tracks now take 100 ms to prepare, so the play command leaves the service in Preparing.
        // The pause arrives before preparation ends; after 200 ms the state must be Paused, not
        // Playing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        AudioService service = bind(AudioService.class, playlist());
        play(service, 0);
        assertState(service, AudioService.PlaybackState.Preparing, 0);

        send(service, service.getPauseAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertState(service, AudioService.PlaybackState.Paused, 0);
        play(service, 0);
        assertState(service, AudioService.PlaybackState.Playing, 0);
    }

    @Test
    public void aMissingTrackStopsWithAnError() {
        // A one-track playlist whose file is not among the assets. Playing it must end in Stopped,
        // with an ERROR broadcast naming the track's title.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("missing", "Missing");
        Playlist playlist = builder.addTracks(new String[]{"none.ogg"}, new String[]{"None"}, new String[]{""},
                new String[]{"asset"}).build();
        AudioService service = bind(AudioService.class, playlist);

        play(service, 0);
        assertState(service, AudioService.PlaybackState.Stopped, 0);
        assertEquals("Unable to play None", lastBroadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void soundboardActions() {
        // SoundboardService takes its own action constants. Playing the current track again
        // restarts it from position 0 instead of resuming.
        AudioService service = bind(SoundboardService.class, playlist());

        play(service, 0);
        assertState(service, AudioService.PlaybackState.Playing, 0);
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        play(service, 0);   // playing again restarts the sound
        assertEquals(0, service.getCurrentPosition());

        send(service, SoundboardService.ACTION_PAUSE_IF_PLAYING);
        assertState(service, AudioService.PlaybackState.Paused, 0);
        send(service, SoundboardService.ACTION_PLAY_IF_PAUSED);
        assertState(service, AudioService.PlaybackState.Playing, 0);
        send(service, SoundboardService.ACTION_SKIP);
        assertState(service, AudioService.PlaybackState.Playing, 1);
        send(service, SoundboardService.ACTION_REWIND);
        assertState(service, AudioService.PlaybackState.Playing, 0);
        // ACTION_URL picks the track by the intent's data URI; track3.ogg is the third file, so
        // the index becomes 2.
        send(service, new Intent(SoundboardService.ACTION_URL, Uri.parse("track3.ogg"), app, SoundboardService.class));
        assertState(service, AudioService.PlaybackState.Playing, 2);
        send(service, SoundboardService.ACTION_PAUSE);
        assertState(service, AudioService.PlaybackState.Paused, 2);
        send(service, SoundboardService.ACTION_STOP);
        assertState(service, AudioService.PlaybackState.Stopped, 2);
    }

    /** The device's MediaStore: it keeps the rows inserted and knows they are audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The rows in insert order. insert returns the row's 1-based position as its id, so the
         * i-th insert gets id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        /** A full store adds no row. */
        boolean full;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returning null stands for a store that refuses the row; the ringtone tests expect
            // SetRingtoneService to answer with its ERROR broadcast.
            if (full) {
                return null;
            }
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as an ogg audio type.
            return "audio/ogg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Points the first playlist item at the given file and sends it with the folder and a
     * RingtoneManager type, using the keys SetRingtoneService reads. Returns the action of the
     * last broadcast: RINGTONE_SET or ERROR.
     */
    private String setRingtone(String url, int type) {
        AudioItem item = playlist().getItem(0);
        item.url = url;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
        intent.putExtra(RINGTONE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
        // buildIntentService(...).create() only creates the service. Calling onHandleIntent here
        // runs the work on this thread, so its results can be checked at once.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() {
        // For each type, the track must be copied into the matching public directory, and one row
        // inserted with DATA set to the copy's path and the matching IS_ flag true. The system
        // default for that type must point at that row.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(RINGTONE + "RINGTONE_SET", setRingtone("track1.ogg", types[i]));
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.ogg");
            assertTrue(copy.length() > 0);
            ContentValues row = store.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
            // The i-th call inserts the (i+1)-th row, so its id is i + 1. For example, the alarm
            // is third and gets id 3.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void aMissingTrackIsNoRingtone() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // A missing asset yields ERROR and leaves the ringtone default unset (null).
        assertEquals(RINGTONE + "ERROR", setRingtone("none.ogg", RingtoneManager.TYPE_RINGTONE));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackTheStoreRefusesKeepsTheDefaultSound() {
        // The first alarm is set normally. With the store full, the second insert returns null,
        // the service reports ERROR, and the alarm default must still be the first one's URI.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        setRingtone("track1.ogg", RingtoneManager.TYPE_ALARM);
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        store.full = true;
        assertEquals(RINGTONE + "ERROR", setRingtone("track2.ogg", RingtoneManager.TYPE_ALARM));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
