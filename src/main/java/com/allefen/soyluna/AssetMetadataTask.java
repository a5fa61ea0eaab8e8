package com.allefen.soyluna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The task closes the descriptor when done.
 */
public class AssetMetadataTask extends InfoTask<AssetFileDescriptor, TrackInfo>
{
	private final InfoCallback callback;

	public AssetMetadataTask(final InfoCallback callback) {
		this.callback = callback;
	}

	/**
	 * Null when the file cannot be read.
	 */
	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... afds) {
		AssetFileDescriptor afd = afds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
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
