/*
 * Tests Playlist on its own: saving and loading through PlaylistLoader, how next and previous move
 * under each repeat mode, and when a shuffled order is kept or changed. It also covers
 * isExpandable on resource arrays and PlaylistBuilder.addTracks expanding playlist-type entries
 * fetched from a local HTTP server, including a cancel made while a fetch is in progress. Helpers
 * build asset-only playlists and step through a playlist with AUTOMATIC advances.
 */
package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a playlist of count asset tracks named from tone_0.wav upward; the file names also
	 * serve as titles and descriptions.
	 */
	private static Playlist assets(final int count) {
		final String[] files = new String[count];
		final String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "tone_" + i + ".wav";
			types[i] = "asset";
		}
		return new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, types).build();
	}

	@Test
	public void loaderSavesAndLoadsTheSamePlaylist() throws IOException {
		final Context context = RuntimeEnvironment.getApplication();
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
		builder.description = "kept";
		// Set before addTracks; the loaded playlist must give back the description and this second
		// type.
		builder.trackTypes = new String[] {"asset", "playlist"};
		// The second track has a null description, which must come back null.
		final Playlist saved = builder.addTracks(new String[] {"a.wav", "http://localhost/b.wav"}, new String[] {"A", "B"}, new String[] {"a", null}, new String[] {"asset", "remote"}).build();
		final long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "p.json");

		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.json");
		assertFalse(loader.hasFailed());
		// The loaded file's lastModified lies between the time before save and now.
		assertTrue(loader.lastModified >= before && loader.lastModified <= System.currentTimeMillis());
		final Playlist loaded = loader.read(context);
		assertTrue(loaded.isSamePlaylist(saved));
		assertEquals("name", loaded.name);
		assertEquals(2, loaded.size());
		assertTrue(AudioItem.areSame(saved.getItem(0), loaded.getItem(0)) && AudioItem.areSame(saved.getItem(1), loaded.getItem(1)));
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals("kept", loaded.description);
		assertEquals("playlist", loaded.trackTypes[1]);
		// The remote track must still be downloadable after the round trip.
		assertTrue(loaded.getItem(1).isDownloadable());
		assertNull(loaded.getItem(1).description);

		try {
			// Loading a file that was never saved must throw FileNotFoundException; fail() is
			// reached only if it returns.
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void nextFollowsRepeatModeAndManualStepsWrap() {
		final Playlist playlist = assets(3);
		playlist.setCurrentIndex(2);
		// In the default mode, an AUTOMATIC step past the last of three tracks leaves no current
		// item.
		playlist.next(Playlist.AdvanceReason.AUTOMATIC);
		assertNull(playlist.getCurrentItem());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// ONE_TRACK repeats on AUTOMATIC steps, but a MANUAL step still moves on, from 1 to 2.
		playlist.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS: from index 2, the last, an AUTOMATIC step wraps to 0.
		playlist.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// With OFF, manual steps still wrap both ways: previous from 0 gives 2, and next from 2
		// gives 0.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
	}

	/** The track indices that AUTOMATIC steps visit from no current track to the end. */
	private static List<Integer> playThrough(final Playlist playlist) {
		final List<Integer> played = new ArrayList<Integer>();
		// -1 means no current track. The loop stops once a step returns there, so it needs a
		// repeat mode in which stepping past the end gives -1, as the default does.
		playlist.setCurrentIndex(-1);
		for (playlist.next(Playlist.AdvanceReason.AUTOMATIC); playlist.getCurrentIndex() != -1; playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			played.add(playlist.getCurrentIndex());
		}
		return played;
	}

	@Test
	public void shuffledPlayFollowsTheOrderKeptUntilReshuffled() {
		final Playlist playlist = assets(12);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		final List<Integer> first = playThrough(playlist);
		// Twelve distinct indices means every track was played exactly once.
		assertEquals(12, new HashSet<Integer>(first).size());
		// A fresh unshuffled playlist visits the tracks in a different order.
		assertNotEquals(playThrough(assets(12)), first);
		// A second playthrough repeats the same order, so the shuffle is kept rather than redrawn
		// on each pass.
		assertEquals(first, playThrough(playlist));
		assertFalse(assets(12).hasSameOrder(playlist));

		// An explicit shuffle() call draws a new order.
		playlist.shuffle();
		assertNotEquals(first, playThrough(playlist));
	}

	@Test
	public void isExpandableOnlyWithAPlaylistEntry() {
		final Context context = RuntimeEnvironment.getApplication();
		// Audio375911's type array has a playlist entry; the platform array, used for both ids, is
		// expected not to count as expandable.
		assertTrue(Playlist.isExpandable(context, R.array.Audio375911_track_types, R.array.Audio375911_track_files));
		assertFalse(Playlist.isExpandable(context, android.R.array.emailAddressTypes, android.R.array.emailAddressTypes));
	}

	private static void serve(final HttpServer server, final String path, final String body, final Runnable onRequest) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(final HttpExchange exchange) throws IOException {
				// onRequest runs before the response is sent, so a test can count requests or
				// cancel a builder mid-fetch.
				if (onRequest != null) {
					onRequest.run();
				}
				final byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				final OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
	}

	@Test
	public void addTracksExpandsStationPlaylistsAndStopsWhenCancelled() throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// HttpServer.create already binds, so the chosen port is known before start.
		final String base = "http://localhost:" + server.getAddress().getPort();
		final AtomicInteger m3uRequests = new AtomicInteger();
		final Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "name");
		// Two entries, of which only the first has a title.
		serve(server, "/station.pls", "[playlist]\nNumberOfEntries=2\nFile1=" + base + "/one\nTitle1=One\nFile2=" + base + "/two\n", null);
		serve(server, "/station.m3u", "#EXTM3U\n#EXTINF:-1,Three\n" + base + "/three\n", new Runnable() {
			@Override
			public void run() {
				m3uRequests.incrementAndGet();
			}
		});
		serve(server, "/cancel.pls", "File1=" + base + "/one\n", new Runnable() {
			@Override
			public void run() {
				cancelled.cancel();
			}
		});
		server.start();
		try {
			final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
			// Four entries: one asset, two .pls and one .m3u; the server answers missing.pls with
			// a 404, since no context serves it.
			final Playlist playlist = builder.addTracks(new String[] {"tone_a.wav", base + "/station.pls", base + "/missing.pls", base + "/station.m3u"}, new String[] {"A", "Station", "Missing", "Radio"}, new String[] {"a", "s", "m", "r"}, new String[] {"asset", "playlist", "playlist", "playlist"}).build();
			// build returns only after expansion, leaving the builder neither running nor pending.
			assertFalse(builder.isRunning() || builder.isPending());
			// The four items are A, then one and two from station.pls, then three from the .m3u,
			// so missing.pls adds nothing.
			assertEquals(4, playlist.size());
			assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).trackType);
			assertEquals(base + "/two", playlist.getUri(2));
			// Entry two has no Title2, so it takes the title given to its playlist entry.
			assertEquals("Station", playlist.getItem(2).title);
			assertTrue(playlist.getItem(2).trackType.isLiveStream());
			assertEquals(base + "/three", playlist.getUri(3));
			assertEquals(1, m3uRequests.get());

			// The cancel.pls handler cancels this builder while its own request is served, so
			// station.m3u is never fetched and the request count stays at 1.
			cancelled.addTracks(new String[] {base + "/cancel.pls", base + "/station.m3u"}, new String[] {"C", "R"}, new String[] {"c", "r"}, new String[] {"playlist", "playlist"});
			assertTrue(cancelled.isCancelled());
			assertEquals(1, m3uRequests.get());
		}
		finally {
			server.stop(0);
		}
	}
}
