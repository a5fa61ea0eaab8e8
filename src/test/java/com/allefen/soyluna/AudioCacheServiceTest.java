/*
 * Drives AudioCacheService the way the screens do, through onStartCommand or startService, against
 * a local HTTP server that serves a 20000-byte WAV and a two-byte HTML page. Workers the service
 * starts are not left to the system. runWorkers takes each started intent off the shadow
 * application and runs FileDownloader, AudioCacheLoader or AudioCacheSaver in place. It then idles
 * the main looper so their broadcasts reach the receiver that listen registered, and tests read
 * the results back with last. Each test starts with tmpdir pointed at the app cache and the index
 * entry cleared from the static registry, and tearDown puts both back.
 */
package com.allefen.soyluna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache jobs, started as the screens start them: intents to AudioCacheService, whose workers
 * are run here the way the system would run them, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Index file name that newService passes to selectCache and that tearDown clears from the
	 * static registry.
	 */
	private static final String INDEX = "audio_cache.dat";
	/**
	 * Body served for /remote.wav; the download test compares the cached file against it byte for
	 * byte.
	 */
	private static final byte[] TRACK = new byte[20000];
	/**
	 * Every broadcast the receiver from listen gets, in arrival order; last scans it, and tests
	 * clear it so they see one command at a time.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Started services that are none of the three cache workers, such as the AudioService PLAY
	 * fired by an autoplay PendingIntent.
	 */
	private final List<Intent> otherStarts = new ArrayList<Intent>();
	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * The tmpdir value from before setUp, restored in tearDown so later tests see the JVM's own
	 * setting.
	 */
	private String oldTmpDir;

	@Before
	public void setUp() throws Exception {
		this.app = RuntimeEnvironment.getApplication();
		// Android points java.io.tmpdir at the app's cache folder when the app starts.
		this.oldTmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", this.app.getCacheDir().getPath());
		// AsyncTasks run at once on the calling thread, so their work is done by the time send
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// With one nonzero byte in the track, a zero-filled file of the right length would fail
		// the assertArrayEquals check in the download test.
		TRACK[100] = 42;
		// Port 0 lets the OS pick a free port; base is built from the port actually bound.
		this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		this.server.createContext("/remote.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// Content-Length is the full track size, so the client reads exactly 20000 bytes.
			exchange.sendResponseHeaders(200, TRACK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(TRACK);
			}
		});
		this.server.createContext("/page.html", exchange -> {
			// A 200 answer with an HTML content type; the refused-download test expects this to
			// end in ERROR just as a 404 does.
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("<p".getBytes());
			}
		});
		this.server.start();
		this.base = "http://localhost:" + this.server.getAddress().getPort();
		// Registered before any service is built, so no broadcast from newService or send is
		// missed.
		this.listen();
	}

	private void listen() {
		final IntentFilter filter = new IntentFilter();
		// The four result actions the service reports; CATEGORY_DEFAULT is added so broadcasts
		// carrying that category still match.
		for (final String action : new String[] { "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR" }) {
			filter.addAction("com.allefen.soyluna.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				AudioCacheServiceTest.this.broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// stop(0) closes the server without waiting for open exchanges.
		this.server.stop(0);
		System.setProperty("java.io.tmpdir", this.oldTmpDir);
		// putCache is static, so without clearing this entry a later test would start with this
		// test's map already registered.
		AudioCacheService.putCache(INDEX, null);
	}

	/**
	 * A new service with the index file selected, as the screens' cache connection does.
	 */
	private AudioCacheService newService() {
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.selectCache(INDEX);
		// selectCache may start loader workers; running them here and then clearing broadcasts
		// leaves only what the test's own commands produce.
		this.runWorkers();
		this.broadcasts.clear();
		return service;
	}

	private void send(final AudioCacheService service, final String action, final String uri, final PendingIntent autoplay) {
		// The intent gets an action, no data and an explicit AudioCacheService component.
		final Intent intent = new Intent("com.allefen.soyluna.AudioCache.action." + action, null, this.app, AudioCacheService.class);
		intent.putExtra("com.allefen.soyluna.extra.FROM_URI", uri);
		// AUTOPLAY is true exactly when a PendingIntent is passed; a null autoplay sends false and
		// a null AUTOPLAY_INTENT.
		intent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", autoplay != null);
		intent.putExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT", autoplay);
		// Flags 0 and start id 1; runWorkers then finishes every job the command started before
		// send returns.
		service.onStartCommand(intent, 0, 1);
		this.runWorkers();
	}

	/**
	 * Runs every started worker and delivers the broadcasts, until nothing more is started.
	 * Other started services are kept in otherStarts.
	 */
	private void runWorkers() {
		// Delivers broadcasts and callbacks already queued before any new start is taken.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// getNextStartedService removes the intent it returns, so each start is handled once and
		// the loop ends when none are left.
		while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
			final String name = intent.getComponent().getClassName();
			if (name.equals(FileDownloader.class.getName())) {
				// The IntentService is built with its intent and onHandleIntent is called on the
				// test thread, not a worker thread, so it has finished when the call returns.
				Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
			}
			else if (name.equals(AudioCacheLoader.class.getName())) {
				Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
			}
			else if (name.equals(AudioCacheSaver.class.getName())) {
				Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
			}
			else {
				this.otherStarts.add(intent);
			}
			// A finished worker may broadcast or start another service; idling here lets that
			// happen before the next intent is taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Returns the latest broadcast with the given action suffix, or null if none arrived since the
	 * list was last cleared.
	 */
	private Intent last(final String action) {
		Intent found = null;
		for (final Intent intent : this.broadcasts) {
			if (("com.allefen.soyluna.AudioCache.broadcast." + action).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void downloadLandsInCacheIsSavedAndReloadedThenAlreadyInCache() throws Exception {
		final String uri = this.base + "/remote.wav";
		final Intent play = new Intent("com.allefen.soyluna.audio.action.PLAY").setClassName(this.app, "com.allefen.soyluna.AudioService");
		final PendingIntent autoplay = PendingIntent.getService(this.app, 1, play, 0);
		this.send(this.newService(), "DOWNLOAD", uri, autoplay);

		final Intent downloaded = this.last("DOWNLOADED");
		assertNotNull(downloaded);
		assertEquals(uri, downloaded.getStringExtra("com.allefen.soyluna.extra.FROM_URI"));
		final File file = new File(downloaded.getStringExtra("com.allefen.soyluna.extra.TO_PATH"));
		// The grandparent check means the cached file sits in a subfolder of the app cache
		// directory, not directly in it.
		assertEquals(this.app.getCacheDir(), file.getParentFile().getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		// The autoplay PendingIntent started AudioService; runWorkers does not run that service
		// and keeps its intent in otherStarts.
		assertEquals("com.allefen.soyluna.audio.action.PLAY", this.otherStarts.get(0).getAction());

		// a new process: the registry is empty and the map comes from the saved file
		AudioCacheService.putCache(INDEX, null);
		// newService selects the index again, so the map has to be read back from the saved index
		// file.
		final AudioCacheService second = this.newService();
		assertTrue(second.isInCache(uri));
		assertEquals(file.getPath(), second.getCachePath(uri));

		// A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE with the same path and sends
		// no DOWNLOADED.
		this.send(second, "DOWNLOAD", uri, null);
		assertEquals(file.getPath(), this.last("ALREADY_IN_CACHE").getStringExtra("com.allefen.soyluna.extra.TO_PATH"));
		assertNull(this.last("DOWNLOADED"));
		// nothing was downloaded, so no download notification is left
		assertNull(shadowOf(second).getLastForegroundNotification());
	}

	@Test
	public void refusedOrHtmlDownloadGivesErrorWithMessage() {
		final AudioCacheService service = this.newService();
		// /missing.wav has no context on the server, which answers 404; /page.html is answered
		// with an HTML type.
		for (final String path : new String[] { "/missing.wav", "/page.html" }) {
			// Cleared for each path so that last("ERROR") cannot return the first path's error.
			this.broadcasts.clear();
			final String uri = this.base + path;
			this.send(service, "DOWNLOAD", uri, null);
			final Intent error = this.last("ERROR");
			assertNotNull(path, error);
			assertEquals(uri, error.getStringExtra("com.allefen.soyluna.extra.FILE"));
			assertTrue(path, error.getStringExtra("com.allefen.soyluna.extra.ERROR_MESSAGE").length() > 0);
			// getCachePath still gives a path for a URI whose download failed, and no file exists
			// there.
			assertFalse(new File(service.getCachePath(uri)).exists());
			assertFalse(service.isInCache(uri));
		}
	}

	/** A DOWNLOAD then a DELETE of one URL, started as the screens start them, through the app's host. */
	@Test
	public void deleteRemovesTheFile() throws Exception {
		final AppHost host = new AppHost();
		this.listen();
		final String uri = this.base + "/remote.wav";
		for (final String action : new String[] { "DOWNLOAD", "DELETE" }) {
			// Sent through app.startService rather than calling onStartCommand as send does;
			// host.run() follows each start, before the next one is sent.
			this.app.startService(new Intent("com.allefen.soyluna.AudioCache.action." + action, null, this.app, AudioCacheService.class).putExtra("com.allefen.soyluna.extra.FROM_URI", uri));
			host.run();
		}
		final String path = this.last("DOWNLOADED").getStringExtra("com.allefen.soyluna.extra.TO_PATH");
		// The DELETED broadcast must name the same path that DOWNLOADED did.
		assertEquals(path, this.last("DELETED").getStringExtra("com.allefen.soyluna.extra.TO_PATH"));
		assertFalse(new File(path).exists());
	}

	/** A delete that finishes after the service was destroyed is still reported. */
	@Test
	public void aDeleteFinishingAfterDestroyIsReported() {
		final AudioCacheService service = this.newService();
		final String uri = this.base + "/remote.wav";
		this.send(service, "DOWNLOAD", uri, null);
		final String path = this.last("DOWNLOADED").getStringExtra("com.allefen.soyluna.extra.TO_PATH");
		assertTrue(service.deleteCached(uri));
		// onDestroy runs before the main looper is idled, so the DELETED broadcast can only arrive
		// after the service is destroyed.
		service.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(path, this.last("DELETED").getStringExtra("com.allefen.soyluna.extra.TO_PATH"));
		assertFalse(new File(path).exists());
	}

	/**
	 * A cache file that is not there is marked not found, so loadFromDisk never asks for it again.
	 */
	@Test
	public void missingCacheFileIsNotAskedForAgain() {
		final AudioCacheService service = this.newService();
		service.loadFromDisk("Audio375911_cache.dat");
		// peek leaves the intent in the queue, so runWorkers below still runs this loader.
		final Intent load = shadowOf(this.app).peekNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
		// The loader runs for an index file that does not exist.
		this.runWorkers();

		// The second call for the same name must start nothing.
		service.loadFromDisk("Audio375911_cache.dat");
		assertNull(shadowOf(this.app).getNextStartedService());
	}

	/**
	 * File names from URIs keep the name and extension and tell equal names in other folders
	 * apart. Status changes create the item and are reported.
	 */
	@Test
	public void mapNamesFilesAndReportsStatus() {
		// The map is built with a null argument and used on its own, without a service.
		final AudioCacheMap map = new AudioCacheMap(null);
		// Two URIs that share a last path segment in different folders; the query and fragment of
		// the first do not appear at the end of its name.
		final String a = map.createFileName("http://localhost:8089/a/remote.wav?x=1#t");
		final String b = map.createFileName("http://localhost:8089/b/remote.wav");
		assertTrue(a, a.endsWith("_remote.wav"));
		assertNotEquals(a, b);

		final List<String> reported = new ArrayList<String>();
		map.statusListener = new AudioStatusCallback.StatusListener() {
			@Override
			public void onStatusChanged(final String key, final CacheItem.CacheState state) {
				reported.add(key + " " + state);
			}
		};
		// setStatus on an unknown key creates its item, and the listener hears exactly one change.
		map.setStatus("u", CacheItem.CacheState.QUEUED);
		assertTrue(map.contains("u"));
		assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("u"));
		assertEquals("[u QUEUED]", reported.toString());
		// the screens pass a file name here for keys without an item
		assertEquals(new File(map.getDirectory(), "x.wav").getPath(), map.getPath("x.wav"));
	}
}
