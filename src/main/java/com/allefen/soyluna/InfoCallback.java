package com.allefen.soyluna;

/**
 * Result of AssetMetadataTask and CacheTask, delivered on the main thread.
 */
public interface InfoCallback
{
	/**
	 * @param info the tags, or null when they could not be read
	 */
	void onTrackInfoLoaded(TrackInfo info);
}
