package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The screen that remembers a live stream once its status page was read, and asks it no more. */
@RunWith(RobolectricTestRunner.class)
public class Audio233735Test {
    private Audio233735 screen;

    private String trackInfoTitle() throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // the status page is read in the background, then the dialog is filled on the main thread
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        info.cancel();
        screen.removeDialog(2);
        return title;
    }

    @Test
    public void liveStreamStatusIsReadOnceThenTheItemAloneIsShown() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] page = "<html><body>5,1,9,100,7,128,Robin at dawn</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
            screen = Robolectric.buildActivity(Audio233735.class).setup().get();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (next.getComponent().getClassName().equals(Audio233735_PlaylistManager.class.getName())) {
                    IntentService manager = Robolectric.buildService(Audio233735_PlaylistManager.class, next).create().get();
                    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(manager, next);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            AudioItem item = Audio233735_PlaylistManager.getCurrentPlaylist().getItem(0);
            item.type = AudioItem.Type.STREAM;
            item.url = "http://127.0.0.1:" + server.getAddress().getPort();

            String line = System.getProperty("line.separator");
            assertEquals("Track 1" + line + line + "Robin at dawn", trackInfoTitle());
            assertEquals("Track 1", trackInfoTitle());
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
