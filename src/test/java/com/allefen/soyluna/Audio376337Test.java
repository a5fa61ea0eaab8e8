package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The paths where Audio376337 differs from Audio375911: its own playlist manager, its own track
 * info pieces (the closed progress dialog after an unreadable asset included), the genre in its
 * share text, and its two confirm dialogs. The screen's data is served by the stand-in on
 * localhost:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376337Test
{
	private static final String PREFIX = "com.allefen.soyluna.Audio376337.PlaylistManager.";
	/** The manager's broadcasts, by name. */
	private final List<String> reports = new ArrayList<String>();
	private AppHost host;
	private ActivityController<Audio376337> controller;
	private Audio376337 activity;

	@Before
	public void setUp() throws Exception {
		this.host = new AppHost();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final IntentFilter filter = new IntentFilter();
		for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String name = intent.getAction().substring(PREFIX.length() + "broadcast.".length());
				Audio376337Test.this.reports.add("ERROR".equals(name) ? intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS") : name);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// takes the screen's receivers off the app-wide LocalBroadcastManager
		if (this.controller != null) {
			this.controller.pause().stop().destroy();
		}
	}

	/** Opens the screen and lets its manager fill the list. */
	private void open() throws Exception {
		this.controller = Robolectric.buildActivity(Audio376337.class).setup();
		this.activity = this.controller.get();
		this.host.run();
	}

	private PlaylistAdapter list() {
		return (PlaylistAdapter) ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter();
	}

	private int rowOf(final AudioItem.TrackType type) {
		int row = 0;
		while (this.list().getItem(row).trackType != type) {
			row++;
		}
		return row;
	}

	/** A long-press menu choice: the group is the action, the item id the row. */
	private void choose(final int action, final int row) {
		final RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(action);
		this.activity.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String dialogText(final int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartExpandsAndSavesThroughItsManagerAndRestartLoadsTheSavedFile() throws Exception {
		this.open();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.reports);
		assertEquals("http://localhost:8089/stream", this.list().getItem(3).uri);
		this.reports.clear();
		this.controller.stop();
		this.host.run();
		this.controller.restart();
		this.host.run();
		// saved on stop; on restart read back from the file, not expanded again
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), this.reports);
		assertEquals(4, this.list().getItemCount());
	}

	@Test
	public void aCancelledExpandReportsCancelledOnce() {
		Audio376337_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("com.allefen.soyluna.Audio376337", "name").build());
		final Audio376337_PlaylistManager manager = Robolectric.buildIntentService(Audio376337_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), this.reports);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio376337_PlaylistManager.readStatus(manager));
	}

	@Test
	public void trackInfoOfTheLiveStationShowsItsStats() throws Exception {
		this.open();
		final int row = this.rowOf(AudioItem.TrackType.LIVE_STREAM);
		this.choose(6, row);
		final String n = System.getProperty("line.separator");
		assertEquals(this.list().getItem(row).title + n + n + StreamServer.STREAM_FILE, this.dialogText(R.id.title_text));
		assertTrue(this.activity.trackInfoShoutcast.startsWith(this.activity.getString(R.string.metadata_status_online)));
	}

	@Test
	public void aStreamWithABadUrlIsRememberedAndNotFetchedAgain() throws Exception {
		this.open();
		final AudioItem bad = new AudioItem("Bad", "No scheme", "localhost-stream", AudioItem.TrackType.LIVE_STREAM);
		this.activity.pendingItem = bad;
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("localhost-stream", this.activity.lastBadHtml);
		this.activity.removeDialog(2);
		this.activity.pendingItem = bad;
		this.activity.showDialog(3);
		assertNull(this.activity.infoTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bad", this.dialogText(R.id.title_text));
		assertEquals("", this.activity.trackInfoShoutcast);
	}

	@Test
	public void trackInfoOfARemoteTrackShowsItsTagsUnderTheTrackTitle() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/remote.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/remote.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		this.open();
		final int row = this.rowOf(AudioItem.TrackType.REMOTE);
		this.choose(6, row);
		assertEquals(this.list().getItem(row).title, this.dialogText(R.id.title_text));
		assertEquals("Tone Maker", this.dialogText(R.id.artist_text));
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedClosesTheProgressAndToasts() throws Exception {
		this.open();
		this.activity.pendingItem = new AudioItem("Missing", "Not bundled", "missing.wav", AudioItem.TrackType.ASSET);
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(this.activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void trackInfoWithoutATrackToastsUnableToGetInfo() throws Exception {
		this.open();
		this.activity.pendingItem = null;
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(this.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void shareTextNamesTheArtistAndGenre() throws Exception {
		this.open();
		final AudioItem item = this.list().getItem(0);
		item.artist = "Ann";
		item.year = "1999";
		item.genre = "Pop";
		this.choose(4, 0);
		final Intent share = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(this.activity.getString(R.string.listening_to, item.title + " (Ann, Pop)"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void alarmSoundAsksForWriteSettingsAndStorageThenHandsTheTrackToTheRingtoneService() throws Exception {
		final AppOpsManager appOps = (AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		this.open();
		final int row = this.rowOf(AudioItem.TrackType.ASSET);
		this.choose(3, row);
		this.confirm(R.string.write_settings_permission_request);
		final Intent settings = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.allefen.soyluna", settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(this.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(this.activity).receiveResult(settings, 0, null);
		this.confirm(R.string.file_save_permission_request);
		final ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		this.activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		final Intent ringtone = shadowOf(this.activity).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals(4, ringtone.getIntExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(this.list().getItem(row).uri, ((AudioItem) ringtone.getParcelableExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM")).uri);
	}

	/** Checks the confirm dialog's message and presses OK. */
	private void confirm(final int message) {
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(this.activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
