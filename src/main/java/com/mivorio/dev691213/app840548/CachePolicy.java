package com.mivorio.dev691213.app840548;

/**
 * The cache switches. There is no settings screen, so all of them are on.
 */
public final class CachePolicy
{
	/** Whether downloads and deletes of cached files are allowed. */
	public static boolean isAllowed()
	{
		// Each switch returns a constant, so callers' "off" branches never run.
		return true;
	}

	/** Whether downloaded files that still exist are kept. */
	public static boolean keepDownloads()
	{
		return true;
	}

	/** Whether queued downloads are restarted when a screen opens. */
	public static boolean autoDownloadQueued()
	{
		return true;
	}
}
