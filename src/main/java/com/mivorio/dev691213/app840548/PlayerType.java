package com.mivorio.dev691213.app840548;

/**
 * How a podcast episode is played; streaming is the only way.
 */
enum PlayerType
{
	/**
	 * The only constant; PodcastPreferences always returns it.
	 */
	STREAM
}
