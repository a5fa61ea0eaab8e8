/*
 * Runs StreamInfoTask synchronously and records, in order, what its callback receives. The
 * AsyncTask executor is replaced so the background work runs inside execute, and idling the main
 * looper then delivers the callback. A failure is expected to arrive as two calls: onError with a
 * code, then onLoaded with the shared empty StreamInfo. Each test points the task at its own
 * server on this machine: a StreamServer, an HttpServer whose page changes between fetches, or a
 * port with nothing listening.
 */
package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * StreamInfoTask against servers on this machine: the stand-in station, a page server, and a
 * closed port.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest
{
	/** What the callback got, in order: StreamInfo objects and "error url code" strings. */
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void runTasksInline() {
		// Runnable::run makes doInBackground run on the test thread as soon as execute is called;
		// only the result callback still waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void fetch(final String url) {
		new StreamInfoTask(new StreamInfoTask.FileLoadCallback() {
			@Override
			public void onLoaded(final StreamInfo info) {
				StreamInfoTaskTest.this.results.add(info);
			}

			@Override
			public void onError(final String errorUrl, final int code) {
				StreamInfoTaskTest.this.results.add("error " + errorUrl + " " + code);
			}
		}).execute(url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The error, then the shared empty info, so the dialog still opens. */
	private void assertFailed(final String url, final int code) {
		assertEquals(2, this.results.size());
		assertEquals("error " + url + " " + code, this.results.get(0));
		// assertSame requires the very same empty instance each time, not an equal copy.
		assertSame(StreamInfo.empty(), this.results.get(1));
		// Clearing lets the next fetch in the same test be checked from an empty list.
		this.results.clear();
	}

	@Test
	public void readsTheLiveCountsOfTheStation() throws Exception {
		// Port 0 lets the system pick a free port. The folder path is relative to the working
		// directory.
		StreamServer server = new StreamServer(0, new File("stubs/www"));
		server.start();
		String stream = "http://localhost:" + server.getPort() + "/stream";
		HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
		try {
			InputStream in = listener.getInputStream();
			// Reading one byte holds a real listener connected while fetching, so the status page
			// counts it: current, peak and unique listeners are all 1.
			assertTrue(in.read() >= 0);
			fetch(stream);
		} finally {
			listener.disconnect();
			server.stop();
		}
		assertEquals(1, this.results.size());
		StreamInfo info = (StreamInfo) this.results.get(0);
		assertEquals(1, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(1, info.peakListeners);
		assertEquals(StreamServer.MAX_LISTENERS, info.maxListeners);
		assertEquals(1, info.uniqueListeners);
		// The status page reports the byte rate times 8 divided by 1000, so this value depends on
		// the header of the stream file.
		assertEquals(64, info.bitrate);
		assertEquals("remote.wav", info.getSongTitle());
	}

	@Test
	public void parsesTheBodyAndRejectsBadPages() throws Exception {
		// The page sits in a one-element array so that the handler lambda sees each new value set
		// between fetches. The title field keeps its own commas, so everything after the sixth
		// field is the song title.
		final String[] page = {"<HTML><head></head><body>3,0,5,10,2,128,Song, with, commas</body></html>"};
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] data = page[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		// The stream path is not one the server serves, yet the task must find the status page on
		// the same host and port.
		String stream = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
		try {
			fetch(stream);
			StreamInfo info = (StreamInfo) this.results.remove(0);
			assertEquals("Song, with, commas", info.getSongTitle());
			assertEquals(0, info.status);
			assertEquals(2, info.uniqueListeners);

			// A field that is not a number fails with -1.
			page[0] = "<html><body>3,1,5,ten,2,128,Song</body></html>";
			fetch(stream);
			assertFailed(stream, -1);

			// Too few fields fail with the same -1.
			page[0] = "<html><body>3,1,5</body></html>";
			fetch(stream);
			assertFailed(stream, -1);

			page[0] = "no status here";
			fetch(stream);
			assertFailed(stream, -1);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void reportsBadUrlsAndRefusedConnections() throws Exception {
		// A URL without a scheme is reported with -3.
		fetch("localhost/stream");
		assertFailed("localhost/stream", -3);

		ServerSocket socket = new ServerSocket(0);
		String closed = "http://localhost:" + socket.getLocalPort() + "/stream";
		// Closing the socket frees the port, so the connection is refused, which the task reports
		// with -2.
		socket.close();
		fetch(closed);
		assertFailed(closed, -2);
	}
}
