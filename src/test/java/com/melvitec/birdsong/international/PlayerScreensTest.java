package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The player screens of issues 8 to 10, each opened from its launcher entry: it lists its tracks
 * and plays the one tapped. One row per screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"233684"}, {"233685"}, {"233686"}, {"233689"}, {"233699"},
                {"233702"}, {"233705"}, {"233706"}, {"233707"}, {"233709"},
                {"233711"}, {"233712"}, {"233714"}, {"233716"}, {"233717"},
                {"233719"}, {"233720"}, {"233723"}, {"233727"}, {"233732"},
                {"233735"},
        });
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;

    public PlayerScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // the device's decoder: every track "plays" for a second
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /** Runs what the screen started: its playlist manager's work and the playback service's commands. */
    private void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (service.endsWith("_PlaylistManager")) {
                IntentService manager = Robolectric.buildService(
                        Class.forName(service).asSubclass(IntentService.class)).create().get();
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(manager, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the screen's entry in the launcher and builds the activity that tap starts. */
    private Activity openFromLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(app.getPackageName() + ".Audio" + screen);
        assertTrue("launcher entry", entry >= 0);
        list.performItemClick(null, entry, entry);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    }

    private String[] tracks(String array) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier("Audio" + screen + "_track_" + array, "array", app.getPackageName()));
    }

    private static View row(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsItsTracksAndPlaysTheOneTapped() throws Exception {
        Activity activity = openFromLauncher();
        assertEquals("com.melvitec.birdsong.international.Audio" + screen, activity.getClass().getName());
        runServices();
        String[] titles = tracks("titles");
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals(titles[1], audioService.getCurrentItem().title);
    }

    /** Paused, the elapsed time blinks; playing, it stays shown. */
    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() throws Exception {
        Activity activity = openFromLauncher();
        runServices();
        row(activity, 0).performClick();
        runServices();
        View time = activity.findViewById(R.id.time_current);
        activity.findViewById(R.id.pause).performClick();
        runServices();
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visibility, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
