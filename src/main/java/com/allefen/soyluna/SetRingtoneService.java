package com.allefen.soyluna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, the
 * RingtoneManager types). The track is saved through MediaStore under the shared Ringtones,
 * Notifications or Alarms folder and made the default. The result goes out as the local broadcast
 * RINGTONE_SET or ERROR, and as a toast, since the screens do not act on the broadcasts.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * An asset is read from folder/uri (the asset root when the folder is empty), a remote track is
	 * downloaded and a file is read from its path. Live streams are refused.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_FOLDER");
		final int type = intent.getIntExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		int typeName = R.string.ringtone;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			typeName = R.string.notification_sound;
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
			typeName = R.string.alarm_sound;
		}
		if (item.trackType.isLiveStream()) {
			this.reply("com.allefen.soyluna.SetRingtoneService.ERROR", this.getString(R.string.unable_to_set_live_stream, this.getString(typeName)));
			return;
		}
		try {
			final String name = new File(item.uri).getName();
			final InputStream in;
			if (item.isAsset()) {
				in = this.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			}
			else if (item.isRemote()) {
				in = new URL(item.uri).openStream();
			}
			else {
				in = new FileInputStream(item.uri);
			}
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(flag, true);
			final Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("MediaStore insert failed: " + name);
			}
			final OutputStream out = this.getContentResolver().openOutputStream(uri);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				in.close();
				out.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			this.reply("com.allefen.soyluna.SetRingtoneService.RINGTONE_SET", this.getString(R.string.sound_set, this.getString(typeName)));
		}
		catch (final IOException e) {
			this.reply("com.allefen.soyluna.SetRingtoneService.ERROR", this.getString(R.string.unable_to_set_sound, this.getString(typeName)));
		}
	}

	/**
	 * Broadcasts the action locally (an ERROR carries the message) and toasts the message on the
	 * main thread.
	 */
	private void reply(final String action, final String message) {
		final Intent intent = new Intent(action);
		intent.addCategory("android.intent.category.DEFAULT");
		if (action.endsWith(".ERROR")) {
			intent.putExtra("com.allefen.soyluna.extra.ERROR_MESSAGE", message);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
