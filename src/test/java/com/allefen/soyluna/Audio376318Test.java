/*
 * Drives the Audio376318 screen under Robolectric through an AppHost, which opens the screen,
 * records its playlist manager's broadcasts and holds the audio service. Each test gets a fresh
 * host with AsyncTask work run inline, and the host is closed after it. Tests pick rows through
 * the Screens helpers, then read dialog text, toasts, fields of the activity and the service's
 * state. One test drives the playlist manager alone, without the screen, to check its cancel path.
 */
package com.allefen.soyluna;

import static com.allefen.soyluna.Screens.answer;
import static com.allefen.soyluna.Screens.choose;
import static com.allefen.soyluna.Screens.dialogText;
import static com.allefen.soyluna.Screens.list;
import static com.allefen.soyluna.Screens.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The paths where Audio376318 differs from Audio375911: its own playlist manager, its own track
 * info callbacks (the no-track toast included), its auto-play rule (only a stopped service) and its
 * own confirm dialog. The screen's data is served by the stand-in on localhost:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376318Test
{
	/**
	 * Built anew in setUp and closed in tearDown; its audioService is what the auto-play test
	 * reads.
	 */
	private AppHost host;
	/** The manager's broadcasts, by name. */
	private List<String> reports;
	private ActivityController<Audio376318> controller;
	private Audio376318 activity;

	@Before
	public void setUp() throws Exception {
		this.host = new AppHost();
		// Each AsyncTask's background work now runs at once on the calling thread, so a test need
		// only idle the main looper for the task's posted result to be delivered.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Recording starts before any screen opens, so the list can hold what a first start
		// reports.
		this.reports = this.host.recordManager("Audio376318");
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, pass or fail, so each test's host is closed before the
		// next one builds its own.
		this.host.close();
	}

	/**
	 * Keeps the controller, which the first-start check takes, and the activity whose fields the
	 * tests read.
	 */
	private void open(final Intent intent) throws Exception {
		this.controller = this.host.open(Audio376318.class, intent);
		this.activity = this.controller.get();
	}

	@Test
	public void firstStartExpandsAndSavesThroughItsManagerAndRestartLoadsTheSavedFile() throws Exception {
		this.open(null);
		Screens.assertFirstStartExpandsAndRestartLoads(this.host, this.controller, this.reports);
	}

	@Test
	public void aCancelledExpandReportsCancelledOnce() {
		// The manager's current playlist is set through a static call, so it is in place before
		// the service is built.
		Audio376318_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("com.allefen.soyluna.Audio376318", "name").build());
		final Audio376318_PlaylistManager manager = Robolectric.buildIntentService(Audio376318_PlaylistManager.class).create().get();
		// The cancel goes in first, so the expand handled next already meets it; the report list
		// must then hold exactly one CANCELLED_EXPANDING and nothing else.
		manager.onStartCommand(new Intent("com.allefen.soyluna.Audio376318.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent("com.allefen.soyluna.Audio376318.PlaylistManager.action.EXPAND"));
		// Idling the main looper lets queued work, such as posted broadcasts, run before the
		// reports are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), this.reports);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio376318_PlaylistManager.getStatus(manager));
	}

	@Test
	public void trackInfoOfTheLiveStationShowsItsStatsAndOkClosesIt() throws Exception {
		this.open(null);
		final int row = rowOf(this.activity, AudioItem.TrackType.LIVE_STREAM);
		choose(this.activity, 6, row);
		// The expected title joins the row's title, two platform line separators and the stream
		// file name; for a title T on a platform whose separator is a newline, that is T, a blank
		// line, then StreamServer.STREAM_FILE.
		final String n = System.getProperty("line.separator");
		assertEquals(list(this.activity).getItem(row).title + n + n + StreamServer.STREAM_FILE, dialogText(R.id.title_text));
		assertTrue(this.activity.trackInfoShoutcast.startsWith(this.activity.getString(R.string.metadata_status_online)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets any posted dismissal work run before showingTrackInfo is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(this.activity.showingTrackInfo);
	}

	@Test
	public void aStreamWithABadUrlIsRememberedAndNotFetchedAgain() throws Exception {
		this.open(null);
		// The uri localhost-stream has no scheme; after the first request the screen keeps it in
		// lastBadHtml.
		final AudioItem bad = new AudioItem("Bad", "No scheme", "localhost-stream", AudioItem.TrackType.LIVE_STREAM);
		this.activity.pendingTrackItem = bad;
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("localhost-stream", this.activity.lastBadHtml);
		assertTrue(this.activity.showingTrackInfo);
		// A second request for the same item follows; with the URL remembered it must start no
		// task, so trackInfoTask is null right after showDialog, and the dialog then shows the
		// plain title with an empty stats string.
		this.activity.removeDialog(2);
		this.activity.pendingTrackItem = bad;
		this.activity.showDialog(3);
		assertNull(this.activity.trackInfoTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bad", dialogText(R.id.title_text));
		assertEquals("", this.activity.trackInfoShoutcast);
	}

	@Test
	public void trackInfoOfARemoteTrackShowsItsTags() throws Exception {
		// Metadata is keyed by the remote file's URL on the local server at port 8089 and is
		// registered before the screen opens.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/remote.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		this.open(null);
		choose(this.activity, 6, rowOf(this.activity, AudioItem.TrackType.REMOTE));
		assertEquals("Tone Maker", dialogText(R.id.artist_text));
	}

	@Test
	public void trackInfoWithoutATrackToastsUnableToGetInfo() throws Exception {
		this.open(null);
		// With no pending item the request must end in the unable_to_get_track_info toast and
		// leave no dialog 3 behind.
		this.activity.pendingTrackItem = null;
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(this.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void autoPlayTrackPlaysOnceTheListIsInWhileTheServiceIsStopped() throws Exception {
		// The extra names list row 1; the service is stopped when the screen opens, so once the
		// list is in, that row's uri must be the item playing.
		this.open(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(this.host.audioService.isPlaying());
		assertEquals(list(this.activity).getItem(1).uri, this.host.audioService.getCurrentItem().uri);
	}

	@Test
	public void setAsRingtoneExplainsTheStoragePermissionThenHandsTheTrackToTheRingtoneService() throws Exception {
		this.open(null);
		// With a rationale due for storage, the screen must explain with
		// file_save_permission_request before asking; a positive answer leads on to the grant.
		shadowOf(this.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		final int row = rowOf(this.activity, AudioItem.TrackType.ASSET);
		choose(this.activity, 1, row);
		assertEquals(this.activity.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
		Screens.grantStorage(this.activity, 1);
		// Type 1 is RingtoneManager.TYPE_RINGTONE; the item handed over must be the chosen asset
		// row.
		Screens.assertRingtoneStarted(this.activity, 1, list(this.activity).getItem(row));
	}
}
