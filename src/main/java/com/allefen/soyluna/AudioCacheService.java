/*
 * Runs an Android service that owns the active AudioCacheMap, the record of downloaded audio items
 * for one cache file, and drives four helper services: FileDownloader fetches files, while
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater write or read cache files. Requests
 * arrive as start intents or as direct calls on the bound service. Helpers answer through local
 * broadcasts, and four inner receivers fold those answers back into the active map and rebroadcast
 * them as AudioCache events. Maps pass between the service and its helpers through a static table
 * keyed by cache file name, and status changes are timestamped and compared with the last
 * completed save to decide whether a save is needed. A counter of started downloads keeps the
 * service in the foreground until it falls back to zero, when the active map is saved; onCreate
 * must run first, since it sets up the broadcast manager and registers the receivers.
 */
package com.allefen.soyluna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioStatusCallback
{
	/**
	 * Name of the cache file whose save is in flight, or "" when none. startSaver refuses a second
	 * save of this same name until a saver result for it resets the field.
	 */
	private String pendingSaveName;
	/**
	 * Name last handed to startLoader, or "" when none. startLoader skips this same name until a
	 * loader result clears it, so repeated LOAD_CACHE requests start one loader.
	 */
	private String loadingFile;
	/**
	 * Set in onCreate; every broadcast and receiver registration goes through it, so none of them
	 * work before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Wall-clock milliseconds of the last status change or completed load and merge;
	 * hasUnsavedChanges compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the pending name, not when a save is merely
	 * started.
	 */
	private long lastSaveTime;
	/**
	 * Downloads started through download() and not yet finished, cancelled or failed; the
	 * receivers clamp it at zero and leave the foreground state when it gets there.
	 */
	private int activeDownloads;
	/**
	 * Name of the cache file whose map is active; "" means no file has been selected, which
	 * selectCache treats as a case where the current map is merged into the new file's map.
	 */
	private String currentFile = "";
	/**
	 * When non-empty, the saver receiver starts a loader for this name once the pending save ends;
	 * startLoader and the LOADED handler clear it when that name is loaded.
	 */
	private String nextFile = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys of downloads this service is tracking. Created lazily and set back to null whenever it
	 * empties, so null means none; isDownloading allows for that.
	 */
	private Set<String> queuedUrls;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Shared by all instances and created on first putCache. The saver is given only a file name,
	 * so the map it saves has to be registered here under that name first; the loader's result is
	 * looked up here by name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Turns each AudioCacheMap delete outcome into either a DELETED broadcast or an ERROR
	 * broadcast that carries the localized failure message with the file path.
	 */
	private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDelete(final String key, final String filePath, final boolean deleted) {
			if (deleted) {
				AudioCacheService.this.broadcastDeleted(key, filePath);
			} else {
				AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Optional extra listener, called after each STATUS_CHANGE broadcast.
	 */
	private AudioStatusCallback.StatusListener statusListener;
	/**
	 * Installed on each map made active. Stamping lastChangeTime is what makes hasUnsavedChanges
	 * report true, so any status change leads to a save later; the broadcast carries the state's
	 * enum name and the item key.
	 */
	private AudioStatusCallback.StatusListener statusBroadcaster = new AudioStatusCallback.StatusListener() {
		@Override
		public final void onStatusChanged(final String key, final CacheItem.CacheState cacheState) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			final AudioCacheService service = AudioCacheService.this;
			final Intent intent = new Intent();
			intent.setAction("com.allefen.soyluna.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.allefen.soyluna.extra.STATUS", cacheState.name());
			intent.putExtra("com.allefen.soyluna.extra.FILE", key);
			service.broadcastManager.sendBroadcast(intent);
			if (AudioCacheService.this.statusListener != null) {
				AudioCacheService.this.statusListener.onStatusChanged(key, cacheState);
			}
		}
	};
	/**
	 * The active map. It is null after onDestroy, which is why the public methods check it before
	 * use.
	 */
	AudioCacheMap cache;

	/**
	 * A map exists from construction, but its status listener is attached only in onCreate.
	 */
	public AudioCacheService() {
		this.cache = new AudioCacheMap(this.deleteListener);
	}

	/**
	 * Ignores a null or empty name. A null map removes the entry, so putCache("a", null) drops
	 * whatever was registered under "a".
	 */
	public static void putCache(final String fileName, final AudioCacheMap audioCacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (AudioCacheService.cacheMaps == null) {
				AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (AudioCacheService.cacheMaps != null) {
				if (audioCacheMap != null) {
					AudioCacheService.cacheMaps.put(fileName, audioCacheMap);
				}
				else {
					AudioCacheService.cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything was ever registered, or when nothing
	 * is stored under the name.
	 */
	public static AudioCacheMap getCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
			return AudioCacheService.cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Stores "notfound_" plus the name as true in this service's private preferences; loadFromDisk
	 * reads that flag and stops asking for the name. apply() writes in the background, without
	 * waiting.
	 */
	private static void markNotFound(final Context context, final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences == null) {
				return;
			}
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit == null) {
				return;
			}
			edit.putBoolean("notfound_" + fileName, true);
			edit.apply();
		}
	}

	/**
	 * Clients bind to reach this instance through ServiceBinder and call its public methods
	 * directly.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched first because the receiver registrations below depend on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 notifications need a channel. IMPORTANCE_LOW makes no sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "audio_cache" must match the channel id given to the builder in
			// buildNotification, or the notification has no channel on API 26 and later.
			final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}
		// replace a missing or shared placeholder map with an own instance
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(this.deleteListener);
		}
		// The constructor does not attach the broadcaster, so status changes go unannounced until
		// this line runs.
		this.cache.statusListener = this.statusBroadcaster;
		// Each receiver is registered only while its field is null; onDestroy nulls the fields
		// after unregistering, keeping registration and removal paired.
		if (this.downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.allefen.soyluna.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.allefen.soyluna.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.allefen.soyluna.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.allefen.soyluna.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.allefen.soyluna.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.broadcastManager.registerReceiver(this.downloaderReceiver = new FileDownloaderReceiver(), intentFilter);
		}
		if (this.saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.allefen.soyluna.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.allefen.soyluna.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.allefen.soyluna.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory("android.intent.category.DEFAULT");
			this.broadcastManager.registerReceiver(this.saverReceiver = new AudioCacheSaverReceiver(), saverFilter);
			// Starts with no save pending, so the first startSaver for any name goes through.
			this.pendingSaveName = "";
		}
		if (this.loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("com.allefen.soyluna.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.allefen.soyluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.allefen.soyluna.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.allefen.soyluna.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory("android.intent.category.DEFAULT");
			this.broadcastManager.registerReceiver(this.loaderReceiver = new AudioCacheLoaderReceiver(), loaderFilter);
			// Likewise starts with no load in flight, so the first startLoader call is not
			// skipped.
			this.loadingFile = "";
		}
		if (this.updaterReceiver == null) {
			final IntentFilter updaterFilter = new IntentFilter("com.allefen.soyluna.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.allefen.soyluna.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.allefen.soyluna.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory("android.intent.category.DEFAULT");
			this.broadcastManager.registerReceiver(this.updaterReceiver = new AudioCacheUpdaterReceiver(), updaterFilter);
		}
	}

	/**
	 * Receivers go first so no helper result reaches a half-torn-down service. saveCurrent must
	 * come before the cache is nulled because it saves this.cache under currentFile; the listeners
	 * are detached so the map, which may still sit in the static table, no longer calls into this
	 * service.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.pendingSaveName = "";
		}
		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		this.saveCurrent();
		if (this.cache != null) {
			this.cache.statusListener = null;
			this.cache.deleteCallback = null;
		}
		this.cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// START does nothing beyond starting the service and SET_ITEM is accepted but ignored;
		// SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE are handled below.
		final String action = intent.getAction();
		if (!action.equals("com.allefen.soyluna.AudioCache.action.START")) {
			if (action.equals("com.allefen.soyluna.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.allefen.soyluna.extra.FILENAME");
				// A missing or empty FILENAME falls back to currentFile; if both are empty,
				// startSaver receives an empty name and does nothing.
				if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
					fileName = this.currentFile;
				}
				// With ONLY_IF_CHANGED set, the save runs only after a change since the last
				// completed save. Example: lastChangeTime 1000 and lastSaveTime 1500 give false,
				// so nothing is saved; a later change at 1600 allows it.
				if (!intent.getBooleanExtra("com.allefen.soyluna.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
					this.saveFile(fileName);
				}
			}
			else if (action.equals("com.allefen.soyluna.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.allefen.soyluna.extra.FILENAME");
				// Same fallback as for saving; an empty result makes startLoader do nothing.
				if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
					fileName = this.currentFile;
				}
				this.startLoader(fileName);
			}
			else if (!action.equals("com.allefen.soyluna.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.allefen.soyluna.AudioCache.action.DOWNLOAD")) {
					// The intent's OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras are passed on
					// unchanged; a missing FROM_URI makes download return false.
					this.download(intent.getStringExtra("com.allefen.soyluna.extra.FROM_URI"), intent.getBooleanExtra("com.allefen.soyluna.extra.OVERWRITE", false), intent.getBooleanExtra("com.allefen.soyluna.extra.AUTOPLAY", false), intent.getParcelableExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT"));
				}
				else if (action.equals("com.allefen.soyluna.AudioCache.action.DELETE")) {
					// The boolean result of deleteCached is not used here; outcomes reach
					// listeners as DELETED or ERROR broadcasts.
					this.deleteCached(intent.getStringExtra("com.allefen.soyluna.extra.FROM_URI"));
				}
			}
		}
		// The service is not restarted after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks Android to call onRebind, instead of onBind, when clients bind again
		// later.
		return true;
	}

	/**
	 * Saves whatever map is active under the given name, whichever file that map was loaded from.
	 */
	private void saveFile(final String fileName) {
		this.startSaver(fileName, this.cache);
	}

	/**
	 * One builder is created and reused, so the start notification and the progress updates share
	 * title, icon and channel; only content text and progress change per update.
	 */
	private NotificationCompat.Builder buildNotification() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Makes the map registered for currentFile the active one. If none is registered, a fresh map
	 * is made active and a loader is started to fill it, and the previous map is not merged. If
	 * one is registered, the listeners move to it and, with merge set, the previous map's items are
	 * merged into it.
	 */
	private void switchToFile(final String currentFile, final boolean merge) {
		// Looks up the map already registered for the target name, if any.
		final AudioCacheMap cache = getCache(currentFile);
		if (cache == null) {
			this.cache = new AudioCacheMap(this.deleteListener);
			this.cache.statusListener = this.statusBroadcaster;
			// The empty map is registered before the loader starts, so entries recorded while
			// loading are kept; when LOADED for this name arrives, switchToFile runs again with
			// merge set and folds them into whatever map is registered by then.
			putCache(currentFile, this.cache);
			this.startLoader(currentFile);
		}
		else {
			cache.deleteCallback = this.deleteListener;
			cache.statusListener = this.statusBroadcaster;
			// The identity check stops a map being merged into itself when the target is already
			// active.
			if (merge && this.cache != null && cache != this.cache) {
				cache.mergeFrom(this.cache);
			}
			this.cache = cache;
		}
		// Set last, after the map is chosen, so currentFile and cache always refer to the same
		// file once this returns.
		this.currentFile = currentFile;
	}

	/**
	 * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, so listeners can
	 * tell a generic failure from a described one.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.allefen.soyluna.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.allefen.soyluna.extra.FILE", "");
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String file, final String message) {
		final Intent intent = new Intent();
		intent.setAction("com.allefen.soyluna.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.allefen.soyluna.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.allefen.soyluna.extra.FILE", file);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same FROM_URI and TO_PATH extras as the DOWNLOADING and ALREADY_IN_CACHE
	 * broadcasts, so one listener can read all of them.
	 */
	final void broadcastDownloaded(final String uri, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.allefen.soyluna.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.allefen.soyluna.extra.FROM_URI", uri);
		intent.putExtra("com.allefen.soyluna.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String uri, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.allefen.soyluna.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.allefen.soyluna.extra.FROM_URI", uri);
		intent.putExtra("com.allefen.soyluna.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.allefen.soyluna.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.allefen.soyluna.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.allefen.soyluna.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.allefen.soyluna.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Needs a non-empty name, a map, and a name different from the one already pending.
	 * Registering the map first lets the saver find it by FILENAME. Starting "b" while "a" is
	 * pending moves the guard to "b", and only results for "b" are then acted on.
	 */
	private void startSaver(final String pendingSaveName, final AudioCacheMap audioCacheMap) {
		if (pendingSaveName != null && pendingSaveName.length() > 0 && audioCacheMap != null && !pendingSaveName.equals(this.pendingSaveName)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(pendingSaveName, audioCacheMap);
			intent.putExtra("com.allefen.soyluna.extra.FILENAME", pendingSaveName);
			this.pendingSaveName = pendingSaveName;
			// On API 26 and later this uses startForegroundService, which obliges the saver to
			// call startForeground promptly.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Same duplicate guard as startSaver, keyed on loadingFile instead; the loader is started as a
	 * plain service.
	 */
	final void startLoader(final String loadingFile) {
		if (loadingFile != null && loadingFile.length() > 0 && !loadingFile.equals(this.loadingFile)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.allefen.soyluna.extra.FILENAME", loadingFile);
			this.loadingFile = loadingFile;
			this.startService(intent);
			// Loading the queued next file now means the saver receiver must not start it again.
			if (loadingFile.equals(this.nextFile)) {
				this.nextFile = "";
			}
		}
	}

	/**
	 * Adding a key that is already present leaves the set unchanged, since ArraySet holds each key
	 * once.
	 */
	private void trackDownload(final String key) {
		if (this.queuedUrls == null) {
			this.queuedUrls = new ArraySet<>();
		}
		this.queuedUrls.add(key);
	}

	final boolean isDownloading(final String key) {
		return this.queuedUrls != null && key != null && this.queuedUrls.contains(key);
	}

	/**
	 * Saves the active map under currentFile only after a change; startSaver drops the call while
	 * currentFile is empty.
	 */
	private void saveCurrent() {
		if (this.hasUnsavedChanges()) {
			this.startSaver(this.currentFile, this.cache);
		}
	}

	// true when the cache changed after the last completed save
	private boolean hasUnsavedChanges() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * currentFile must not be null. Example: with "a" active, selectCache("b") registers and saves
	 * a's map under "a", then switches to "b" without merging. With no file selected yet, entries
	 * gathered so far are merged into b's map; with no active map, the switch happens without
	 * merging.
	 */
	public final void selectCache(final String currentFile) {
		if (currentFile.length() > 0) {
			if (this.cache != null) {
				if (currentFile.equals(this.currentFile)) {
					return;
				}
				if (this.currentFile != null && this.currentFile.length() > 0) {
					putCache(this.currentFile, this.cache);
					this.saveFile(this.currentFile);
				}
				else {
					this.switchToFile(currentFile, true);
					return;
				}
			}
			this.switchToFile(currentFile, false);
		}
	}

	/**
	 * Asks the loader to bring in another cache file and merge it into the active map. Names
	 * marked as not found and the current file are skipped. This bypasses startLoader, so
	 * loadingFile and its duplicate guard are not involved. fileName must not be null.
	 */
	public final void loadFromDisk(final String fileName) {
		// The not-found flag stops a name whose file was already merged, or never existed, from
		// being requested again.
		if (fileName.length() > 0) {
			boolean notFound = false;
			final SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
			}
			if (!notFound && !fileName.equals(this.currentFile)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.allefen.soyluna.extra.FILENAME", fileName);
				// Tells the loader receiver to merge the result into the active map and delete the
				// source file, instead of making it the active cache.
				intent.putExtra("com.allefen.soyluna.extra.MERGE_AND_DELETE", true);
				this.startService(intent);
			}
		}
	}

	/**
	 * Falls back to CacheItem.empty() instead of null, so callers need no null check.
	 */
	public final CacheItem getCacheItem(final String key) {
		if (this.cache != null) {
			return this.cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final void updateProgress(final String key, final int progress) {
		if (this.cache != null) {
			this.cache.setProgress(key, progress);
		}
	}

	public final void setStatus(final String key, final CacheItem.CacheState cacheState) {
		if (this.cache != null) {
			this.cache.setStatus(key, cacheState);
		}
	}

	public final void setDownloadFlag(final String key, final boolean downloaded) {
		if (this.cache != null) {
			this.cache.setDownloaded(key, downloaded);
		}
	}

	public final boolean isAvailable(final String key) {
		return this.cache != null && this.cache.contains(key);
	}

	public final boolean isInCache(final String key) {
		return this.cache != null && this.cache.isDownloaded(key);
	}

	/**
	 * Returns "" when there is no active map.
	 */
	public final String getCachePath(final String key) {
		if (this.cache != null) {
			return this.cache.getPath(key);
		}
		return "";
	}

	/**
	 * A plain download: no overwrite, no autoplay and no pending intent.
	 */
	public final boolean queueDownload(final String key) {
		return this.download(key, false, false, null);
	}

	/**
	 * Returns true when the key is already tracked, already cached with its file present, or a
	 * download was started; false for no map, an empty key or no network. A key whose downloaded
	 * flag is set but whose file is missing falls through and is fetched again.
	 */
	public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
		if (this.isDownloading(key)) {
			return true;
		}
		if (this.cache != null && key != null && key.length() > 0) {
			if (!overwrite && this.cache.isDownloaded(key)) {
				final String path = this.cache.getPath(key);
				if (new File(path).exists()) {
					// Setting READY goes through the status listener, so STATUS_CHANGE precedes
					// ALREADY_IN_CACHE.
					this.cache.setStatus(key, CacheItem.CacheState.READY);
					final Intent intent = new Intent();
					intent.setAction("com.allefen.soyluna.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.allefen.soyluna.extra.FROM_URI", key);
					intent.putExtra("com.allefen.soyluna.extra.TO_PATH", path);
					this.broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (NetworkUtils.isAvailable()) {
				this.cache.setStatus(key, CacheItem.CacheState.QUEUED);
				// Makes sure the cache directory exists before the downloader writes into it; the
				// result of mkdirs is not checked.
				new File(this.cache.getDirectory()).mkdirs();
				// The file name is assigned before getPath is read, so TO_PATH below points at the
				// newly created name.
				this.cache.setFileName(key, this.cache.createFileName(key));
				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", key);
				downloadIntent.putExtra("com.allefen.soyluna.extra.TO_PATH", this.cache.getPath(key));
				downloadIntent.putExtra("com.allefen.soyluna.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", autoplay);
				// Records which cache file the download was started for; when the result arrives
				// after a switch to another file, the receiver compares this with currentFile and
				// hands the result to AudioCacheUpdater.
				downloadIntent.putExtra("com.allefen.soyluna.extra.AUDIO_CACHE_FILENAME", this.currentFile);
				downloadIntent.putExtra("com.allefen.soyluna.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				// The overwrite argument only decides whether the cached-file check above is
				// skipped; the downloader is always told false.
				downloadIntent.putExtra("com.allefen.soyluna.extra.OVERWRITE", false);
				final ArrayList<String> list = new ArrayList<String>();
				list.add("text/html");
				// text/html is passed to the downloader as an unacceptable MIME type.
				downloadIntent.putStringArrayListExtra("com.allefen.soyluna.extra.UNACCEPTABLE_MIME_TYPES", list);
				final Notification notification = this.buildNotification().setContentText("").build();
				// The count and the foreground notification go up once for each download started.
				// The count only goes down in the receivers, when a tracked key finishes, is
				// cancelled or fails.
				++this.activeDownloads;
				// Every download reuses the same notification id, so starting another one replaces
				// the notification instead of adding one.
				this.startForeground(R.id.audio_download_notification, notification);
				this.startService(downloadIntent);
				this.trackDownload(key);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
	 * updates the status and the download count in FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String key) {
		if (this.cache != null && key != null && key.length() > 0) {
			final CacheItem.CacheState state = this.cache.getStatus(key);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				final Intent intent = new Intent("com.allefen.soyluna.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.allefen.soyluna.extra.FROM_URI", key);
				intent.putExtra("com.allefen.soyluna.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.allefen.soyluna.extra.AUDIO_CACHE_FILENAME", this.currentFile);
				this.startService(intent);
			}
		}
	}

	/**
	 * Returns false when there is no map, the key is empty, there is no network, or the item is
	 * not flagged as downloaded; otherwise true, even while the deletion is still running. A
	 * missing file only resets the flags, with no broadcast, and an empty path changes nothing.
	 */
	public final boolean deleteCached(final String key) {
		if (this.cache == null || key == null || key.length() <= 0 || !NetworkUtils.isAvailable() || !this.cache.isDownloaded(key)) {
			return false;
		}
		final String path = this.cache.getPath(key);
		if (path != null && path.length() > 0) {
			if (!new File(path).exists()) {
				this.cache.setDownloaded(key, false);
				this.cache.setStatus(key, CacheItem.CacheState.READY);
			}
			else {
				// The map is kept for the listener, which may run after onDestroy cleared cache.
				final AudioCacheMap cache = this.cache;
				new FileDeleteTask(new FileDeleteTask.DeleteListener() {
					@Override
					public final void onFinished(final boolean deleted) {
						if (deleted) {
							cache.setDownloaded(key, false);
							cache.setStatus(key, CacheItem.CacheState.READY);
							AudioCacheService.this.broadcastDeleted(key, path);
							return;
						}
						AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
					}
				}).execute(new String[] { path });
			}
		}
		return true;
	}

	/**
	 * Applies downloader events to the active map only when the download was started for the
	 * current cache file or the key is already in the active map; other events are ignored, except
	 * DOWNLOADED, which is forwarded to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String cacheFileName = intent.getStringExtra("com.allefen.soyluna.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing, so events without it depend on the key being in the
			// active map.
			final boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile);
			if ("com.allefen.soyluna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.allefen.soyluna.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(uri))) {
					final String toPath = intent.getStringExtra("com.allefen.soyluna.extra.TO_PATH");
					AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
					// Tracks downloads that reach this stage, even ones this service did not
					// start, but does not raise activeDownloads.
					AudioCacheService.this.trackDownload(uri);
					final AudioCacheService service = AudioCacheService.this;
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.allefen.soyluna.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory("android.intent.category.DEFAULT");
					downloadingIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.allefen.soyluna.extra.TO_PATH", toPath);
					service.broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.allefen.soyluna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.allefen.soyluna.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrentCache || AudioCacheService.this.cache.contains(uri)) {
						final String toPath = intent.getStringExtra("com.allefen.soyluna.extra.TO_PATH");
						AudioCacheService.this.cache.setDownloaded(uri, true);
						AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						// AUTOPLAY and AUTOPLAY_INTENT come back from the downloader as they were
						// sent in download(); a CanceledException means the sender withdrew the
						// intent, and playback is skipped.
						if (intent.getBooleanExtra("com.allefen.soyluna.extra.AUTOPLAY", false)) {
							final PendingIntent pendingIntent = intent.getParcelableExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException ex) {}
							}
						}
						// Read before the key is removed below, since isDownloading would be false
						// afterwards.
						final boolean wasTracked = isCurrentCache || AudioCacheService.this.isDownloading(uri);
						if (AudioCacheService.this.queuedUrls != null) {
							AudioCacheService.this.queuedUrls.remove(uri);
							if (AudioCacheService.this.queuedUrls.isEmpty()) {
								AudioCacheService.this.queuedUrls = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(uri, toPath);
						// Only tracked downloads lower the count. At zero the map is saved if it
						// changed and the foreground notification is removed.
						if (wasTracked) {
							--AudioCacheService.this.activeDownloads;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveCurrent();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// Runs even when the key was also handled in the active map above. The updater
					// gets the downloader's extras, so AUTOPLAY and AUTOPLAY_INTENT reach its
					// SAVED broadcast, plus the cache file, key and path it must record.
					if (!isCurrentCache) {
						// the download belongs to another cache file, let the updater record it there
						final String toPath = intent.getStringExtra("com.allefen.soyluna.extra.TO_PATH");
						if (cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							final Intent updaterIntent = new Intent("com.allefen.soyluna.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.allefen.soyluna.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra("com.allefen.soyluna.extra.KEY", uri);
							updaterIntent.putExtra("com.allefen.soyluna.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.allefen.soyluna.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.allefen.soyluna.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(uri))) {
					final long progressBytes = intent.getLongExtra("com.allefen.soyluna.extra.PROGRESS_BYTES", 0L);
					final long totalBytes = intent.getLongExtra("com.allefen.soyluna.extra.TOTAL_BYTES", 0L);
					String name = intent.getStringExtra("com.allefen.soyluna.extra.TO_PATH");
					if (name == null) {
						name = "";
					}
					else {
						// 47 is '/' and 92 is '\\'; e.g. "/data/files/abc.mp3" becomes "abc.mp3",
						// and a name with neither separator stays whole.
						int index = name.lastIndexOf(47);
						if (index < 0) {
							index = name.lastIndexOf(92);
						}
						if (index >= 0) {
							name = name.substring(index + 1);
						}
					}
					// Notifying with the id used by startForeground updates the foreground
					// notification in place; setOnlyAlertOnce keeps these frequent updates silent.
					final Notification notification = AudioCacheService.this.buildNotification().setContentText(name).setProgress((int)totalBytes, (int)progressBytes, false).build();
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.allefen.soyluna.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.allefen.soyluna.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(uri))) {
					// The status is set for any matching key, but the count only drops for tracked
					// downloads, as with DOWNLOADED.
					AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
					if (isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
						if (AudioCacheService.this.queuedUrls != null) {
							AudioCacheService.this.queuedUrls.remove(uri);
							if (AudioCacheService.this.queuedUrls.isEmpty()) {
								AudioCacheService.this.queuedUrls = null;
							}
						}
						--AudioCacheService.this.activeDownloads;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveCurrent();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
			else if ("com.allefen.soyluna.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.allefen.soyluna.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(uri))) {
					AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.ERROR);
					final String errorMessage = intent.getStringExtra("com.allefen.soyluna.extra.ERROR_MESSAGE");
					// A non-empty message is rebroadcast with the key as FILE; otherwise the
					// generic ERROR with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						final AudioCacheService service = AudioCacheService.this;
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.allefen.soyluna.AudioCache.broadcast.ERROR");
						errorIntent.addCategory("android.intent.category.DEFAULT");
						errorIntent.putExtra("com.allefen.soyluna.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.allefen.soyluna.extra.FILE", uri);
						service.broadcastManager.sendBroadcast(errorIntent);
					}
					else {
						AudioCacheService.this.broadcastError();
					}
					if (isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
						if (AudioCacheService.this.queuedUrls != null) {
							AudioCacheService.this.queuedUrls.remove(uri);
							if (AudioCacheService.this.queuedUrls.isEmpty()) {
								AudioCacheService.this.queuedUrls = null;
							}
						}
						--AudioCacheService.this.activeDownloads;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveCurrent();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for pendingSaveName; results for any other name are ignored. Each
	 * outcome clears the guard and then starts the loader for nextFile, so a queued load always
	 * waits until the pending save has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.allefen.soyluna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.allefen.soyluna.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveName)) {
					// From here hasUnsavedChanges is false until the next change. Example: change
					// at 1000, save confirmed at 1200, so 1000 > 1200 fails and no further save
					// happens.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
					final AudioCacheService service = AudioCacheService.this;
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.allefen.soyluna.AudioCache.broadcast.SAVED");
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra("com.allefen.soyluna.extra.FILENAME", fileName);
					service.broadcastManager.sendBroadcast(savedIntent);
					AudioCacheService.this.pendingSaveName = "";
					if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
						AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
						AudioCacheService.this.nextFile = "";
					}
				}
			}
			else if ("com.allefen.soyluna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.allefen.soyluna.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.pendingSaveName = "";
					if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
						AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
						AudioCacheService.this.nextFile = "";
					}
				}
			}
			else if ("com.allefen.soyluna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.allefen.soyluna.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.pendingSaveName = "";
					if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
						AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
						AudioCacheService.this.nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles both plain loads of the current file and merge requests from loadFromDisk; the
	 * MERGE_AND_DELETE extra on each result tells them apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.allefen.soyluna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.allefen.soyluna.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.allefen.soyluna.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded cache into the current one and drop its file
						boolean merged = false;
						// A merge of the current file into itself is refused, and nothing happens
						// unless a map is registered under the loaded name.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFile)) {
							final AudioCacheMap loaded = getCache(fileName);
							if (loaded != null) {
								if (loaded != null) {
									loaded.deleteCallback = AudioCacheService.this.deleteListener;
									loaded.statusListener = AudioCacheService.this.statusBroadcaster;
									// The loaded map takes in the active map's entries and then
									// replaces it, so items recorded in this session end up in the
									// map that stays active.
									if (loaded != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
										loaded.mergeFrom(AudioCacheService.this.cache);
									}
									// Registers the merged map under the current file name, so
									// later lookups and saves of that name see it.
									putCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache = loaded);
								}
								// Resolves the name inside the app's private files directory; the
								// deletion result is not acted on.
								final File fileStreamPath = AudioCacheService.this.getFileStreamPath(fileName);
								final String absolutePath = fileStreamPath.getAbsolutePath();
								if (fileStreamPath.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteListener() {
										@Override
										public final void onFinished(final boolean deleted) {
										}
									}).execute(new String[] { absolutePath });
								}
								// Marked not found so loadFromDisk never requests this merged-away
								// file again, and dropped from the table so its map is not found
								// under the old name.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
									AudioCacheService.cacheMaps.remove(fileName);
								}
								merged = true;
							}
						}
						if (merged) {
							// Stamping the change time makes the next saveCurrent write the merged
							// result under the current file name.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(AudioCacheService.this.currentFile)) {
						AudioCacheService.this.switchToFile(fileName, true);
						if (fileName.equals(AudioCacheService.this.nextFile)) {
							AudioCacheService.this.nextFile = "";
						}
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(fileName);
						// Cleared last, so a later LOAD_CACHE for the same name can start a new
						// loader.
						AudioCacheService.this.loadingFile = "";
					}
				}
			}
			else if ("com.allefen.soyluna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.allefen.soyluna.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loadingFile = "";
				}
			}
			else if ("com.allefen.soyluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.allefen.soyluna.extra.FILENAME");
				// For a merge request, remembering the missing file stops loadFromDisk from asking
				// for it again; no error is broadcast.
				if (intent.getBooleanExtra("com.allefen.soyluna.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFile = "";
				}
			}
			else if ("com.allefen.soyluna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.allefen.soyluna.extra.FILENAME");
				// Failures of merge requests stay silent; only a failed load of loadingFile is
				// reported, after which that name can be retried.
				if (!intent.getBooleanExtra("com.allefen.soyluna.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles results of SET_DOWNLOADED requests sent when a download finished for a cache file
	 * other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.allefen.soyluna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.allefen.soyluna.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				final String path = intent.getStringExtra("com.allefen.soyluna.extra.PATH");
				// The extras were copied from the downloader's DOWNLOADED broadcast, so these are
				// the AUTOPLAY values given to download().
				if (intent.getBooleanExtra("com.allefen.soyluna.extra.AUTOPLAY", false)) {
					final PendingIntent pendingIntent = intent.getParcelableExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException ex) {}
					}
				}
				// A tracked key also lowers the count and may save and leave the foreground; an
				// untracked one is only announced as downloaded.
				if (AudioCacheService.this.isDownloading(key)) {
					if (AudioCacheService.this.queuedUrls != null) {
						AudioCacheService.this.queuedUrls.remove(key);
						if (AudioCacheService.this.queuedUrls.isEmpty()) {
							AudioCacheService.this.queuedUrls = null;
						}
					}
					AudioCacheService.this.broadcastDownloaded(key, path);
					--AudioCacheService.this.activeDownloads;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						AudioCacheService.this.saveCurrent();
						AudioCacheService.this.stopForeground(true);
					}
				}
				else {
					AudioCacheService.this.broadcastDownloaded(key, path);
				}
			}
			else if ("com.allefen.soyluna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.allefen.soyluna.extra.KEY");
				// Cancelled or failed updates only matter for tracked keys, and only to release
				// their share of the download count.
				if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
					if (AudioCacheService.this.queuedUrls != null) {
						AudioCacheService.this.queuedUrls.remove(key);
						if (AudioCacheService.this.queuedUrls.isEmpty()) {
							AudioCacheService.this.queuedUrls = null;
						}
					}
					--AudioCacheService.this.activeDownloads;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						AudioCacheService.this.saveCurrent();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
			else if ("com.allefen.soyluna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.allefen.soyluna.extra.KEY");
				if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
					if (AudioCacheService.this.queuedUrls != null) {
						AudioCacheService.this.queuedUrls.remove(key);
						if (AudioCacheService.this.queuedUrls.isEmpty()) {
							AudioCacheService.this.queuedUrls = null;
						}
					}
					--AudioCacheService.this.activeDownloads;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						AudioCacheService.this.saveCurrent();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}
}
