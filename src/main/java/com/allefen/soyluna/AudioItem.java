package com.allefen.soyluna;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. The uri is the source (asset name, file path or URL) and the cache key.
 * Parcelable so it travels in Bundles and Intent extras.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track comes from. A live stream is played as is: no cache, no tags, no ringtone.
	 */
	public enum TrackType {
		FILE, ASSET, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public String uri;
	public TrackType trackType;

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel parcel) {
			final AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), TrackType.valueOf(parcel.readString()));
			item.artist = parcel.readString();
			item.album = parcel.readString();
			item.year = parcel.readString();
			item.genre = parcel.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};

	AudioItem(final String title, final String description, final String uri, final TrackType trackType) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.trackType = trackType;
	}

	/**
	 * A placeholder with no uri, so isSameTrack is false against every item.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, TrackType.FILE);
	}

	/**
	 * False when either item is null.
	 */
	public static boolean areSame(final AudioItem first, final AudioItem second) {
		return first != null && first.isSameTrack(second);
	}

	/**
	 * Same uri and title. An item without a uri matches nothing.
	 */
	public boolean isSameTrack(final AudioItem other) {
		return other != null && this.uri != null && this.uri.equals(other.uri) && TextUtils.equals(this.title, other.title);
	}

	public boolean isRemote() {
		return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
	}

	/**
	 * A bundled file, opened under the playlist's folder.
	 */
	public boolean isAsset() {
		return this.trackType == TrackType.ASSET;
	}

	/**
	 * A remote file that the cache can download; live streams cannot be.
	 */
	public boolean isDownloadable() {
		return this.isRemote() && !this.trackType.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		parcel.writeString(this.title);
		parcel.writeString(this.description);
		parcel.writeString(this.uri);
		parcel.writeString(this.trackType.name());
		parcel.writeString(this.artist);
		parcel.writeString(this.album);
		parcel.writeString(this.year);
		parcel.writeString(this.genre);
	}
}
