package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio233709's own rule: its elapsed time blinks while paused, as on the other screens. */
@RunWith(RobolectricTestRunner.class)
public class Audio233709Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio233709 screen;

    /** Runs what the screen started: its playlist manager's work and the playback service's commands. */
    private void runServices() throws Exception {
        idle(Duration.ZERO);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            if (target == AudioService.class) {
                service.onStartCommand(intent, 0, 1);
            } else {
                IntentService manager = Robolectric.buildService(target.asSubclass(IntentService.class)).create().get();
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(manager, intent);
            }
            idle(Duration.ZERO);
        }
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void timeBlinksWhilePausedOnly() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        screen = Robolectric.buildActivity(Audio233709.class).setup().get();
        runServices();
        click(R.id.play);
        click(R.id.pause);
        assertTrue(service.isPaused());
        View time = screen.findViewById(R.id.time_current);
        idle(Duration.ofMillis(500));
        int shown = time.getVisibility();
        idle(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        click(R.id.play);
        idle(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
