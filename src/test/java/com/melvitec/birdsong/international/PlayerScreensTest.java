package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The player screens, opened from the launcher's entry as a user opens them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"233705"}, {"233706"}, {"233707"}, {"233709"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    public PlayerScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void services() {
        // the device's decoder: every track lasts a second and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    private int resource(String name, String type) {
        return app.getResources().getIdentifier("Audio" + screen + "_" + name, type, app.getPackageName());
    }

    /** Taps the screen's entry in the launcher and builds the activity that the tap starts. */
    private Activity open() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.launcher_titles))
                .indexOf(app.getString(resource("activity_title", "string")));
        list.performItemClick(null, entry, entry);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, started).setup().get();
        runStartedServices(activity);
        return activity;
    }

    /**
     * Runs what the screen started: its playlist manager's requests (worker work, then the
     * broadcasts back to the screen) and the playback service's commands.
     */
    private void runStartedServices(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            if (AudioService.class.isAssignableFrom(target)) {
                service.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(target)) {
                IntentService manager = Robolectric.buildService(target.asSubclass(IntentService.class)).create().get();
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(manager, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysTheTappedOne() throws Exception {
        Activity activity = open();
        String[] titles = app.getResources().getStringArray(resource("track_titles", "array"));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runStartedServices(activity);
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
