package com.mivorio.dev691213.app840548;

/**
 * Status of a live stream as its server's 7.html page reports it. The one instance from empty()
 * means "no status"; callers compare it by identity.
 */
final class AudioData
{
	/**
	 * Every count is zero and the title is empty. A status parsed with these same values is a
	 * different instance, so test for "no status" with == empty(), not by comparing fields.
	 */
	private static final AudioData EMPTY = new AudioData(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	AudioData(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static AudioData empty()
	{
		return EMPTY;
	}

	/** The current song; "" when there is none. */
	String getSongTitle()
	{
		return songTitle;
	}
}
