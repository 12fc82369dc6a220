package com.mivorio.dev691213.app840548;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a remote track and its cached copy.
 */
public class CacheItem implements Serializable
{
	/**
	 * This one instance is shared and its fields are public, so writing to it changes the entry
	 * every caller gets from empty().
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * Entries are Serializable; an enum value is serialized by its name, so renaming a constant
	 * affects stored entries.
	 */
	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/** Absolute path of the cached file. */
	public String fileName = "";
	/** Download progress in percent. */
	public int progress;
	/** Saved playback position in ms. */
	public int playbackPosition;

	/**
	 * The shared entry returned for keys that have none.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}

	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}
}
