/*
 * Drives the Audio376350 screen under Robolectric through an AppHost that opens it and records its
 * playlist manager's broadcasts. Each test gets a fresh host with AsyncTask work run inline, and
 * the host is closed after it. Track info is reached by choosing a row or through askTrackInfo,
 * which sets pendingInfoItem, shows dialog 3 and idles the main looper. Checks cover asset tags,
 * the station's stats, a remembered bad URL, an unreadable asset that falls back to the item's own
 * text, the no-item toast and the notification-sound flow through write settings and storage.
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
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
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
import org.robolectric.shadows.util.DataSource;

/**
 * The paths where Audio376350 differs from the other screens: its own (longer) playlist manager,
 * its own track-info callbacks (an asset's tags with the tag's own title, the station's stats, a
 * remembered bad URL, an asset that cannot be opened, the no-track toast), and its own confirm
 * dialogs. The screen's data is served by the stand-in on localhost:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376350Test {
	/**
	 * Built in setUp and closed in tearDown, one per test.
	 */
	private AppHost host;
	/** The manager's broadcasts, by name (an ERROR by its status). */
	private List<String> reports;
	private ActivityController<Audio376350> controller;
	private Audio376350 activity;

	@Before
	public void setUp() throws Exception {
		this.host = new AppHost();
		// AsyncTask background work runs inline, so idling the main looper finishes a task.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Registered before the screen opens so first-start reports are caught.
		this.reports = this.host.recordManager("Audio376350");
	}

	@After
	public void tearDown() {
		this.host.close();
	}

	/**
	 * Opens with a null intent and keeps the controller and the activity.
	 */
	private void open() throws Exception {
		this.controller = this.host.open(Audio376350.class, null);
		this.activity = this.controller.get();
	}

	/** Asks for the track info of an item that is not in the list. */
	private void askTrackInfo(final AudioItem item) {
		// The item must be in pendingInfoItem before dialog 3 is shown, since that is where the
		// request reads it.
		this.activity.pendingInfoItem = item;
		this.activity.showDialog(3);
		// Idling delivers the posted result before the caller looks at dialogs or toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartExpandsAndSavesThroughItsManagerAndRestartLoadsTheSavedFile() throws Exception {
		this.open();
		Screens.assertFirstStartExpandsAndRestartLoads(this.host, this.controller, this.reports);
	}

	@Test
	public void managerReportsACancelledExpandOnce() {
		// The static current playlist must exist before the service is built.
		Audio376350_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("com.allefen.soyluna.Audio376350", "name").build());
		final Audio376350_PlaylistManager manager = Robolectric.buildIntentService(Audio376350_PlaylistManager.class).create().get();
		// Cancel ahead of expand must produce a single CANCELLED_EXPANDING report.
		manager.onStartCommand(new Intent("com.allefen.soyluna.Audio376350.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent("com.allefen.soyluna.Audio376350.PlaylistManager.action.EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), this.reports);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio376350_PlaylistManager.getStatus(manager));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndPrefersTheTagsOwnTitle() throws Exception {
		this.open();
		final int row = rowOf(this.activity, AudioItem.TrackType.ASSET);
		// Asset metadata is keyed by the DataSource built from the row's uri.
		final DataSource source = Screens.assetSource(list(this.activity).getItem(row).uri);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		choose(this.activity, 6, row);
		// Here the tag's title wins over the row's, while the description still comes from the
		// list item.
		assertEquals("Tagged tone", dialogText(R.id.title_text));
		assertEquals("Ann", dialogText(R.id.artist_text));
		assertEquals(list(this.activity).getItem(row).description, dialogText(R.id.description_text));
		// pendingInfoItem is cleared once it has been used.
		assertNull(this.activity.pendingInfoItem);
	}

	@Test
	public void trackInfoOfTheLiveStationShowsItsStatsAndOkClosesIt() throws Exception {
		this.open();
		final int row = rowOf(this.activity, AudioItem.TrackType.LIVE_STREAM);
		choose(this.activity, 6, row);
		// For a title T and a newline separator: T, a blank line, then StreamServer.STREAM_FILE.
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
		this.open();
		final AudioItem bad = new AudioItem("Bad", "No scheme", "localhost-stream", AudioItem.TrackType.LIVE_STREAM);
		this.askTrackInfo(bad);
		// The scheme-less uri is kept in lastBadHtml and the info dialog is up.
		assertEquals("localhost-stream", this.activity.lastBadHtml);
		assertTrue(this.activity.showingTrackInfo);
		// Asked again, the remembered URL stops a fetch: infoTask is null at once and the stats
		// string ends empty.
		this.activity.removeDialog(2);
		this.activity.pendingInfoItem = bad;
		this.activity.showDialog(3);
		assertNull(this.activity.infoTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bad", dialogText(R.id.title_text));
		assertEquals("", this.activity.trackInfoShoutcast);
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
		this.open();
		this.askTrackInfo(new AudioItem("Gone", "Not bundled", "missing.wav", AudioItem.TrackType.ASSET));
		// An unreadable asset gives no toast here: dialog 3 is gone and the latest dialog, still
		// showing, carries the item's own title and description.
		assertNull(shadowOf(this.activity).getDialogById(3));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Gone", dialogText(R.id.title_text));
		assertEquals("Not bundled", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoWithoutATrackToastsUnableToGetInfo() throws Exception {
		this.open();
		// A null item must give the unable_to_get_track_info toast and no dialog 3.
		this.askTrackInfo(null);
		assertEquals(this.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void notificationSoundAsksForWriteSettingsThenExplainsStorageThenHandsTheTrackToTheRingtoneService() throws Exception {
		this.open();
		// A storage rationale is set due up front so the storage step must explain itself later.
		shadowOf(this.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Write settings are refused, so the chosen option must ask for them first.
		Screens.allowWriteSettings(false);
		final int row = rowOf(this.activity, AudioItem.TrackType.ASSET);
		choose(this.activity, 2, row);
		assertEquals(this.activity.getString(R.string.write_settings_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
		// The settings page is started for a result and must carry the write-settings action.
		final Intent settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		Screens.allowWriteSettings(true);
		shadowOf(this.activity).receiveResult(settings, Activity.RESULT_OK, null);
		// Idling after RESULT_OK lets the posted next step run, so the storage dialog is up before
		// it is answered.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(this.activity.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
		Screens.grantStorage(this.activity, 2);
		// The type is RingtoneManager.TYPE_NOTIFICATION; the item handed over must be the chosen
		// asset row.
		Screens.assertRingtoneStarted(this.activity, RingtoneManager.TYPE_NOTIFICATION, list(this.activity).getItem(row));
	}
}
