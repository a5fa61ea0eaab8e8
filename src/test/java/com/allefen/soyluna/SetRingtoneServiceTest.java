package com.allefen.soyluna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * SetRingtoneService: an asset becomes the default notification sound; a live stream is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.allefen.soyluna.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();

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
}
