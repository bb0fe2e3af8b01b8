package com.melvitec.birdsong.international;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stands in for the device: its decoder, the playback service it binds, and the services a screen starts.
 * Made in a test, it holds for that test.
 */
class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The playback service the screens bind and send their commands to. */
    final AudioService service;

    Device() {
        // the decoder: every track lasts 65 s
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    /** Taps the launcher's entry for that screen class, then starts the screen the tap asks for. */
    Activity open(String screen) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes)).indexOf(screen);
        assertTrue("launcher entry", entry >= 0);
        entries.performItemClick(null, entry, entry);
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    /** Builds the activity the intent names and runs the services it starts. */
    Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        runServices();
        return activity;
    }

    /** Runs the services started so far: the playback service's commands and the IntentServices' work. */
    void runServices() throws Exception {
        idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            if (cls == AudioService.class) {
                service.onStartCommand(next, 0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                handle(Robolectric.buildService(cls.asSubclass(IntentService.class), next).create().get(), next);
            }
            idle();
        }
    }

    /** Runs an IntentService's work, as its worker thread would. */
    static void handle(IntentService service, Intent intent) {
        try {
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Until done, or a second has passed, lets the background work go on and runs what it posts. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** The screen's list row at that position, laid out on a 480 x 800 screen. */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** Long-presses the row and picks the context menu's item with that title. */
    static void contextMenu(View row, int titleRes) {
        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(row.getResources().getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle();
    }
}
