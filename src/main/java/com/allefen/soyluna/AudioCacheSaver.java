package com.allefen.soyluna;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files folder and broadcasts SAVED, or ERROR when there is no such map or the write fails. It is
 * started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's
	 * "audio_cache" channel.
	 */
	static Notification buildNotification(final Context context) {
		return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_downloading)).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setShowWhen(false).build();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Each start by startForegroundService needs its own startForeground call, on time.
		this.startForeground(R.id.audio_cache_saver_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.allefen.soyluna.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCache(fileName);
		String action = "com.allefen.soyluna.AudioCacheSaver.broadcast.ERROR";
		try {
			if (map != null) {
				map.write(this.getFileStreamPath(fileName));
				action = "com.allefen.soyluna.AudioCacheSaver.broadcast.SAVED";
			}
		}
		catch (IOException | JSONException ex) {
			// reported as ERROR
		}
		final Intent reply = new Intent(action);
		reply.addCategory("android.intent.category.DEFAULT");
		reply.putExtra("com.allefen.soyluna.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
