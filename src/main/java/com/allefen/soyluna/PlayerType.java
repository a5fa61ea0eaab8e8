package com.allefen.soyluna;

/**
 * How the screens play: the app streams; PODCAST offers the cache's download menu.
 */
public enum PlayerType
{
	STREAM,
	PODCAST
}
