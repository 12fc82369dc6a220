package com.mivorio.dev691213.app840548;

import android.content.Context;

/**
 * The podcast settings; there is no settings screen, so they are fixed.
 */
final class PodcastPreferences
{
	/**
	 * The context is unused; the answer is always STREAM.
	 */
	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
