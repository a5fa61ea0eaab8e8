package com.allefen.soyluna;

/**
 * One entry of an AudioCacheMap: the file name of the downloaded track, whether it is on disk,
 * its cache state and the saved playback position.
 */
public class CacheItem
{
	public boolean downloaded;
	public String fileName;
	public CacheItem.CacheState state = CacheItem.CacheState.NONE;
	int progress;

	/**
	 * A new blank item each time, so a caller that changes it changes no shared instance.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}
}
