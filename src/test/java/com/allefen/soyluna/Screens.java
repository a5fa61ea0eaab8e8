package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

/**
 * What the screens' job tests do and read on a screen (its list, a long-press choice, a dialog's
 * texts and buttons), the system settings the user changes, and the checks all six screens share.
 */
final class Screens
{
	/** The app's six audio screens, by class name in com.allefen.soyluna. */
	static final String[] ALL = {"Audio375911", "Audio376318", "Audio376331", "Audio376337", "Audio376342", "Audio376350"};

	private Screens() {
	}

	static PlaylistAdapter list(final Activity screen) {
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/** The first row of that track type. */
	static int rowOf(final Activity screen, final AudioItem.TrackType type) {
		int row = 0;
		while (list(screen).getItem(row).trackType != type) {
			row++;
		}
		return row;
	}

	/** A long-press menu choice: the group is the action, the item id the row. */
	static void choose(final Activity screen, final int action, final int row) {
		final RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(action);
		screen.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A text of the latest dialog. */
	static String dialogText(final int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** Presses a button of the latest (support) alert dialog and returns its message. */
	static String answer(final int button) {
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** The write-settings grant the user gives or takes on the system settings screen. */
	static void allowWriteSettings(final boolean allowed) {
		final Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * The data source under which the shadowed MediaMetadataRetriever sees a bundled asset: asset
	 * descriptors differ per open, so their offset in the package names the asset.
	 */
	static DataSource assetSource(final String asset) throws IOException {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
			return DataSource.toDataSource("asset at " + afd.getStartOffset());
		}
	}

	/** Checks the screen's storage permission request code and grants it. */
	static void grantStorage(final Activity screen, final int requestCode) {
		final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(requestCode, request.requestCode);
		screen.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
	}

	/** Checks that the screen handed the item to SetRingtoneService as that ringtone type. */
	static void assertRingtoneStarted(final Activity screen, final int type, final AudioItem item) {
		final Intent ringtone = shadowOf(screen).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals(type, ringtone.getIntExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(item.uri, ((AudioItem) ringtone.getParcelableExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM")).uri);
	}

	/**
	 * Checks an opened screen's first start (no saved file: its manager expands the station and
	 * saves) and its restart (saved on stop, then read back from the file, not expanded again).
	 */
	static void assertFirstStartExpandsAndRestartLoads(final AppHost host, final ActivityController<?> controller, final List<String> reports) throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), reports);
		assertEquals(4, list(controller.get()).getItemCount());
		assertEquals("http://localhost:8089/stream", list(controller.get()).getItem(rowOf(controller.get(), AudioItem.TrackType.LIVE_STREAM)).uri);
		reports.clear();
		controller.stop();
		host.run();
		controller.restart();
		host.run();
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), reports);
		assertEquals(4, list(controller.get()).getItemCount());
	}
}
