package com.allefen.soyluna;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one audio file, for the track info dialog. Any tag may be null. title is the file's
 * own title, which some screens prefer to the playlist's.
 */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	TrackInfo(final MediaMetadataRetriever retriever) {
		this.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
