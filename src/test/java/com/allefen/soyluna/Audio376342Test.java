package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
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
import org.robolectric.shadows.util.DataSource;

/**
 * The paths where Audio376342 differs from the other screens: its own playlist manager, its own
 * track-info pieces (tags of an asset, the station's stats, a remembered bad URL, the no-track
 * toast), its unable_to_download_resource toast, and its own confirm dialog. The screen's data
 * is served by the stand-in on localhost:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376342Test {
	private static final String PREFIX = "com.allefen.soyluna.Audio376342.PlaylistManager.";
	/** The manager's broadcasts, by name (an ERROR by its status). */
	private final List<String> reports = new ArrayList<String>();
	private AppHost host;
	private ActivityController<Audio376342> controller;
	private Audio376342 activity;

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
				Audio376342Test.this.reports.add("ERROR".equals(name) ? intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS") : name);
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
		this.controller = Robolectric.buildActivity(Audio376342.class).setup();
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

	/** Asks for the track info of an item that is not in the list. */
	private void askTrackInfo(final AudioItem item) {
		this.activity.pendingItem = item;
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The write-settings grant the user gives or takes on the system settings screen. */
	private void allowWriteSettings(final boolean allowed) {
		final AppOpsManager ops = (AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private String dialogText(final int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartExpandsAndSavesThroughItsManagerAndRestartLoadsTheSavedFile() throws Exception {
		this.open();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.reports);
		assertEquals(4, this.list().getItemCount());
		assertEquals("http://localhost:8089/stream", this.list().getItem(this.rowOf(AudioItem.TrackType.LIVE_STREAM)).uri);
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
	public void managerReportsACancelledExpandOnce() {
		Audio376342_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("com.allefen.soyluna.Audio376342", "name").build());
		final Audio376342_PlaylistManager manager = Robolectric.buildIntentService(Audio376342_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), this.reports);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio376342_PlaylistManager.getStatus(manager));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		this.open();
		final int row = this.rowOf(AudioItem.TrackType.ASSET);
		// Asset descriptors differ per open; their offset in the package names the asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		final AssetFileDescriptor afd = this.activity.getAssets().openFd(this.list().getItem(row).uri);
		final DataSource source = DataSource.toDataSource("asset at " + afd.getStartOffset());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		this.choose(6, row);
		assertEquals(this.list().getItem(row).title, this.dialogText(R.id.title_text));
		assertEquals("Ann", this.dialogText(R.id.artist_text));
		assertEquals("2024", this.dialogText(R.id.year_text));
		assertNull(this.activity.pendingItem);
	}

	@Test
	public void trackInfoOfTheLiveStationShowsItsStatsAndOkClosesIt() throws Exception {
		this.open();
		final int row = this.rowOf(AudioItem.TrackType.LIVE_STREAM);
		this.choose(6, row);
		final String n = System.getProperty("line.separator");
		assertEquals(this.list().getItem(row).title + n + n + StreamServer.STREAM_FILE, this.dialogText(R.id.title_text));
		assertTrue(this.activity.trackInfoShoutcast.startsWith(this.activity.getString(R.string.metadata_status_online)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(this.activity.showingTrackInfo);
	}

	@Test
	public void aStreamWithABadUrlIsRememberedAndNotFetchedAgain() throws Exception {
		this.open();
		final AudioItem bad = new AudioItem("Bad", "No scheme", "localhost-stream", AudioItem.TrackType.LIVE_STREAM);
		this.askTrackInfo(bad);
		assertEquals("localhost-stream", this.activity.lastUrl);
		assertTrue(this.activity.showingTrackInfo);
		this.activity.removeDialog(2);
		this.activity.pendingItem = bad;
		this.activity.showDialog(3);
		assertNull(this.activity.pendingTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bad", this.dialogText(R.id.title_text));
		assertEquals("", this.activity.trackInfoShoutcast);
	}

	@Test
	public void anAssetThatCannotBeOpenedToastsUnableToDownloadAndClosesTheProgress() throws Exception {
		this.open();
		this.askTrackInfo(new AudioItem("Gone", "Not bundled", "missing.wav", AudioItem.TrackType.ASSET));
		assertEquals(this.activity.getString(R.string.unable_to_download_resource, "missing.wav"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void trackInfoWithoutATrackToastsUnableToGetInfo() throws Exception {
		this.open();
		this.askTrackInfo(null);
		assertEquals(this.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void alarmSoundAsksForWriteSettingsThenStorageThenHandsTheTrackToTheRingtoneService() throws Exception {
		this.open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		this.allowWriteSettings(false);
		final int row = this.rowOf(AudioItem.TrackType.ASSET);
		this.choose(3, row);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(this.activity.getString(R.string.write_settings_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		this.allowWriteSettings(true);
		shadowOf(this.activity).receiveResult(settings, Activity.RESULT_OK, null);
		final ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		this.activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		final Intent ringtone = shadowOf(this.activity).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		// alarm is RingtoneManager.TYPE_ALARM, 4
		assertEquals(4, ringtone.getIntExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(this.list().getItem(row).uri, ((AudioItem) ringtone.getParcelableExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM")).uri);
	}
}
