/*
 * Drives the Audio233682 player screen end to end under Robolectric: list display, playback
 * controls, seek bar, paused-time blinking, shuffle and repeat modes, ringtone permission prompts,
 * sharing and the track-info dialog. Each test gets a fresh Device from setUp, and open() stores
 * the screen that the other helpers act on. Every UI helper follows its action with
 * device.runServices(), so the AudioService and any services started along the way have run before
 * the assertions. Tests that change a track point it at a local HTTP server or edit the adapter's
 * items after opening.
 */
package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The first player screen, opened from the launcher as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio233682Test {
    /**
     * The Robolectric application, whose shadow grants permissions, holds started services and
     * answers RingtoneManager lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private AudioService service;
    private Audio233682 screen;

    /**
     * Each test starts from a new Device; service is that device's AudioService, so state from one
     * test does not carry into the next.
     */
    @Before
    public void setUp() {
        device = new Device();
        service = device.service;
        // the device's media store, where the ringtone service adds its copies
        Robolectric.setupContentProvider(AudioServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Opens the screen through the Device, as the launcher would; calling it again after finish()
     * gives a fresh instance.
     */
    private void open() throws Exception {
        screen = (Audio233682) device.open(Audio233682.class.getName());
    }

    private View row(int position) {
        return Device.row(screen, position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view, then runs the services so any playback change and the screen's update are in
     * place before the test checks them.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        device.runServices();
    }

    /**
     * Picks an options-menu item by id through the activity shadow, then runs the services.
     */
    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        device.runServices();
    }

    /**
     * Chooses a row's context-menu entry by its title string resource.
     */
    private void contextMenu(int position, int titleRes) throws Exception {
        Device.contextMenu(row(position), titleRes);
        device.runServices();
    }

    /**
     * Presses the positive button of the newest dialog; the cast means this works only when that
     * dialog is a support-library AlertDialog.
     */
    private void confirm() throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.runServices();
    }

    /**
     * Three items are expected; rows 0 and 2 show the title and description built from the track
     * arrays.
     */
    @Test
    public void listsThePlaylistItsManagerExpanded() throws Exception {
        open();
        // expanded from the track arrays, then saved, by the manager
        assertEquals(PlaylistStatus.SAVED, Audio233682_PlaylistManager.getStatus(screen));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        assertEquals("Song of track 3", ((TextView) row(2).findViewById(R.id.row_description)).getText());
    }

    /**
     * Track 2 lasts 65000 ms, which TimeFormatter turns into 65 s, that is 65 / 60 = 1 and 65 % 60
     * = 5, giving "1:05"; tapping the row must also swap pause for play and mark row 1.
     */
    @Test
    public void tapPlaysThatTrack() throws Exception {
        open();
        row(1).performClick();
        device.runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track 2", service.getCurrentTitle());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    /**
     * Play with no track chosen starts the first track; after the stop menu item, the current-time
     * label must go back to "0:00".
     */
    @Test
    public void playPauseAndStop() throws Exception {
        open();
        click(R.id.play);
        assertEquals("Track 1", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPrevious() throws Exception {
        open();
        click(R.id.play);
        click(R.id.next);
        assertEquals("Track 2", service.getCurrentTitle());
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", service.getCurrentTitle());
    }

    /**
     * The seek bar's max is the track length in ms; the change listener is called directly with
     * fromUser true and the main looper is idled, so 30000 ms must reach the service and show as
     * "0:30".
     */
    @Test
    public void seekBarMovesThePlaybackAndTheTime() throws Exception {
        open();
        click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Device.idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    /**
     * While paused, the visibility read 500 ms in must differ from the one read 500 ms later; once
     * playing again, after 1500 ms the label must be visible.
     */
    @Test
    public void timeBlinksWhilePausedOnly() throws Exception {
        open();
        click(R.id.play);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * The modes are read from Audio233682_PlaylistManager's current playlist after finish() and a
     * second open(), so they must have been stored outside the first activity.
     */
    @Test
    public void shuffleAndRepeatModesAreKeptAcrossARestart() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.finish();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio233682_PlaylistManager.getCurrentPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio233682_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    /**
     * One shuffle click turns shuffle on; repeat is clicked twice to reach "all songs", and a
     * third click must bring it back to OFF.
     */
    @Test
    public void indicatorButtonsToggleShuffleAndCycleRepeat() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    /**
     * With the write-settings app op set to MODE_ERRORED, confirming the ringtone prompt must
     * start ACTION_MANAGE_WRITE_SETTINGS for a result; once the op is allowed and that result
     * comes back, the screen asks for storage with request code 1, and granting it must set the
     * default ringtone.
     */
    @Test
    public void ringtoneAfterTheSettingsAndStoragePrompts() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        confirm();
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        device.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * With storage granted up front and the write-settings op left at its default, the
     * notification sound is set straight from the context menu, with no dialog to confirm.
     */
    @Test
    public void notificationSoundWithThePermissionsHeld() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Because a rationale is due, a storage explanation dialog is confirmed first, and the request
     * uses code 3; the permission result then goes to an activity rebuilt from the saved state,
     * which must still set the alarm sound.
     */
    @Test
    public void alarmSoundAfterTheStorageExplanationAndARestart() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        confirm();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // the screen turns while the prompt is shown
        Bundle state = new Bundle();
        screen.onSaveInstanceState(state);
        screen = Robolectric.buildActivity(Audio233682.class, screen.getIntent()).setup(state).get();
        device.runServices();
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        device.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Sharing row 0 sends an ACTION_SEND intent whose text names the track.
     */
    @Test
    public void shareATrack() throws Exception {
        open();
        contextMenu(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The file-descriptor transform maps every descriptor to the key "asset", so the shadow
     * retriever returns the artist and year added here for the track's asset; with no album added,
     * the album row must be hidden.
     */
    @Test
    public void trackInfoShowsTheTitleDescriptionAndTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Robin");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("Robin", ((TextView) info.findViewById(R.id.artist_text)).getText());
        assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Song of track 1", ((TextView) info.findViewById(R.id.description_text)).getText());
    }

    /**
     * Tap track 2, then share from the options menu and check that the text names it; the
     * goto_current_track item must answer with the "No current track" toast.
     */
    @Test
    public void optionsShareGoToCurrentTrackAndRefresh() throws Exception {
        open();
        row(1).performClick();
        device.runServices();
        menu(R.id.share);
        assertEquals("Listening to Track 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        // Clicked without runServices, so the refresh action view must still be expanded while the
        // manager's EXPAND intent waits; it must collapse once the services run.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("com.melvitec.birdsong.international.Audio233682.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        device.runServices();
        assertFalse(refresh.isActionViewExpanded());
    }

    /**
     * Showing dialog 3 with no track selected must give the failure toast and leave trackInfoTask
     * null.
     */
    @Test
    public void noTrackToGetInfoFor() throws Exception {
        open();
        screen.showDialog(3);
        Device.idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(screen.trackInfoTask);
    }

    /**
     * With the asset pointing at a file that does not exist, the dialog still shows the title and
     * hides the artist row; nothing is awaited before the check.
     */
    @Test
    public void anUnreadableAssetShowsItsInfoWithoutTags() throws Exception {
        open();
        track(0).url = "missing.ogg";
        contextMenu(0, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /**
     * A local server answers every /7.html request with 404 and counts the requests; row 0 is
     * turned into a stream at that server.
     */
    @Test
    public void aLiveStreamWithABadStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back for the track URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            open();
            track(0).type = AudioItem.Type.STREAM;
            track(0).url = "http://127.0.0.1:" + server.getAddress().getPort();
            contextMenu(0, R.string.audio_context_menu_track_info);
            awaitTrackInfo();
            // The failed status page must leave the stream's URL in lastBadHtml; the second
            // track-info request must not reach the server again, but the dialog must still open.
            assertEquals(track(0).url, screen.lastBadHtml);
            ShadowDialog.getLatestDialog().cancel();
            contextMenu(0, R.string.audio_context_menu_track_info);
            assertEquals(1, asked.get());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.stop(0);
        }
    }

    /** Waits for the running track-info task, if its result isn't in yet, and for what it posts. */
    private void awaitTrackInfo() throws Exception {
        // get() blocks until the background work ends; Device.idle() then runs onPostExecute,
        // which AsyncTask posts to the main looper.
        TrackInfoTask<?> task = screen.trackInfoTask;
        if (task != null) {
            task.get();
        }
        Device.idle();
    }

    /**
     * The adapter's own item objects, so a test that edits one changes what the screen uses next.
     */
    private AudioItem track(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /**
     * Sets the write-settings app op for this process's uid and package, which decides whether the
     * screen sends the user to the settings page.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }
}
