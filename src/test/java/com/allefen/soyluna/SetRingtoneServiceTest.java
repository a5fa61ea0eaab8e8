/*
 * Tests SetRingtoneService first on its own, calling onHandleIntent directly and catching its
 * local broadcasts. The later tests drive the same jobs through Audio375911's row context menu,
 * opened by a fresh AppHost. Permission state is set through Robolectric shadows before or between
 * steps, and each flow is judged by the MediaStore row, the system setting or the toast it leaves.
 * JUnit makes a new instance for each test, so broadcasts starts empty and host is only set once
 * openScreen runs.
 */
package com.allefen.soyluna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.google.common.io.ByteStreams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * SetRingtoneService: an asset becomes the default notification sound; a live stream is refused.
 * Then the ringtone jobs of Audio375911 from a row's context menu: the write-settings and storage
 * permission steps, declining them, a live stream refused, and Share.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Action names and extra keys are built from this prefix, so it has to match the strings the
	 * service uses.
	 */
	private static final String PREFIX = "com.allefen.soyluna.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Filled by the receiver that run registers; run calls it at most once per test, so index 0 is
	 * that call's broadcast.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private AppHost host;

	/** Runs the service on one track as the screens start it and returns its single broadcast. */
	private Intent run(final String file, final AudioItem.TrackType trackType, final int type) {
		final AudioItem item = new AudioItem("Tone A", "", file, trackType);
		final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// An intent matches a filter only if the filter holds every category the intent carries,
		// so this lets broadcasts sent with the default category reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				SetRingtoneServiceTest.this.broadcasts.add(intent);
			}
		}, filter);
		final Intent intent = new Intent(this.app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// Calling onHandleIntent on the test thread runs the whole job synchronously, without the
		// service's worker thread. create() runs onCreate first.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, and toasts are posted there too,
		// so both only appear after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		// The service must send exactly one broadcast, either RINGTONE_SET or ERROR; a second or a
		// missing one fails here.
		assertEquals(1, this.broadcasts.size());
		return this.broadcasts.get(0);
	}

	/**
	 * The default sound of that type is a MediaStore row of the host's in that folder, flagged for
	 * the type and holding the bytes of the asset tone_a.wav.
	 */
	private void assertSound(final int type, final String flag, final String folder) throws Exception {
		// Reads the system's default for the type, so this only finds a row if the service also
		// wrote the setting, not merely inserted the file.
		final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.app, type);
		final String[] columns = { flag, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE };
		try (Cursor row = this.app.getContentResolver().query(uri, columns, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The columns come back in the order they were requested. For example, with
			// TYPE_NOTIFICATION the IS_NOTIFICATION flag must be 1 and RELATIVE_PATH must be the
			// Notifications directory.
			assertEquals(1, row.getInt(0));
			assertEquals("tone_a.wav", row.getString(1));
			assertEquals(folder, row.getString(2));
			// Only the audio/ prefix is pinned, so any audio MIME type passes.
			assertTrue(row.getString(3).startsWith("audio/"));
		}
		// Comparing the bytes proves the asset's content was copied into the row, not just that a
		// row exists.
		assertArrayEquals(ByteStreams.toByteArray(this.app.getAssets().open("tone_a.wav")),
				ByteStreams.toByteArray(this.app.getContentResolver().openInputStream(uri)));
	}

	@Test
	public void assetBecomesTheNotificationSound() throws Exception {
		assertEquals(PREFIX + "RINGTONE_SET", this.run("tone_a.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_NOTIFICATION).getAction());
		this.assertSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
		assertEquals(this.app.getString(R.string.sound_set, this.app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamIsRefused() {
		// The item carries a stream URL with the LIVE_STREAM type, so the service has to refuse it
		// before touching MediaStore or the settings.
		final Intent error = this.run("http://localhost:8089/stream", AudioItem.TrackType.LIVE_STREAM, RingtoneManager.TYPE_ALARM);
		final String message = this.app.getString(R.string.unable_to_set_live_stream, this.app.getString(R.string.alarm_sound));
		assertEquals(PREFIX + "ERROR", error.getAction());
		assertEquals(message, error.getStringExtra("com.allefen.soyluna.extra.ERROR_MESSAGE"));
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// The alarm setting stays unset, which shows the refusal wrote nothing.
		assertNull(Settings.System.getString(this.app.getContentResolver(), Settings.System.ALARM_ALERT));
	}

	/** Audio375911 as launched, its playlist loaded and expanded by the app's own services. */
	private Audio375911 openScreen() throws Exception {
		this.host = new AppHost();
		// Builds a new host for each open so that services started by earlier tests are not run
		// again.
		return this.host.open(Audio375911.class, null).get();
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	private static void choose(final Audio375911 screen, final int row, final int titleId) {
		final RecyclerView list = screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
		// is scrolled into view and the layout is flushed first.
		list.scrollToPosition(row);
		shadowOf(Looper.getMainLooper()).idle();
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The long press shows the context menu as a framework AlertDialog whose list adapter
		// holds the MenuItems.
		final android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		final ListAdapter items = menu.getListView().getAdapter();
		int i = 0;
		// The loop has no bound, so the title must be one of the menu's entries.
		while (!screen.getString(titleId).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
			i++;
		}
		shadowOf(menu).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String setting(final String name) {
		return Settings.System.getString(this.app.getContentResolver(), name);
	}

	@Test
	public void eachSoundIsSetOnceAllowed() throws Exception {
		shadowOf(this.app).grantPermissions(STORAGE);
		final Audio375911 screen = this.openScreen();
		// These five arrays run in parallel by index. For example, index 1 pairs the notification
		// entry with TYPE_NOTIFICATION, IS_NOTIFICATION, the Notifications folder and the
		// notification_sound name shown in the toast.
		final int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		final String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		final String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		final int[] names = { R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };
		for (int i = 0; i < 3; i++) {
			// Row 0 is picked each time; assertSound then requires it to be the asset tone_a.wav.
			choose(screen, 0, titles[i]);
			// Runs the service that the menu choice started; without this no setting would exist
			// yet.
			this.host.run();
			this.assertSound(types[i], flags[i], folders[i]);
			assertEquals(screen.getString(R.string.sound_set, screen.getString(names[i])), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void withoutWriteSettingsTheSettingsScreenComesFirst() throws Exception {
		shadowOf(this.app).grantPermissions(STORAGE);
		// Refusing the write-settings app op makes the screen ask for it before anything else.
		Screens.allowWriteSettings(false);
		final Audio375911 screen = this.openScreen();
		choose(screen, 0, R.string.audio_context_menu_notification_sound);
		// The positive button has to lead to the system's write-settings screen for this package,
		// started for a result.
		assertEquals(screen.getString(R.string.write_settings_permission_request), Screens.answer(DialogInterface.BUTTON_POSITIVE));
		final ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(50, request.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		assertEquals("package:com.allefen.soyluna", request.intent.getDataString());
		// The grant is given before the result arrives, as it would be after the user switches it
		// on in the settings screen.
		Screens.allowWriteSettings(true);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
		this.host.run();
		// A notification sound being set shows the screen resumed the pending job once it got the
		// result.
		assertNotNull(this.setting(Settings.System.NOTIFICATION_SOUND));
	}

	@Test
	public void withoutStoragePermissionItsRationaleAndRequestComeFirst() throws Exception {
		// With a rationale due, the screen shows its explanation dialog before it asks for the
		// storage permission.
		shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		final Audio375911 screen = this.openScreen();
		choose(screen, 0, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.file_save_permission_request), Screens.answer(DialogInterface.BUTTON_POSITIVE));
		final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		// The grant is given in the shadow before the result is delivered by hand, since
		// Robolectric does not deliver permission results itself.
		shadowOf(this.app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		this.host.run();
		assertNotNull(this.setting(Settings.System.ALARM_ALERT));
	}

	/**
	 * Cancelling the write-settings dialog drops the request, so a later return from the settings
	 * screen sets nothing; cancelling the storage rationale requests nothing; a denial sets nothing.
	 */
	@Test
	public void decliningSetsNothing() throws Exception {
		Screens.allowWriteSettings(false);
		shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		final Audio375911 screen = this.openScreen();
		choose(screen, 0, R.string.audio_context_menu_notification_sound);
		// Cancelling the write-settings dialog must not start the settings screen.
		Screens.answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		Screens.allowWriteSettings(true);
		shadowOf(this.app).grantPermissions(STORAGE);
		// A result with the same request code as the settings launch arrives anyway; nothing may
		// be set, because the job was dropped on cancel.
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		this.host.run();
		assertNull(this.setting(Settings.System.NOTIFICATION_SOUND));

		// Write settings are allowed now, so the next attempt stops only at the storage rationale.
		shadowOf(this.app).denyPermissions(STORAGE);
		choose(screen, 0, R.string.audio_context_menu_notification_sound);
		Screens.answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		choose(screen, 0, R.string.audio_context_menu_notification_sound);
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		// A denial arrives for the storage request; it must leave the notification sound unset.
		screen.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		this.host.run();
		assertNull(this.setting(Settings.System.NOTIFICATION_SOUND));
	}

	@Test
	public void liveStreamIsRefusedOnTheScreen() throws Exception {
		shadowOf(this.app).grantPermissions(STORAGE);
		final Audio375911 screen = this.openScreen();
		// Row 3 is the live stream in the opened playlist. It is refused on the screen itself,
		// with a toast and no service started.
		choose(screen, 3, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(this.app).getNextStartedService());
	}

	@Test
	public void shareSendsTheTrack() throws Exception {
		final Audio375911 screen = this.openScreen();
		// Sharing needs no permission, so none is granted in this test.
		choose(screen, 0, R.string.audio_context_menu_share);
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(screen.getString(R.string.listening_to, "Morning Tones: first tone"), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
