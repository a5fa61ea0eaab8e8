package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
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
 * The paths where Audio376318 differs from Audio375911: its own playlist manager, its own track
 * info pieces (the no-track toast included), its auto-play rule (only a stopped service) and its
 * own confirm dialog. The screen's data is served by the stand-in on localhost:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376318Test
{
	private static final String PREFIX = "com.allefen.soyluna.Audio376318.PlaylistManager.";
	/** The manager's broadcasts, by name. */
	private final List<String> reports = new ArrayList<String>();
	private AppHost host;
	private ActivityController<Audio376318> controller;
	private Audio376318 activity;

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
				Audio376318Test.this.reports.add("ERROR".equals(name) ? intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS") : name);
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
	private void open(final Intent intent) throws Exception {
		this.controller = Robolectric.buildActivity(Audio376318.class, intent).setup();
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
		this.open(new Intent());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.reports);
		assertEquals(4, this.list().getItemCount());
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
		Audio376318_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("com.allefen.soyluna.Audio376318", "name").build());
		final Audio376318_PlaylistManager manager = Robolectric.buildIntentService(Audio376318_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), this.reports);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio376318_PlaylistManager.getStatus(manager));
	}

	@Test
	public void trackInfoOfTheLiveStationShowsItsStatsAndOkClosesIt() throws Exception {
		this.open(new Intent());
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
		this.open(new Intent());
		final AudioItem bad = new AudioItem("Bad", "No scheme", "localhost-stream", AudioItem.TrackType.LIVE_STREAM);
		this.activity.pendingTrackItem = bad;
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("localhost-stream", this.activity.lastBadHtml);
		assertTrue(this.activity.showingTrackInfo);
		this.activity.removeDialog(2);
		this.activity.pendingTrackItem = bad;
		this.activity.showDialog(3);
		assertNull(this.activity.trackInfoTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bad", this.dialogText(R.id.title_text));
		assertEquals("", this.activity.trackInfoShoutcast);
	}

	@Test
	public void trackInfoOfARemoteTrackShowsItsTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/remote.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		this.open(new Intent());
		this.choose(6, this.rowOf(AudioItem.TrackType.REMOTE));
		assertEquals("Tone Maker", this.dialogText(R.id.artist_text));
	}

	@Test
	public void trackInfoWithoutATrackToastsUnableToGetInfo() throws Exception {
		this.open(new Intent());
		this.activity.pendingTrackItem = null;
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(this.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void autoPlayTrackPlaysOnceTheListIsInWhileTheServiceIsStopped() throws Exception {
		this.open(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(this.host.audioService.isPlaying());
		assertEquals(this.list().getItem(1).uri, this.host.audioService.getCurrentItem().uri);
	}

	@Test
	public void setAsRingtoneExplainsTheStoragePermissionThenHandsTheTrackToTheRingtoneService() throws Exception {
		this.open(new Intent());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(this.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		final int row = this.rowOf(AudioItem.TrackType.ASSET);
		this.choose(1, row);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(this.activity.getString(R.string.file_save_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		this.activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		final Intent ringtone = shadowOf(this.activity).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals(1, ringtone.getIntExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(this.list().getItem(row).uri, ((AudioItem) ringtone.getParcelableExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM")).uri);
	}
}
