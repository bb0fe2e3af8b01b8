/*
 * Checks that the Audio233735 screen reads a live stream's status page only once. The first
 * track-info request fetches /7.html from a local server and shows the stream title under the
 * item's title; a second request for the same item must show the item's title alone without a new
 * request.
 */
package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The screen that remembers a live stream once its status page was read, and asks it no more. */
@RunWith(RobolectricTestRunner.class)
public class Audio233735Test {
    private Audio233735 screen;

    /**
     * Opens the track info for row 0, waits until the newest dialog is a support-library
     * AlertDialog, reads its title text, then closes it.
     */
    private String trackInfoTitle() throws Exception {
        Device.contextMenu(Device.row(screen, 0), R.string.audio_context_menu_track_info);
        // the status page is read in the background, then the dialog is filled on the main thread
        Device.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        info.cancel();
        // Removing dialog 2 after cancelling means the next request builds a new dialog instead of
        // reusing this one.
        screen.removeDialog(2);
        return title;
    }

    @Test
    public void liveStreamStatusIsReadOnceThenTheItemAloneIsShown() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // The page's comma-separated body ends in the stream title, which is the part the
            // title check depends on.
            byte[] page = "<html><body>5,1,9,100,7,128,Robin at dawn</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            screen = (Audio233735) new Device().open(Audio233735.class.getName());
            AudioItem item = Audio233735_PlaylistManager.getCurrentPlaylist().getItem(0);
            item.type = AudioItem.Type.STREAM;
            item.url = "http://127.0.0.1:" + server.getAddress().getPort();

            String line = System.getProperty("line.separator");
            // The first title is the item's title and the stream title joined by two platform line
            // separators; the second has only the item's title, and the server has still been
            // asked once.
            assertEquals("Track 1" + line + line + "Robin at dawn", trackInfoTitle());
            assertEquals("Track 1", trackInfoTitle());
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
