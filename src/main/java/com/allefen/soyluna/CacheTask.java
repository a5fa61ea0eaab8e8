package com.allefen.soyluna;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track (http or https URI) or of a local file (path).
 */
public class CacheTask extends TagTask<String>
{
	public CacheTask(final InfoCallback callback) {
		super(callback);
	}

	@Override
	void setSource(final MediaMetadataRetriever retriever, final String uri) {
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			retriever.setDataSource(uri, new HashMap<String, String>());
		} else {
			retriever.setDataSource(uri);
		}
	}
}
