package com.allefen.soyluna;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of AudioItems with a cursor. It is made by PlaylistBuilder, either from the
 * resource arrays or by a manager's EXPAND, and kept on disk by PlaylistLoader. The cursor is an
 * index into the list; -1 means no current track. In SHUFFLE mode previous and next follow the
 * shuffled order, which stays the same until the next shuffle.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AutomaticMode { AUTOMATIC, MANUAL }

	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public String id;
	public String name;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String description;
	public String author;
	public String artwork;
	public String category;
	public String language;
	public String[] trackFiles;
	public String[] trackTitles;
	public String[] trackDescriptions;
	public String[] trackTypes;
	public String path;
	public String type;
	public int options;
	public String sourceUrl;
	public List<AudioItem> items;
	public String sourceType;
	public int flags;
	private final List<AudioItem> tracks;
	private int[] order;
	private int currentIndex = -1;

	Playlist(final List<AudioItem> tracks) {
		this.tracks = tracks;
		this.order = new int[tracks.size()];
		for (int i = 0; i < this.order.length; i++) {
			this.order[i] = i;
		}
	}

	/**
	 * True when any entry of the track-types array is a station playlist, which the manager must
	 * fetch and expand.
	 */
	public static boolean isExpandable(final Context context, final int typesId, final int filesId) {
		return Arrays.asList(context.getResources().getStringArray(typesId)).contains("playlist");
	}

	public static void prepareComparison() {
	}

	public int size() {
		return this.tracks.size();
	}

	public boolean isSamePlaylist(final Playlist other) {
		return other != null && TextUtils.equals(this.id, other.id);
	}

	/**
	 * The same instance only.
	 */
	public boolean isEqualTo(final Object object) {
		return object == this;
	}

	public boolean hasSameOrder(final Playlist other) {
		return other != null && Arrays.equals(this.order, other.order);
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < this.tracks.size();
	}

	public boolean isCurrentIndex(final int index) {
		return index != -1 && index == this.currentIndex;
	}

	public AudioItem getItem(final int index) {
		return this.isValidIndex(index) ? this.tracks.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return this.getItem(this.currentIndex);
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(final int index) {
		this.currentIndex = index;
	}

	/**
	 * Finds this very item object.
	 */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < this.tracks.size(); i++) {
			if (this.tracks.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < this.tracks.size(); i++) {
			if (TextUtils.equals(this.tracks.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(final int index) {
		final AudioItem item = this.getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Steps back in play order, wrapping from the first track to the last. With no current track
	 * it goes to the last.
	 */
	public void previous() {
		int position = this.positionOf(this.currentIndex) - 1;
		if (position < 0) {
			position = this.tracks.size() - 1;
		}
		this.currentIndex = position >= 0 ? this.indexAt(position) : -1;
	}

	/**
	 * Steps forward in play order. A MANUAL step always moves and wraps at the end. An AUTOMATIC
	 * step (the track ended) stays on the track under ONE_TRACK, wraps under ALL_TRACKS, and under
	 * OFF leaves no current track after the last one.
	 */
	public void next(final AdvanceReason reason) {
		int position = this.positionOf(this.currentIndex);
		if (reason == AdvanceReason.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && position != -1) {
			return;
		}
		position++;
		if (position >= this.tracks.size()) {
			if (reason == AdvanceReason.AUTOMATIC && this.repeatMode == RepeatMode.OFF) {
				this.currentIndex = -1;
				return;
			}
			position = 0;
		}
		this.currentIndex = position < this.tracks.size() ? this.indexAt(position) : -1;
	}

	/**
	 * Makes a new random play order; SHUFFLE mode follows it until the next shuffle.
	 */
	public void shuffle() {
		final Random random = new Random();
		final int[] newOrder = this.order.clone();
		for (int i = newOrder.length - 1; i > 0; i--) {
			final int j = random.nextInt(i + 1);
			final int swap = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = swap;
		}
		this.order = newOrder;
	}

	/**
	 * The track index at a play-order position.
	 */
	private int indexAt(final int position) {
		return this.shuffleMode == ShuffleMode.SHUFFLE ? this.order[position] : position;
	}

	/**
	 * The play-order position of a track index, -1 for none.
	 */
	private int positionOf(final int index) {
		if (!this.isValidIndex(index)) {
			return -1;
		}
		if (this.shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		for (int i = 0; i < this.order.length; i++) {
			if (this.order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes a Playlist. Activities build one from the resource arrays (Context constructor) or a
	 * model without tracks for EXPAND; managers expand with the (id, name) constructor and
	 * addTracks, which fetches each station playlist entry on the calling thread. cancel() may be
	 * called from another thread and stops further fetching.
	 */
	public static class PlaylistBuilder {
		public String name;
		public String id;
		public AutomaticMode automaticMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String category;
		public String author;
		public String artwork;
		public String language;
		public String[] trackFiles;
		public String[] trackTitles;
		public String[] trackDescriptions;
		public String[] trackTypes;
		public String sourcePath;
		public String targetFolder;
		public String type;
		public int options;
		public String sourceUrl;
		public List<AudioItem> items;
		public String sourceType;
		public int flags;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		private volatile boolean cancelled;

		public PlaylistBuilder(final Context context) {
		}

		public PlaylistBuilder(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(final Context context, final int filesId, final int titlesId, final int descriptionsId, final int typesId) {
			return this.addTracks(context.getResources().getStringArray(filesId), context.getResources().getStringArray(titlesId), context.getResources().getStringArray(descriptionsId), context.getResources().getStringArray(typesId));
		}

		/**
		 * Adds one track per entry: asset, remote, live_stream and file entries as they are; a
		 * playlist entry is fetched and each stream it lists becomes a LIVE_STREAM track with the
		 * entry's title and description. An entry whose fetch fails is left out.
		 */
		public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			this.state = PlaylistLoader.LoadState.RUNNING;
			for (int i = 0; i < files.length && !this.cancelled; i++) {
				if ("playlist".equals(types[i])) {
					try {
						for (final String stream : fetchStreams(files[i])) {
							this.tracks.add(new AudioItem(titles[i], descriptions[i], stream, AudioItem.TrackType.LIVE_STREAM));
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					this.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US))));
				}
			}
			this.state = PlaylistLoader.LoadState.DONE;
			return this;
		}

		/**
		 * The stream URLs of a .pls (FileN= lines) or .m3u (lines not starting with #) file.
		 */
		private static List<String> fetchStreams(final String url) throws IOException {
			final List<String> streams = new ArrayList<String>();
			final boolean pls = url.toLowerCase(Locale.US).endsWith(".pls");
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (pls && line.startsWith("File") && line.indexOf('=') > 0) {
						streams.add(line.substring(line.indexOf('=') + 1).trim());
					} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						streams.add(line);
					}
				}
			}
			finally {
				connection.disconnect();
			}
			return streams;
		}

		/**
		 * A new Playlist with the tracks added so far (none when no adder ran), its fields copied
		 * from the builder and a fresh shuffle order.
		 */
		public Playlist build() {
			final Playlist playlist = new Playlist(new ArrayList<AudioItem>(this.tracks));
			playlist.id = this.id;
			playlist.name = this.name;
			playlist.folder = this.targetFolder;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			playlist.description = this.description;
			playlist.category = this.category;
			playlist.author = this.author;
			playlist.artwork = this.artwork;
			playlist.language = this.language;
			playlist.trackFiles = this.trackFiles;
			playlist.trackTitles = this.trackTitles;
			playlist.trackDescriptions = this.trackDescriptions;
			playlist.trackTypes = this.trackTypes;
			playlist.path = this.sourcePath;
			playlist.type = this.type;
			playlist.options = this.options;
			playlist.sourceUrl = this.sourceUrl;
			playlist.items = this.items;
			playlist.sourceType = this.sourceType;
			playlist.flags = this.flags;
			playlist.shuffle();
			return playlist;
		}

		public boolean isRunning() {
			return this.state == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isPending() {
			return this.state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isCancelled() {
			return this.cancelled;
		}

		public void cancel() {
			this.cancelled = true;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files dir. The file carries its save
	 * time, which load() puts in lastModified for the managers' age check. state may be set to
	 * CANCELLED from another thread; load() and save() then leave it so.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public long lastModified;
		public volatile LoadState state = LoadState.PENDING;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none.
		 */
		public void load(final Context context, final String fileName) throws IOException {
			this.state = LoadState.RUNNING;
			try {
				final Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
				final StringBuilder text = new StringBuilder();
				final char[] buffer = new char[4096];
				try {
					int count;
					while ((count = reader.read(buffer)) != -1) {
						text.append(buffer, 0, count);
					}
				}
				finally {
					reader.close();
				}
				this.json = new JSONObject(text.toString());
				this.lastModified = this.json.getLong("saved");
			}
			catch (IOException e) {
				this.finish(LoadState.FAILED);
				throw e;
			}
			catch (JSONException e) {
				this.finish(LoadState.FAILED);
				throw new IOException(e);
			}
			this.finish(LoadState.DONE);
		}

		/**
		 * The playlist of the file read by load().
		 */
		public Playlist read(final Context context) throws IOException {
			try {
				final Playlist playlist = new Playlist(itemsFromJson(this.json.getJSONArray("tracks")));
				playlist.id = getString(this.json, "id");
				playlist.name = getString(this.json, "name");
				playlist.folder = getString(this.json, "folder");
				playlist.shuffleMode = ShuffleMode.valueOf(this.json.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(this.json.getString("repeatMode"));
				playlist.description = getString(this.json, "description");
				playlist.author = getString(this.json, "author");
				playlist.artwork = getString(this.json, "artwork");
				playlist.category = getString(this.json, "category");
				playlist.language = getString(this.json, "language");
				playlist.trackFiles = arrayFromJson(this.json.optJSONArray("trackFiles"));
				playlist.trackTitles = arrayFromJson(this.json.optJSONArray("trackTitles"));
				playlist.trackDescriptions = arrayFromJson(this.json.optJSONArray("trackDescriptions"));
				playlist.trackTypes = arrayFromJson(this.json.optJSONArray("trackTypes"));
				playlist.path = getString(this.json, "path");
				playlist.type = getString(this.json, "type");
				playlist.options = this.json.getInt("options");
				playlist.sourceUrl = getString(this.json, "sourceUrl");
				playlist.items = this.json.isNull("items") ? null : itemsFromJson(this.json.getJSONArray("items"));
				playlist.sourceType = getString(this.json, "sourceType");
				playlist.flags = this.json.getInt("flags");
				final JSONArray order = this.json.getJSONArray("order");
				for (int i = 0; i < order.length(); i++) {
					playlist.order[i] = order.getInt(i);
				}
				return playlist;
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist with the current time as its save time.
		 */
		public void save(final Context context, final String fileName) throws IOException {
			this.state = LoadState.RUNNING;
			try {
				final JSONObject json = new JSONObject();
				json.put("saved", System.currentTimeMillis());
				json.put("id", this.playlist.id);
				json.put("name", this.playlist.name);
				json.put("folder", this.playlist.folder);
				json.put("shuffleMode", this.playlist.shuffleMode.name());
				json.put("repeatMode", this.playlist.repeatMode.name());
				json.put("description", this.playlist.description);
				json.put("author", this.playlist.author);
				json.put("artwork", this.playlist.artwork);
				json.put("category", this.playlist.category);
				json.put("language", this.playlist.language);
				json.put("trackFiles", arrayToJson(this.playlist.trackFiles));
				json.put("trackTitles", arrayToJson(this.playlist.trackTitles));
				json.put("trackDescriptions", arrayToJson(this.playlist.trackDescriptions));
				json.put("trackTypes", arrayToJson(this.playlist.trackTypes));
				json.put("path", this.playlist.path);
				json.put("type", this.playlist.type);
				json.put("options", this.playlist.options);
				json.put("sourceUrl", this.playlist.sourceUrl);
				json.put("items", this.playlist.items == null ? null : itemsToJson(this.playlist.items));
				json.put("sourceType", this.playlist.sourceType);
				json.put("flags", this.playlist.flags);
				json.put("tracks", itemsToJson(this.playlist.tracks));
				final JSONArray order = new JSONArray();
				for (final int index : this.playlist.order) {
					order.put(index);
				}
				json.put("order", order);
				final Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
				try {
					writer.write(json.toString());
				}
				finally {
					writer.close();
				}
			}
			catch (IOException e) {
				this.finish(LoadState.FAILED);
				throw e;
			}
			catch (JSONException e) {
				this.finish(LoadState.FAILED);
				throw new IOException(e);
			}
			this.finish(LoadState.DONE);
		}

		public boolean isRunning() {
			return this.state == LoadState.RUNNING;
		}

		public boolean isPending() {
			return this.state == LoadState.PENDING;
		}

		public boolean isCancelled() {
			return this.state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return this.state == LoadState.FAILED;
		}

		/**
		 * Ends a step unless it was cancelled meanwhile.
		 */
		private void finish(final LoadState endState) {
			if (this.state == LoadState.RUNNING) {
				this.state = endState;
			}
		}

		/**
		 * A missing or null value reads as null.
		 */
		private static String getString(final JSONObject json, final String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}

		private static JSONArray arrayToJson(final String[] array) {
			return array == null ? null : new JSONArray(Arrays.asList(array));
		}

		private static String[] arrayFromJson(final JSONArray json) throws JSONException {
			if (json == null) {
				return null;
			}
			final String[] array = new String[json.length()];
			for (int i = 0; i < array.length; i++) {
				array[i] = json.isNull(i) ? null : json.getString(i);
			}
			return array;
		}

		private static JSONArray itemsToJson(final List<AudioItem> items) throws JSONException {
			final JSONArray json = new JSONArray();
			for (final AudioItem item : items) {
				final JSONObject object = new JSONObject();
				object.put("title", item.title);
				object.put("description", item.description);
				object.put("artist", item.artist);
				object.put("album", item.album);
				object.put("year", item.year);
				object.put("genre", item.genre);
				object.put("uri", item.uri);
				object.put("trackType", item.trackType.name());
				json.put(object);
			}
			return json;
		}

		private static List<AudioItem> itemsFromJson(final JSONArray json) throws JSONException {
			final List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < json.length(); i++) {
				final JSONObject object = json.getJSONObject(i);
				final AudioItem item = new AudioItem(getString(object, "title"), getString(object, "description"), getString(object, "uri"), AudioItem.TrackType.valueOf(object.getString("trackType")));
				item.artist = getString(object, "artist");
				item.album = getString(object, "album");
				item.year = getString(object, "year");
				item.genre = getString(object, "genre");
				items.add(item);
			}
			return items;
		}
	}
}
