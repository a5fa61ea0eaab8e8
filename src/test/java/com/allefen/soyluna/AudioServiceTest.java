/*
 * Drives AudioService by calling onStartCommand directly and idling the main looper, with
 * Robolectric's ShadowMediaPlayer doing the playback. Every data source reports a one-second track
 * that prepares at once, BAD_URL throws when it is set, and BROKEN_URL errors halfway through. A
 * receiver records STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts, and lastState
 * reads the newest state from them. finishTrack advances the looper clock by one track length so
 * that end-of-track and scheduled errors fire. The last two tests play the part of a playlist
 * manager, first by hand and then through each screen's manager class, reached by reflection.
 */
package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService's rules: PLAY plays the given track, pause/resume/next/stop, the end of a track
 * under each repeat mode, failing tracks, and PLAY for a playlist that must be loaded first.
 * Tracks: two assets and a remote file, each one second long; for the failures, a remote file
 * that cannot be reached and one that fails once it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Id of the default playlist; the notification test expects it to be the class name of the
	 * screen the notification reopens.
	 */
	private static final String SCREEN = "com.allefen.soyluna.Audio375911";
	private static final String BAD_URL = "http://localhost/missing.wav";
	private static final String BROKEN_URL = "http://localhost/broken.wav";
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Duration 1000 ms and no preparation delay, the same as every other source gets.
		final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// The error is scheduled at 500 ms, so this track prepares and starts, then fails midway.
		broken.scheduleErrorAtOffset(500, 1, -1004);
		// Each source other than BROKEN_URL gets its own fresh one-second info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BROKEN_URL)) ? broken : new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setDataSource with BAD_URL throws this IOException, so that track fails before it plays.
		ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("unreachable"));
		final IntentFilter filter = new IntentFilter("com.allefen.soyluna.broadcast.STATE_CHANGED");
		filter.addAction("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.allefen.soyluna.broadcast.ERROR");
		// The category is added so broadcasts carrying CATEGORY_DEFAULT still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				AudioServiceTest.this.broadcasts.add(intent);
			}
		}, filter);
		this.playlist = this.build(SCREEN, new String[] {"tone_a.wav", "tone_b.wav", "http://localhost/c.wav"}, new String[] {"A", "B", "C"});
		this.service = Robolectric.buildService(AudioService.class).create().get();
		this.service.setPlaylist(this.playlist);
	}

	private Playlist build(final String id, final String[] files, final String[] titles) {
		// Descriptions are all null, and the type list is always asset, asset, remote, matching
		// the three-file lists every caller passes.
		return new Playlist.PlaylistBuilder(id, "playlist").addTracks(files, titles, new String[files.length], new String[] {"asset", "asset", "remote"}).build();
	}

	private void send(final String action, final int index) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", index);
		// Flags 0 and start id 1; idling afterwards runs what the command posted and delivers its
		// broadcasts. Callers pass -1 as the index for pause, next and stop.
		this.service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastState() {
		String state = null;
		for (final Intent intent : this.broadcasts) {
			if ("com.allefen.soyluna.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				// Later STATE_CHANGED intents overwrite earlier ones, so the result is the newest
				// state, or null if none arrived.
				state = intent.getStringExtra("com.allefen.soyluna.extra.STATE");
			}
		}
		return state;
	}

	private void finishTrack() {
		// 1000 ms is the length every source reports, so this reaches the end of the current
		// track, or BROKEN_URL's error at 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void playPlaysTheGivenTrackWithANotificationThatReopensTheScreen() {
		this.send(this.service.getPlayAction(), 1);
		assertEquals("Playing", this.lastState());
		assertEquals(1, this.playlist.getCurrentIndex());
		assertEquals("B", this.service.getNowPlayingText());
		assertEquals(1000, this.service.getDuration());
		// The foreground notification's content intent must reopen SCREEN with fromNotification
		// set.
		final PendingIntent contentIntent = shadowOf(this.service).getLastForegroundNotification().contentIntent;
		final Intent screen = shadowOf(contentIntent).getSavedIntent();
		assertEquals(SCREEN, screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseResumesTheSameTrackNextMovesOnAndStopRemovesTheNotification() {
		this.send(this.service.getPlayAction(), 0);
		this.send(this.service.getPauseAction(), -1);
		assertEquals("Paused", this.lastState());
		this.broadcasts.clear();
		// PLAY for the paused track resumes it: after the clear, exactly one broadcast arrives,
		// the Playing state.
		this.send(this.service.getPlayAction(), 0);
		assertEquals(1, this.broadcasts.size());
		assertEquals("Playing", this.lastState());
		this.send(this.service.getNextAction(), -1);
		assertEquals("Playing", this.lastState());
		assertEquals("B", this.service.getCurrentItem().title);
		this.send(this.service.getStopAction(), -1);
		assertEquals("Stopped", this.lastState());
		// Stop must leave foreground mode, which takes the notification away.
		assertTrue(shadowOf(this.service).isForegroundStopped());
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		// OFF: the next track
		this.send(this.service.getPlayAction(), 1);
		// From B at index 1 with repeat OFF, the next track, C, starts.
		this.finishTrack();
		assertEquals("C", this.service.getCurrentItem().title);
		// ONE_TRACK: the same track again
		this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		this.finishTrack();
		assertEquals("C", this.service.getCurrentItem().title);
		assertEquals("Playing", this.lastState());
		// ALL_TRACKS: the first track after the last
		this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, the end of the last track, C, wraps round to A.
		this.finishTrack();
		assertEquals("A", this.service.getCurrentItem().title);
		// OFF: the last track ends and playback stops
		this.service.setRepeatMode(Playlist.RepeatMode.OFF);
		this.send(this.service.getPlayAction(), 2);
		// With OFF, the end of the last track stops playback, unprepares the player and leaves no
		// current index.
		this.finishTrack();
		assertEquals("Stopped", this.lastState());
		assertFalse(this.service.isPrepared());
		assertEquals(-1, this.playlist.getCurrentIndex());
	}

	@Test
	public void aTrackThatFailsToLoadOrPlaySendsError() {
		this.service.setPlaylist(this.build(SCREEN, new String[] {"tone_a.wav", BAD_URL, BROKEN_URL}, new String[] {"A", "Bad", "Broken"}));
		// Index 1 is BAD_URL, which throws on load; the service ends Stopped and the last
		// broadcast is ERROR with the unable_to_play_track text.
		this.send(this.service.getPlayAction(), 1);
		assertEquals("Stopped", this.lastState());
		final Intent error = this.broadcasts.get(this.broadcasts.size() - 1);
		assertEquals("com.allefen.soyluna.broadcast.ERROR", error.getAction());
		assertEquals(this.service.getString(R.string.unable_to_play_track), error.getStringExtra("com.allefen.soyluna.extra.ERROR_MESSAGE"));
		this.broadcasts.clear();
		this.send(this.service.getPlayAction(), 2);
		// BROKEN_URL plays until its error at 500 ms, inside this one-second advance, and then
		// ends in ERROR and Stopped.
		this.finishTrack();
		assertEquals("com.allefen.soyluna.broadcast.ERROR", this.broadcasts.get(this.broadcasts.size() - 1).getAction());
		assertEquals("Stopped", this.lastState());
	}

	@Test
	public void playForAnotherPlaylistLoadsItThroughItsManagerThenPlays() {
		final Context context = RuntimeEnvironment.getApplication();
		final String other = "com.allefen.soyluna.Audio376318";
		final String prefix = "com.allefen.soyluna.Audio376318.PlaylistManager.";
		final Intent intent = new Intent(this.service.getPlayAction());
		intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", 1);
		intent.putExtra("com.allefen.soyluna.extra.PLAYLIST_ID", other);
		intent.putExtra("com.allefen.soyluna.extra.PLAYLIST_MANAGER_PREFIX", prefix);
		// The PLAY names another playlist id, that manager's action prefix and a PendingIntent
		// that starts its LOAD.
		intent.putExtra("com.allefen.soyluna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, new Intent(prefix + "action.LOAD").setClassName(context, "com.allefen.soyluna.Audio376318_PlaylistManager"), 0));
		this.service.onStartCommand(intent, 0, 1);
		// Right after onStartCommand, before any idling, the LOAD intent is already among the
		// started services.
		assertEquals(prefix + "action.LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		// what the manager does once the file is read
		final Playlist loaded = this.build(other, new String[] {"tone_a.wav", "tone_b.wav", "http://localhost/c.wav"}, new String[] {"A", "B", "C"});
		// The test does the manager's part here: it hands over the loaded playlist, then sends
		// PLAYLIST_LOADED under the manager's prefix.
		AudioService.onPlaylistLoaded(loaded);
		final Intent done = new Intent(prefix + "broadcast.PLAYLIST_LOADED");
		done.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the looper is idled, the waiting PLAY takes the loaded playlist and plays its track
		// 1.
		assertEquals(loaded, this.service.getPlaylist());
		assertEquals("Playing", this.lastState());
		assertEquals(1, loaded.getCurrentIndex());
	}

	/** Each manager hands its expanded playlist over to a PLAY that waits for that playlist. */
	@Test
	public void aPlayWaitingForAPlaylistTakesItsExpansion() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		for (final String screen : Screens.ALL) {
			final String prefix = "com.allefen.soyluna." + screen + ".PlaylistManager.";
			// Each screen's manager class is looked up by name and cast to IntentService.
			final Class<? extends IntentService> manager = Class.forName("com.allefen.soyluna." + screen + "_PlaylistManager").asSubclass(IntentService.class);
			final Method setCurrent = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
			// setAccessible lets the test call the declared method whatever its access; invoke
			// with a null target calls it as static.
			setCurrent.setAccessible(true);
			// An unexpanded playlist with the screen's id becomes the manager's current one before
			// the PLAY is sent.
			setCurrent.invoke(null, new Playlist.PlaylistBuilder(screen, "unexpanded").build());
			final Intent play = new Intent(this.service.getPlayAction());
			play.putExtra("com.allefen.soyluna.extra.PLAYLIST_ID", screen);
			play.putExtra("com.allefen.soyluna.extra.PLAYLIST_MANAGER_PREFIX", prefix);
			play.putExtra("com.allefen.soyluna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, new Intent(prefix + "action.LOAD").setClassName(context, manager.getName()), 0));
			this.service.onStartCommand(play, 0, 1);
			final Intent expand = new Intent(prefix + "action.EXPAND");
			for (final String[] part : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
				// The four array resource ids are found by reflection on R.array fields named
				// after the screen, such as its _track_files array.
				expand.putExtra("com.allefen.soyluna.PlaylistManager.extra." + part[0] + "_RES_ID", R.array.class.getField(screen + "_track_" + part[1]).getInt(null));
			}
			// handleIntent runs the EXPAND on the test thread, so it has finished before the
			// assertions.
			Robolectric.buildIntentService(manager, expand).create().handleIntent();
			final Method getCurrent = manager.getDeclaredMethod("getCurrentPlaylist");
			getCurrent.setAccessible(true);
			// The service must hold the very object the manager now holds as current, and at least
			// three tracks, so the expansion, not the unexpanded playlist, reached it.
			assertSame(screen, getCurrent.invoke(null), this.service.getPlaylist());
			assertTrue(screen, this.service.getPlaylist().size() >= 3);
		}
	}
}
