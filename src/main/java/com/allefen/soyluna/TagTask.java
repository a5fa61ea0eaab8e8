package com.allefen.soyluna;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tag readers' common part: one MediaMetadataRetriever per lookup, released when done, and the
 * tags handed to the callback on the main thread; null when the track cannot be read.
 */
abstract class TagTask<P> extends InfoTask<P, TrackInfo>
{
	private final InfoCallback callback;

	TagTask(final InfoCallback callback) {
		this.callback = callback;
	}

	/**
	 * Points the retriever at the track.
	 */
	abstract void setSource(MediaMetadataRetriever retriever, P source) throws IOException;

	@Override
	protected TrackInfo doInBackground(final P... sources) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			this.setSource(retriever, sources[0]);
			return new TrackInfo(retriever);
		} catch (RuntimeException | IOException e) {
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
