package com.mivorio.dev691213.app840548;

/**
 * Receives the tags of a file on the UI thread; null when the file could not be read.
 */
interface TrackInfoListener
{
	/**
	 * Implementations must accept null, which the task passes on any read failure.
	 */
	void onTrackInfo(TrackInfo info);
}
