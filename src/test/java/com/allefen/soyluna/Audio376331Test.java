/*
 * Drives the Audio376331 screen under Robolectric through an AppHost that opens it and records its
 * playlist manager's broadcasts. Each test gets a fresh host with AsyncTask work run inline, and
 * the host is closed after it. The tests cover the first start and restart, a cancelled expand on
 * the manager alone, track info for the live station, for a bad stream URL, for a tagged remote
 * file and for no item, and the write-settings path that ends in a notification sound.
 */
package com.allefen.soyluna;

import static com.allefen.soyluna.Screens.answer;
import static com.allefen.soyluna.Screens.choose;
import static com.allefen.soyluna.Screens.dialogText;
import static com.allefen.soyluna.Screens.list;
import static com.allefen.soyluna.Screens.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The paths where Audio376331 differs from Audio375911: its own playlist manager, its own track
 * info callbacks, its preference for the tag's own title, and its write-settings confirm dialog.
 * The screen's data is served by the stand-in on localhost:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376331Test
{
	/**
	 * Built anew in setUp and closed in tearDown, so no test sees another's host.
	 */
	private AppHost host;
	/** The manager's broadcasts, by name. */
	private List<String> reports;
	private ActivityController<Audio376331> controller;
	private Audio376331 activity;

	@Before
	public void setUp() throws Exception {
		this.host = new AppHost();
		// Background work of each AsyncTask runs inline, leaving only its posted result on the
		// main looper for a test to idle through.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Started before the screen opens, so reports from the first start can be caught.
		this.reports = this.host.recordManager("Audio376331");
	}

	@After
	public void tearDown() {
		this.host.close();
	}

	/**
	 * Opens the screen with a null intent and keeps the controller for the first-start check and
	 * the activity for field reads.
	 */
	private void open() throws Exception {
		this.controller = this.host.open(Audio376331.class, null);
		this.activity = this.controller.get();
	}

	@Test
	public void firstStartExpandsAndSavesThroughItsManagerAndRestartLoadsTheSavedFile() throws Exception {
		this.open();
		Screens.assertFirstStartExpandsAndRestartLoads(this.host, this.controller, this.reports);
	}

	@Test
	public void aCancelledExpandReportsCancelledOnce() {
		// The playlist is set through a static call before the service exists, so the manager has
		// one to work on.
		Audio376331_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("com.allefen.soyluna.Audio376331", "name").build());
		final Audio376331_PlaylistManager manager = Robolectric.buildIntentService(Audio376331_PlaylistManager.class).create().get();
		// Cancel before expand: the expand must see the cancel and report CANCELLED_EXPANDING
		// once, with no other broadcast.
		manager.onStartCommand(new Intent("com.allefen.soyluna.Audio376331.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent("com.allefen.soyluna.Audio376331.PlaylistManager.action.EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), this.reports);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio376331_PlaylistManager.getStatus(manager));
	}

	@Test
	public void trackInfoOfTheLiveStationShowsItsStats() throws Exception {
		this.open();
		final int row = rowOf(this.activity, AudioItem.TrackType.LIVE_STREAM);
		choose(this.activity, 6, row);
		// For a title T and a newline separator the expected text is T, a blank line, then
		// StreamServer.STREAM_FILE.
		final String n = System.getProperty("line.separator");
		assertEquals(list(this.activity).getItem(row).title + n + n + StreamServer.STREAM_FILE, dialogText(R.id.title_text));
		// On this screen the stats are held in trackShoutcast and must open with the
		// metadata_status_online text.
		assertTrue(this.activity.trackShoutcast.startsWith(this.activity.getString(R.string.metadata_status_online)));
	}

	@Test
	public void aStreamWithABadUrlIsRememberedAndNotFetchedAgain() throws Exception {
		this.open();
		// The uri localhost-stream lacks a scheme; the first request must leave it in lastBadHtml.
		final AudioItem bad = new AudioItem("Bad", "No scheme", "localhost-stream", AudioItem.TrackType.LIVE_STREAM);
		this.activity.pendingItem = bad;
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("localhost-stream", this.activity.lastBadHtml);
		// On the repeat request the remembered URL means no task is started, so pendingTask is
		// null at once and the stats string ends empty.
		this.activity.removeDialog(2);
		this.activity.pendingItem = bad;
		this.activity.showDialog(3);
		assertNull(this.activity.pendingTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bad", dialogText(R.id.title_text));
		assertEquals("", this.activity.trackShoutcast);
	}

	@Test
	public void trackInfoOfARemoteTrackPrefersTheTagsOwnTitle() throws Exception {
		// Title and artist tags are both registered for the remote file; the dialog must show the
		// tag's title, not the row's.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/remote.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/remote.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		this.open();
		choose(this.activity, 6, rowOf(this.activity, AudioItem.TrackType.REMOTE));
		assertEquals("Tagged Tone", dialogText(R.id.title_text));
		assertEquals("Tone Maker", dialogText(R.id.artist_text));
		// Once the info is shown, no dialog 3 remains.
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void trackInfoWithoutATrackToastsUnableToGetInfo() throws Exception {
		this.open();
		// A null pending item must give the unable_to_get_track_info toast and no dialog 3.
		this.activity.pendingItem = null;
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(this.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void notificationSoundAsksForWriteSettingsThenHandsTheTrackToTheRingtoneService() throws Exception {
		// Write settings are refused before the screen opens, so the chosen option must first show
		// write_settings_permission_request.
		Screens.allowWriteSettings(false);
		this.open();
		final int row = rowOf(this.activity, AudioItem.TrackType.ASSET);
		choose(this.activity, 2, row);
		assertEquals(this.activity.getString(R.string.write_settings_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
		// A positive answer starts the system write-settings page aimed at this app: the data is
		// package: followed by the package name.
		final Intent settings = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.allefen.soyluna", settings.getDataString());

		// Write access and storage are both granted before the result comes back.
		Screens.allowWriteSettings(true);
		shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result code is 0, which is Activity.RESULT_CANCELED, yet the ringtone is still
		// started, so the flow does not depend on RESULT_OK.
		shadowOf(this.activity).receiveResult(settings, 0, null);
		// Type 2 is RingtoneManager.TYPE_NOTIFICATION, matching the notification sound named by
		// the test.
		Screens.assertRingtoneStarted(this.activity, 2, list(this.activity).getItem(row));
	}
}
