package com.allefen.soyluna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The task closes the descriptor when done.
 */
public class AssetMetadataTask extends TagTask<AssetFileDescriptor>
{
	public AssetMetadataTask(final InfoCallback callback) {
		super(callback);
	}

	@Override
	void setSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor afd) throws IOException {
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			afd.close();
		}
	}
}
