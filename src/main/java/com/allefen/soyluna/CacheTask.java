package com.allefen.soyluna;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track (http or https URI) or of a local file (path).
 */
public class CacheTask extends InfoTask<String, TrackInfo>
{
	private final InfoCallback callback;

	public CacheTask(final InfoCallback callback) {
		this.callback = callback;
	}

	/**
	 * Null when the track cannot be read.
	 */
	@Override
	protected TrackInfo doInBackground(final String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo info) {
		this.callback.onTrackInfoLoaded(info);
	}
}
