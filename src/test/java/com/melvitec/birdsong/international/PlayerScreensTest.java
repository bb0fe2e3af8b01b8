/*
 * Parameterized tests that run once for each listed player screen. Each run opens Audio<number>
 * through its launcher entry using Device and checks that the list rows show that screen's track
 * titles. It then checks that tapping a row makes the bound playback service play that track, and
 * that the elapsed-time view blinks only while paused.
 */
package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The player screens, each opened from its launcher entry: it lists its tracks
 * and plays the one tapped. One row per screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * One row per screen number. The report names each run Audio<number>, and the same number
     * picks both the activity class and its track resource arrays.
     */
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
    private Device device;

    public PlayerScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // A new Device per test, so the decoder stub and the service it binds do not carry over
        // between tests.
        device = new Device();
    }

    private Activity openFromLauncher() throws Exception {
        return device.open(app.getPackageName() + ".Audio" + screen);
    }

    /**
     * Looks up the string array Audio<screen>_track_<array> by name at run time, because each
     * screen has its own arrays.
     */
    private String[] tracks(String array) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier("Audio" + screen + "_track_" + array, "array", app.getPackageName()));
    }

    @Test
    public void listsItsTracksAndPlaysTheOneTapped() throws Exception {
        Activity activity = openFromLauncher();
        assertEquals("com.melvitec.birdsong.international.Audio" + screen, activity.getClass().getName());
        String[] titles = tracks("titles");
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) Device.row(activity, i).findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }

        // Row 1 holds the second track. The click only starts the service, so runServices must
        // deliver the command before the state is checked.
        Device.row(activity, 1).performClick();
        device.runServices();
        assertEquals(AudioService.PlaybackState.Playing, device.service.getPlaybackState());
        assertEquals(titles[1], device.service.getCurrentItem().title);
    }

    /** Paused, the elapsed time blinks; playing, it stays shown. */
    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() throws Exception {
        Activity activity = openFromLauncher();
        Device.row(activity, 0).performClick();
        device.runServices();
        View time = activity.findViewById(R.id.time_current);
        activity.findViewById(R.id.pause).performClick();
        device.runServices();
        // The visibility right after pausing is recorded; 500 ms later the blink must have changed
        // it.
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visibility, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        device.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Once playing again, the view must be visible after another 500 ms.
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
