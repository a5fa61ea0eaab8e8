package com.allefen.soyluna;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one: on SET_DOWNLOADED it
 * marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME, taken from the registry
 * (AudioCacheService.getCache) or else from the file, and writes the file. It broadcasts SAVED
 * with KEY and PATH, echoing AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. It is started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		this.startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (!"com.allefen.soyluna.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String fileName = intent.getStringExtra("com.allefen.soyluna.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.allefen.soyluna.extra.KEY");
		final String path = intent.getStringExtra("com.allefen.soyluna.extra.PATH");
		final Intent reply = new Intent("com.allefen.soyluna.AudioCacheUpdater.broadcast.SAVED");
		try {
			final File file = this.getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null) {
				map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			}
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(file);
			reply.putExtra("com.allefen.soyluna.extra.PATH", path);
			reply.putExtra("com.allefen.soyluna.extra.AUTOPLAY", intent.getBooleanExtra("com.allefen.soyluna.extra.AUTOPLAY", false));
			final Parcelable autoplayIntent = intent.getParcelableExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT");
			if (autoplayIntent != null) {
				reply.putExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
		}
		catch (IOException | JSONException | IllegalArgumentException ex) {
			reply.setAction("com.allefen.soyluna.AudioCacheUpdater.broadcast.ERROR");
		}
		reply.addCategory("android.intent.category.DEFAULT");
		reply.putExtra("com.allefen.soyluna.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
