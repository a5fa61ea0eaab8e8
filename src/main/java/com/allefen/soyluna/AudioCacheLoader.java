package com.allefen.soyluna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers the map under that
 * name with AudioCacheService.putCache before broadcasting LOADED. A missing file gives
 * FILE_NOT_FOUND and an unreadable one ERROR. Each reply carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.allefen.soyluna.extra.FILENAME");
		final File file = this.getFileStreamPath(fileName);
		String action = "com.allefen.soyluna.AudioCacheLoader.broadcast.LOADED";
		if (!file.exists()) {
			action = "com.allefen.soyluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		else {
			try {
				AudioCacheService.putCache(fileName, AudioCacheMap.read(file));
			}
			catch (IOException | JSONException | IllegalArgumentException ex) {
				action = "com.allefen.soyluna.AudioCacheLoader.broadcast.ERROR";
			}
		}
		final Intent reply = new Intent(action);
		reply.addCategory("android.intent.category.DEFAULT");
		reply.putExtra("com.allefen.soyluna.extra.FILENAME", fileName);
		reply.putExtra("com.allefen.soyluna.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.allefen.soyluna.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
