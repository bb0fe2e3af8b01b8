/*
 * Runs MetadataFetchTask against a local HttpServer that serves three status pages, and
 * RemoteMetadataTask against tags stubbed in Robolectric's metadata retriever. Each fetch waits
 * for the task's background work, then drains the main looper so the listener callbacks run before
 * the assertions. Errors are gathered in call order as "code url" strings, and the last metadata
 * delivered is kept in result.
 */
package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info tasks: a live stream's status page (SHOUTcast 7.html) from a server on 127.0.0.1, a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private String base;
    /**
     * One entry per onFetchError call, in call order.
     */
    private final List<String> errors = new ArrayList<>();
    private TrackMetadata result;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the bound port only after
        // the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Six numbers are followed by a title that itself holds commas and an entity; the test
        // expects the whole rest as the title, with &amp; decoded.
        serve("/good/7.html", 200, "<html><body>3,1,7,100,5,128,Dawn chorus, robins &amp; wrens</body></html>");
        serve("/short/7.html", 200, "<html><body>Not a status page</body></html>");
        serve("/letters/7.html", 200, "<html><body>3,x,7,100,5,128,Dawn</body></html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, int code, String body) {
        server.createContext(path, exchange -> {
            // The length header is the UTF-8 byte count, so the body is sent with a fixed length.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private void fetch(String url) throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoTask.FetchListener() {
            @Override
            public void onMetadataFetched(TrackMetadata m) {
                result = m;
            }

            @Override
            public void onFetchError(String html, int code) {
                errors.add(code + " " + html);
            }
        });
        // get() blocks until the background part finishes; the results are delivered on the main
        // looper, which idle() then runs.
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageFieldsAreRead() throws Exception {
        // Only the base is passed, and the page is registered under /good/7.html.
        fetch(base + "/good");
        assertEquals("[]", errors.toString());
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(7, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Dawn chorus, robins & wrens", result.getStreamTitle());
    }

    @Test
    public void badPagesAreRefusedWithTheirCode() throws Exception {
        fetch(base + "/short");
        fetch(base + "/letters");
        // Too few fields and an unregistered path both give -1, and a non-number field gives -3;
        // once the server is stopped the connection fails with -2.
        fetch(base + "/missing");
        server.stop(0);
        fetch(base + "/good");
        assertEquals("[-1 " + base + "/short, -3 " + base + "/letters, -1 " + base + "/missing, -2 "
                + base + "/good]", errors.toString());
        // After these failures the listener's metadata is the shared empty instance.
        assertSame(TrackMetadata.empty(), result);
    }

    @Test
    public void remoteFileTagsReachTheTrackInfoListener() throws Exception {
        String url = base + "/track.ogg";
        // The shadow answers for this URL without a request, so no path on the server is needed.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        // A one-element array lets the anonymous listener store its result.
        TrackInfo[] info = new TrackInfo[1];
        new RemoteMetadataTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo i) {
                info[0] = i;
            }
        }).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dawn", info[0].album);
    }
}
