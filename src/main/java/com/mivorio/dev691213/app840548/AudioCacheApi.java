package com.mivorio.dev691213.app840548;

/**
 * What the screens' cache handle offers; implemented by AudioCacheService.
 */
public interface AudioCacheApi
{
	String getCachePath(String url);

	void updateStatus(String key, CacheItem.CacheState status);

	void setDownloaded(String key, boolean downloaded);

	void updateProgress(String key, int progressPercent);

	/**
	 * Called by AudioCacheMap whenever an entry's state or downloaded flag changes.
	 */
	interface CacheStatusListener
	{
		void updateStatus(String key, CacheItem.CacheState status);
	}
}
