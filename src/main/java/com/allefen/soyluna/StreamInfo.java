package com.allefen.soyluna;

/**
 * Statistics of a live stream, as its server's status page reports them. A status of 0 means
 * offline. empty() is the one "no data" instance, which the activities compare by reference.
 */
public class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo("");

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	StreamInfo(final String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * The song now playing; "" when the page names none, never null.
	 */
	public String getSongTitle() {
		return this.songTitle;
	}
}
