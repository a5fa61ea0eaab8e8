package com.allefen.soyluna;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by track URI. Downloaded tracks live in one directory, the
 * "audio_cache" folder under java.io.tmpdir, which Android sets to the app's cache folder. The
 * workers run on their own threads, so the items are kept in a concurrent map.
 */
public class AudioCacheMap
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	public AudioStatusCallback.StatusListener statusListener;
	public AudioCacheMap.DeleteCallback deleteCallback;

	public AudioCacheMap(final AudioCacheMap.DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Reads a map written by write. Each item is stored under its key with its file name,
	 * download flag, state and position.
	 */
	static AudioCacheMap read(final File file) throws IOException, JSONException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final InputStream in = new FileInputStream(file);
		try {
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
		}
		finally {
			in.close();
		}
		final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		final AudioCacheMap map = new AudioCacheMap(null);
		final Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			final JSONObject entry = json.getJSONObject(key);
			final CacheItem item = new CacheItem();
			item.fileName = entry.optString("fileName", null);
			item.downloaded = entry.optBoolean("downloaded");
			item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
			item.progress = entry.optInt("progress");
			map.items.put(key, item);
		}
		return map;
	}

	final void write(final File file) throws IOException, JSONException {
		final JSONObject json = new JSONObject();
		for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			final CacheItem item = entry.getValue();
			final JSONObject value = new JSONObject();
			value.put("fileName", item.fileName);
			value.put("downloaded", item.downloaded);
			value.put("state", item.state.name());
			value.put("progress", item.progress);
			json.put(entry.getKey(), value);
		}
		final OutputStream out = new FileOutputStream(file);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		}
		finally {
			out.close();
		}
	}

	// the item for the key, created when absent
	private CacheItem obtain(final String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	/**
	 * Copies the other map's items into this one. On a shared key the other map's item wins.
	 */
	public void mergeFrom(final AudioCacheMap other) {
		this.items.putAll(other.items);
	}

	public boolean contains(final String key) {
		return this.items.containsKey(key);
	}

	public boolean isDownloaded(final String key) {
		final CacheItem item = this.items.get(key);
		return item != null && item.downloaded;
	}

	/**
	 * Returns a blank item for an unknown key.
	 */
	public CacheItem getItem(final String key) {
		final CacheItem item = this.items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Creates the item if absent, then reports the change to statusListener.
	 */
	public void setStatus(final String key, final CacheItem.CacheState state) {
		this.obtain(key).state = state;
		if (this.statusListener != null) {
			this.statusListener.onStatusChanged(key, state);
		}
	}

	public CacheItem.CacheState getStatus(final String key) {
		return this.getItem(key).state;
	}

	public void setDownloaded(final String key, final boolean downloaded) {
		this.obtain(key).downloaded = downloaded;
	}

	/**
	 * Saves the playback position of the key's track.
	 */
	public void setProgress(final String key, final int progress) {
		this.obtain(key).progress = progress;
	}

	/**
	 * The directory plus the item's file name. For a key without an item or file name, the
	 * directory plus the argument, since callers also pass a file name here.
	 */
	public String getPath(final String key) {
		final CacheItem item = this.items.get(key);
		return new File(this.directory, item != null && item.fileName != null ? item.fileName : key).getPath();
	}

	public String getDirectory() {
		return this.directory;
	}

	/**
	 * The URI's last path segment, without query or fragment and with characters other than
	 * letters, digits, '.', '-' and '_' replaced by '_', after the URI's hash in hex. The hash
	 * keeps two URIs that end in the same name apart, and the name keeps the extension: for
	 * example "http://host/a/song.mp3?x=1" gives the hash, '_' and "song.mp3".
	 */
	public String createFileName(final String uri) {
		String name = uri.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(uri.hashCode()) + "_" + name;
	}

	public void setFileName(final String key, final String fileName) {
		this.obtain(key).fileName = fileName;
	}

	/**
	 * Told about deleted cached files, with whether the delete succeeded.
	 */
	public interface DeleteCallback
	{
		void onDelete(final String key, final String path, final boolean deleted);
	}
}
