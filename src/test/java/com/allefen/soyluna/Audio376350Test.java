package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.media.RingtoneManager;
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
 * The paths where Audio376350 differs from the other screens: its own (longer) playlist manager,
 * its own track-info pieces (an asset's tags with the tag's own title, the station's stats, a
 * remembered bad URL, an asset that cannot be opened, the no-track toast), and its own confirm
 * dialogs. The screen's data is served by the stand-in on localhost:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376350Test {
	private static final String PREFIX = "com.allefen.soyluna.Audio376350.PlaylistManager.";
	/** The manager's broadcasts, by name (an ERROR by its status). */
	private final List<String> reports = new ArrayList<String>();
	private AppHost host;
	private ActivityController<Audio376350> controller;
	private Audio376350 activity;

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
				Audio376350Test.this.reports.add("ERROR".equals(name) ? intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS") : name);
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
		this.controller = Robolectric.buildActivity(Audio376350.class).setup();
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
		this.activity.pendingInfoItem = item;
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The write-settings grant the user gives or takes on the system settings screen. */
	private void allowWriteSettings(final boolean allowed) {
		final AppOpsManager ops = (AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Presses OK on the confirm dialog that is up and returns its message. */
	private String confirm() {
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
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
		Audio376350_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("com.allefen.soyluna.Audio376350", "name").build());
		final Audio376350_PlaylistManager manager = Robolectric.buildIntentService(Audio376350_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), this.reports);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio376350_PlaylistManager.getStatus(manager));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndPrefersTheTagsOwnTitle() throws Exception {
		this.open();
		final int row = this.rowOf(AudioItem.TrackType.ASSET);
		// Asset descriptors differ per open; their offset in the package names the asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		final AssetFileDescriptor afd = this.activity.getAssets().openFd(this.list().getItem(row).uri);
		final DataSource source = DataSource.toDataSource("asset at " + afd.getStartOffset());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		this.choose(6, row);
		assertEquals("Tagged tone", this.dialogText(R.id.title_text));
		assertEquals("Ann", this.dialogText(R.id.artist_text));
		assertEquals(this.list().getItem(row).description, this.dialogText(R.id.description_text));
		assertNull(this.activity.pendingInfoItem);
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
		assertEquals("localhost-stream", this.activity.lastBadHtml);
		assertTrue(this.activity.showingTrackInfo);
		this.activity.removeDialog(2);
		this.activity.pendingInfoItem = bad;
		this.activity.showDialog(3);
		assertNull(this.activity.infoTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bad", this.dialogText(R.id.title_text));
		assertEquals("", this.activity.trackInfoShoutcast);
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
		this.open();
		this.askTrackInfo(new AudioItem("Gone", "Not bundled", "missing.wav", AudioItem.TrackType.ASSET));
		assertNull(shadowOf(this.activity).getDialogById(3));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Gone", this.dialogText(R.id.title_text));
		assertEquals("Not bundled", this.dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoWithoutATrackToastsUnableToGetInfo() throws Exception {
		this.open();
		this.askTrackInfo(null);
		assertEquals(this.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void notificationSoundAsksForWriteSettingsThenExplainsStorageThenHandsTheTrackToTheRingtoneService() throws Exception {
		this.open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(this.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		this.allowWriteSettings(false);
		final int row = this.rowOf(AudioItem.TrackType.ASSET);
		this.choose(2, row);
		assertEquals(this.activity.getString(R.string.write_settings_permission_request), this.confirm());
		final Intent settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		this.allowWriteSettings(true);
		shadowOf(this.activity).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(this.activity.getString(R.string.file_save_permission_request), this.confirm());
		final ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		this.activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		final Intent ringtone = shadowOf(this.activity).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(this.list().getItem(row).uri, ((AudioItem) ringtone.getParcelableExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM")).uri);
	}
}
