/*
 * Runs AudioCacheService as the screens use it, against a local HTTP server that serves an
 * eight-byte track, an HTML page and a slow track. Commands go straight to onStartCommand, and
 * runStartedServices then builds and runs each worker IntentService the cache starts, idling the
 * main looper between them so the broadcasts and the status updates they post are delivered.
 * Broadcasts are read back from the application shadow and compared by action suffix. The cancel
 * test runs the downloader on its own thread and uses the slowRest latch to hold the slow response
 * partway.
 */
package com.melvitec.birdsong.international;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache as the screens use it: AudioCacheService started by intents, its loader, saver and
 * downloader run as the system would run them, tracks served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Shared prefix of the cache's action, broadcast and extra names.
	 */
	private static final String A = "com.melvitec.birdsong.international.";
	private static final byte[] TRACK = { 'I', 'D', '3', 1, 2, 3, 4, 5 };

	private HttpServer server;
	private String baseUrl;
	private Application app;
	/**
	 * Holds back the second half of the slow response until the cancel test counts it down.
	 */
	private final CountDownLatch slowRest = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg", TRACK));
		server.createContext("/missing.mp3", exchange -> answer(exchange, "text/html; charset=utf-8",
				"<html>Not here</html>".getBytes("UTF-8")));
		// A response length of 0 makes the server send chunked data, so the client gets four bytes
		// and then waits, up to 10 s, on the latch for the rest.
		server.createContext("/slow.mp3", exchange -> {
			// half the track, then the rest once the test has cancelled
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(TRACK, 0, 4);
				out.flush();
				slowRest.await(10, TimeUnit.SECONDS);
				out.write(TRACK, 4, 4);
			} catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/**
	 * Sends the whole body with its exact length and the given content type.
	 */
	private static void answer(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body)
			throws java.io.IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Send the service a command as a screen does, then run what it starts and deliver the broadcasts. */
	private void command(AudioCacheService service, String action, String extra, String value)
	{
		// Builds the intent as a screen would, aimed at AudioCacheService, and delivers it with
		// startId 1 without going through the system.
		final Intent intent = new Intent(A + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(A + "extra." + extra, value);
		service.onStartCommand(intent, 0, 1);
		runStartedServices();
	}

	/**
	 * Drains started services until none are left: intents for AudioCacheService itself are
	 * skipped, since commands reach it directly, and any other class is built by name, handed its
	 * intent through Device.handle and destroyed. Idling after each one lets its broadcasts reach
	 * the cache, which may start further services that this same loop then picks up.
	 */
	private void runStartedServices()
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
		{
			final String name = next.getComponent().getClassName();
			if ( ! name.equals(AudioCacheService.class.getName()))
			{
				try
				{
					@SuppressWarnings("unchecked")
					final Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(name);
					final ServiceController<? extends IntentService> worker = Robolectric.buildService(cls, next).create();
					Device.handle(worker.get(), next);
					worker.destroy();
				} catch (ClassNotFoundException e)
				{
					throw new AssertionError(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Cache broadcast actions in the order they were sent, with the prefix removed and
	 * STATUS_CHANGE left out, so each test can compare the whole sequence.
	 */
	private List<String> cacheBroadcasts()
	{
		final List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (intent.getAction().startsWith(A + "AudioCache.broadcast.")
					&& ! intent.getAction().endsWith("STATUS_CHANGE"))
			{
				actions.add(intent.getAction().substring((A + "AudioCache.broadcast.").length()));
			}
		}
		return actions;
	}

	/**
	 * The last broadcast with that action, or null when none was sent.
	 */
	private Intent lastBroadcast(String action)
	{
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (intent.getAction().equals(A + "AudioCache.broadcast." + action))
			{
				found = intent;
			}
		}
		return found;
	}

	/**
	 * A missing index is answered with an empty one and LOADED; the download then goes to audio
	 * under the cache directory with identical bytes, and the state becomes DOWNLOADED and
	 * complete.
	 */
	@Test
	public void downloadPutsTheTrackInTheCacheOnce() throws Exception
	{
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// a screen binds and asks for its index: none is saved yet, so an empty one is loaded
		service.requestFile("Audio233682_cache.dat");
		runStartedServices();
		assertEquals("[LOADED]", cacheBroadcasts().toString());

		final String url = baseUrl + "/track.mp3";
		command(service, "DOWNLOAD", "FROM_URI", url);
		assertEquals("[LOADED, DOWNLOADING, DOWNLOADED]", cacheBroadcasts().toString());
		final File file = new File(service.getFilePath(url));
		assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertEquals(file.getPath(), lastBroadcast("DOWNLOADED").getStringExtra(A + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
		assertTrue(service.getItem(url).complete);

		// the same URL again is answered from the cache, without a download
		command(service, "DOWNLOAD", "FROM_URI", url);
		// The second request sends only ALREADY_IN_CACHE with the same path, and the state turns
		// to READY instead of DOWNLOADED.
		assertEquals("[LOADED, DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE]", cacheBroadcasts().toString());
		assertEquals(file.getPath(), lastBroadcast("ALREADY_IN_CACHE").getStringExtra(A + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, service.getStatus(url));
	}

	/**
	 * An answer typed text/html gives a single ERROR naming the type and the URL, the ERROR state,
	 * and neither the file nor its .part file left behind.
	 */
	@Test
	public void anHtmlAnswerIsRefused()
	{
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		final String url = baseUrl + "/missing.mp3";
		command(service, "DOWNLOAD", "FROM_URI", url);

		assertEquals("[ERROR]", cacheBroadcasts().toString());
		final Intent error = lastBroadcast("ERROR");
		assertTrue(error.getStringExtra(A + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(url, error.getStringExtra(A + "extra.FILE"));
		assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(new File(service.getFilePath(url) + ".part").exists());
	}

	/**
	 * The index is saved with one service instance, which is then destroyed; a new instance starts
	 * without the item, and LOAD_CACHE must restore its path, file name and DOWNLOADED state.
	 */
	@Test
	public void saveCacheThenLoadCacheGivesTheSameIndex()
	{
		final ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		final String url = baseUrl + "/track.mp3";
		command(first.get(), "DOWNLOAD", "FROM_URI", url);
		final String path = first.get().getFilePath(url);
		command(first.get(), "SAVE_CACHE", "FILENAME", "Audio233682_cache.dat");
		assertEquals(A + "AudioCache.broadcast.SAVED", shadowOf(app).getBroadcastIntents()
				.get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		first.destroy();

		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		assertFalse(service.hasItem(url));
		command(service, "LOAD_CACHE", "FILENAME", "Audio233682_cache.dat");
		assertEquals("Audio233682_cache.dat", lastBroadcast("LOADED").getStringExtra(A + "extra.FILENAME"));
		assertTrue(service.isCached(url));
		assertEquals(path, service.getFilePath(url));
		assertEquals(new File(path).getName(), service.getFileName(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
	}

	@Test
	public void deleteRemovesTheFile()
	{
		// AsyncTasks then run on the calling thread, so the deletion is complete when command
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		final String url = baseUrl + "/track.mp3";
		command(service, "DOWNLOAD", "FROM_URI", url);
		final File file = new File(service.getFilePath(url));
		assertTrue(file.exists());

		// Deleting must remove the file, report its path in DELETED, drop it from the cache and
		// raise no ERROR.
		command(service, "DELETE", "FROM_URI", url);
		assertFalse(file.exists());
		assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(A + "extra.TO_PATH"));
		assertFalse(service.isCached(url));
		assertNull(lastBroadcast("ERROR"));
	}

	@Test
	public void cancelDownloadStopsIt() throws Exception
	{
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		final String url = baseUrl + "/slow.mp3";
		service.download(url, false, false);
		// download() only starts an intent; the downloader is built from it here so the test can
		// control the thread it runs on.
		final Intent download = shadowOf(app).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		// Its own thread, because the slow response blocks the download halfway.
		final Thread worker = new Thread(() -> Device.handle(downloader, download));
		worker.start();
		// Polls for up to 10 s, idling the main looper so status updates posted by the downloader
		// land, until the cache reports DOWNLOADING.
		for (long end = System.currentTimeMillis() + 10000; service.getStatus(url) != CacheItem.CacheState.DOWNLOADING
				&& System.currentTimeMillis() < end;)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		service.cancelDownload(url);
		// The cancel intent that cancelDownload started is handed to the downloader with startId 2
		// while the worker is still blocked on the slow read.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Releasing the server lets the blocked read finish so the worker can notice the cancel
		// and end; it is then joined for up to 10 s.
		slowRest.countDown();
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		// A cancelled download must leave the CANCELLED state and neither the file nor its .part
		// file.
		assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(new File(service.getFilePath(url) + ".part").exists());
	}
}
