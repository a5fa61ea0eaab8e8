/*
 * Checks how Audio375911 gets its list: the statuses the manager writes to its preferences file
 * and the broadcasts it sends are both recorded, and each test asserts their exact order. A first
 * start finds no file and expands the station; a later start loads the saved file; a file the
 * screen judges stale or cannot parse is expanded again, while the service's load accepts any age.
 * Rows are read from laid-out RecyclerView children, so the window is measured and laid out first.
 * forget() clears both records between phases, so each assertion covers only the steps since.
 */
package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The jobs of the first screen's playlist, through Audio375911 as the app joins it: its playlist
 * needs expanding, so it goes through Audio375911_PlaylistManager (run by AppHost), which
 * fetches the station playlist from the StreamServer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio375911PlaylistTest {
	/**
	 * The preferences file name is this prefix without its trailing dot; actions add to the full
	 * prefix.
	 */
	private static final String PREFIX = "com.allefen.soyluna.Audio375911.PlaylistManager.";
	private static final String FILE = "Audio375911_playlist.json";
	/** The rows the screen lists, the station expanded into its live stream. */
	private static final List<String> ROWS = Arrays.asList("Morning Tones: first tone / A bundled tone", "Morning Tones: second tone / Another bundled tone", "Morning Tones: remote tone / A tone from the server", "Morning Tones: live station / The station's live stream");
	private final Context app = RuntimeEnvironment.getApplication();
	/** The manager's statuses as its preference changes, and its broadcasts (an ERROR by its status). */
	private final List<String> statuses = new ArrayList<String>();
	private List<String> broadcasts;
	/**
	 * Adds the new value of each changed key in the manager's preferences, giving the statuses in
	 * the order they were written.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener statusListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
			Audio375911PlaylistTest.this.statuses.add(preferences.getString(key, null));
		}
	};
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		this.host = new AppHost();
		// Registered before any screen opens, so the first start's LOADING is caught.
		this.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).registerOnSharedPreferenceChangeListener(this.statusListener);
		// Registered before the screen opens, for the same reason as the status listener.
		this.broadcasts = this.host.recordManager("Audio375911");
	}

	@After
	public void tearDown() {
		// Closing the screens opened through the host keeps their receivers and bindings from
		// acting in the next test.
		this.host.close();
	}

	private ActivityController<Audio375911> open() throws Exception {
		return this.host.open(Audio375911.class, null);
	}

	/** Starts recording the manager's statuses and broadcasts afresh. */
	private void forget() {
		this.statuses.clear();
		this.broadcasts.clear();
	}

	/** The rows' title and description texts, laid out on a 480 x 800 window. */
	private static List<String> rows(final Audio375911 activity) {
		// A fixed 480 x 800 layout makes the RecyclerView create child views; only laid-out
		// children are read, so the rows are those that fit.
		final View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		final List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + " / " + ((TextView) list.getChildAt(i).findViewById(R.id.description)).getText());
		}
		return texts;
	}

	@Test
	public void firstStartFindsNoFileExpandsTheStationSavesAndListsTheTracks() throws Exception {
		final Audio375911 activity = this.open().get();
		// With no file, LOADING then NOT_FOUND leads to expanding the station and saving the
		// result; the broadcasts are the matching three.
		assertEquals(Arrays.asList("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), this.statuses);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.broadcasts);
		assertTrue(this.app.getFileStreamPath(FILE).exists());
		assertEquals(ROWS, rows(activity));
		final AudioItem station = Screens.list(activity).getItem(3);
		assertEquals("http://localhost:8089/stream", station.uri);
		assertEquals(AudioItem.TrackType.LIVE_STREAM, station.trackType);
	}

	@Test
	public void refreshReExpandsWithTheSpinner() throws Exception {
		final Audio375911 activity = this.open().get();
		this.forget();
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// While the expand is pending the refresh item shows an action view, the spinner; it is
		// gone once the host has run the manager.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
		assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
		this.host.run();
		assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
		// A refresh skips loading and goes straight to expanding.
		assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), this.statuses);
		assertEquals(ROWS, rows(activity));
	}

	@Test
	public void leavingAndReopeningReloadsTheSavedFile() throws Exception {
		final ActivityController<Audio375911> controller = this.open();
		// Stop, then run, so whatever stop starts is delivered before forget() clears the records.
		controller.pause().stop();
		this.host.run();
		this.forget();
		controller.restart().start().resume();
		this.host.run();
		// The file saved on first start is young enough, so LOADING is followed by FRESH and no
		// expand, then a save.
		assertEquals(Arrays.asList("LOADING", "FRESH", "SAVING", "SAVED"), this.statuses);
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), this.broadcasts);
		assertEquals(ROWS, rows(controller.get()));
	}

	/** Replaces the saved file's content with the given text. */
	private void rewrite(final String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(this.app.getFileStreamPath(FILE))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void anOldOrBrokenFileIsReExpandedByTheScreenButAnOldOneIsFreshForTheService() throws Exception {
		this.open().pause().stop().destroy();
		this.host.run();
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(this.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
		// Moves the saved time back two days: 2 × 86400000 ms = 172800000 ms before now.
		this.rewrite(json.put("saved", System.currentTimeMillis() - 2 * 86400000L).toString());
		this.forget();
		// the service's load (max age 0) takes any age
		Robolectric.buildIntentService(Audio375911_PlaylistManager.class).create().get().onHandleIntent(Audio375911_PlaylistManager.createLoadIntent(this.app, FILE));
		assertEquals(Arrays.asList("LOADING", "FRESH"), this.statuses);
		this.forget();
		final ActivityController<Audio375911> stale = this.open();
		// The screen's own load finds the same file STALE and expands the station again.
		assertEquals(Arrays.asList("LOADING", "STALE", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), this.statuses);
		stale.pause().stop().destroy();
		this.host.run();
		// "{" is not valid JSON, so the load reports ERROR_LOADING and the screen expands again.
		this.rewrite("{");
		this.forget();
		final Audio375911 activity = this.open().get();
		assertEquals(Arrays.asList("LOADING", "ERROR_LOADING", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), this.statuses);
		assertEquals(ROWS, rows(activity));
	}

	@Test
	@Config(qualifiers = "h360dp")
	public void rotationKeepsTheListPositionAndThePlayingTrack() throws Exception {
		// The h360dp qualifier gives a short window, so the list can scroll and item 2 can become
		// the first fully visible row.
		final ActivityController<Audio375911> controller = this.open();
		((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
		this.host.run();
		// Scrolls so item 2 is first; idle lets the layout settle before the check.
		controller.get().layoutManager.scrollToPositionWithOffset(2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, controller.get().layoutManager.findFirstCompletelyVisibleItemPosition());
		this.forget();
		controller.recreate();
		this.host.run();
		// The old screen saves on the way down and the new one loads the fresh file and saves
		// again, giving two saves around one load.
		assertEquals(Arrays.asList("SAVING", "SAVED", "LOADING", "FRESH", "SAVING", "SAVED"), this.statuses);
		assertEquals(2, controller.get().layoutManager.findFirstCompletelyVisibleItemPosition());
		assertEquals("Morning Tones: second tone", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, this.host.audioService.getState());
		assertEquals(ROWS, rows(controller.get()));
	}

	@Test
	public void managerReportsACancelledExpandOnce() {
		// An empty playlist under this screen's name becomes the manager's current one, so the
		// expand has a playlist to work on.
		Audio375911_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("com.allefen.soyluna.Audio375911", "name").build());
		final Audio375911_PlaylistManager manager = Robolectric.buildIntentService(Audio375911_PlaylistManager.class).create().get();
		// CANCEL arrives through onStartCommand before EXPAND is handled, so the expand finds
		// itself cancelled and ends at CANCELLED_EXPANDING.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
		// Idling delivers the queued local broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), this.broadcasts);
		// One CANCELLED_EXPANDING in each record shows the cancel is reported once.
		assertEquals(Arrays.asList("EXPANDING", "CANCELLED_EXPANDING"), this.statuses);
	}
}
