package com.allefen.soyluna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * SetRingtoneService: an asset becomes the default notification sound; a live stream is refused.
 * Then the ringtone jobs of Audio375911 from a row's context menu: the write-settings and storage
 * permission steps, declining them, a live stream refused, and Share.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.allefen.soyluna.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final List<Intent> broadcasts = new ArrayList<>();
	private AppHost host;

	/**
	 * Robolectric's own MediaStore provider refuses the DATA column (scoped-storage rules), so a
	 * stand-in that numbers every row 1 takes the service's insert.
	 */
	@Before
	public void registerMediaStore() {
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Uri insert(final Uri uri, final ContentValues values) {
				return ContentUris.withAppendedId(uri, 1);
			}

			@Override
			public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
				return null;
			}

			@Override
			public String getType(final Uri uri) {
				return null;
			}

			@Override
			public int delete(final Uri uri, final String selection, final String[] args) {
				return 0;
			}

			@Override
			public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
				return 0;
			}
		});
	}

	/** Runs the service on one track as the screens start it and returns its single broadcast. */
	private Intent run(final String file, final AudioItem.TrackType trackType, final int type) {
		final AudioItem item = new AudioItem("Tone A", "", file, trackType);
		final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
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
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, this.broadcasts.size());
		return this.broadcasts.get(0);
	}

	@Test
	public void assetBecomesTheNotificationSound() throws Exception {
		assertEquals(PREFIX + "RINGTONE_SET", this.run("tone_a.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_NOTIFICATION).getAction());

		final ShadowContentResolver resolver = shadowOf(this.app.getContentResolver());
		final ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
		final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_a.wav");
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
		final InputStream asset = this.app.getAssets().open("tone_a.wav");
		final byte[] bytes = new byte[(int) copy.length()];
		assertEquals(bytes.length, asset.read(bytes));
		assertEquals(-1, asset.read());
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
		// The default notification sound is the row the service inserted.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
				Settings.System.getString(this.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		assertEquals(this.app.getString(R.string.sound_set, this.app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamIsRefused() {
		final Intent error = this.run("http://localhost:8089/stream", AudioItem.TrackType.LIVE_STREAM, RingtoneManager.TYPE_ALARM);
		final String message = this.app.getString(R.string.unable_to_set_live_stream, this.app.getString(R.string.alarm_sound));
		assertEquals(PREFIX + "ERROR", error.getAction());
		assertEquals(message, error.getStringExtra("com.allefen.soyluna.extra.ERROR_MESSAGE"));
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(this.app.getContentResolver()).getInsertStatements().isEmpty());
		assertNull(Settings.System.getString(this.app.getContentResolver(), Settings.System.ALARM_ALERT));
	}

	/** Audio375911 as launched, its playlist loaded and expanded by the app's own services. */
	private Audio375911 openScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		this.host = new AppHost();
		return this.host.open(Audio375911.class, null).get();
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	private static void choose(final Audio375911 screen, final int row, final int titleId) {
		final RecyclerView list = screen.findViewById(R.id.recycler);
		list.scrollToPosition(row);
		shadowOf(Looper.getMainLooper()).idle();
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		final android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		final ListAdapter items = menu.getListView().getAdapter();
		int i = 0;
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
		final int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
		final String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
		final String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		for (int i = 0; i < 3; i++) {
			choose(screen, 0, titles[i]);
			this.host.run();
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", this.setting(settings[i]));
			final List<ShadowContentResolver.InsertStatement> inserts = shadowOf(this.app.getContentResolver()).getInsertStatements();
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_a.wav").getAbsolutePath(),
					inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		}
	}

	@Test
	public void withoutWriteSettingsTheSettingsScreenComesFirst() throws Exception {
		shadowOf(this.app).grantPermissions(STORAGE);
		Screens.allowWriteSettings(false);
		final Audio375911 screen = this.openScreen();
		choose(screen, 0, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.write_settings_permission_request), Screens.answer(DialogInterface.BUTTON_POSITIVE));
		final ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(50, request.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		assertEquals("package:com.allefen.soyluna", request.intent.getDataString());
		Screens.allowWriteSettings(true);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
		this.host.run();
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", this.setting(Settings.System.NOTIFICATION_SOUND));
	}

	@Test
	public void withoutStoragePermissionItsRationaleAndRequestComeFirst() throws Exception {
		shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		final Audio375911 screen = this.openScreen();
		choose(screen, 0, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.file_save_permission_request), Screens.answer(DialogInterface.BUTTON_POSITIVE));
		final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		shadowOf(this.app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		this.host.run();
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", this.setting(Settings.System.ALARM_ALERT));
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
		Screens.answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		Screens.allowWriteSettings(true);
		shadowOf(this.app).grantPermissions(STORAGE);
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		this.host.run();
		assertNull(this.setting(Settings.System.NOTIFICATION_SOUND));

		shadowOf(this.app).denyPermissions(STORAGE);
		choose(screen, 0, R.string.audio_context_menu_notification_sound);
		Screens.answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		choose(screen, 0, R.string.audio_context_menu_notification_sound);
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		screen.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		this.host.run();
		assertNull(this.setting(Settings.System.NOTIFICATION_SOUND));
	}

	@Test
	public void liveStreamIsRefusedOnTheScreen() throws Exception {
		shadowOf(this.app).grantPermissions(STORAGE);
		final Audio375911 screen = this.openScreen();
		choose(screen, 3, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(this.app).getNextStartedService());
	}

	@Test
	public void shareSendsTheTrack() throws Exception {
		final Audio375911 screen = this.openScreen();
		choose(screen, 0, R.string.audio_context_menu_share);
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(screen.getString(R.string.listening_to, "Morning Tones: first tone"), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
