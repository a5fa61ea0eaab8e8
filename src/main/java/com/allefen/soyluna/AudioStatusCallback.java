package com.allefen.soyluna;

/**
 * Implemented by AudioCacheService. StatusListener is how an AudioCacheMap reports status changes.
 */
public interface AudioStatusCallback
{
	interface StatusListener
	{
		void onStatusChanged(final String key, final CacheItem.CacheState state);
	}
}
