package com.mivorio.dev691213.app840548;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URL. Saved and loaded with Java serialization; the
 * methods are synchronized because the screens' sync task and the saver use it from worker threads.
 */
public class AudioCacheMap implements Serializable
{
	/**
	 * Shared instance with no delete listener; every user of EMPTY sees the same entries.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final HashMap<String, CacheItem> items = new HashMap<>();
	/**
	 * Transient, so a loaded map has no listeners until they are set again.
	 */
	transient AudioCacheApi.CacheStatusListener statusListener;
	transient CacheDeleteListener deleteListener;

	public AudioCacheMap(CacheDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Creates and stores a default entry for an unknown key; called only from synchronized
	 * methods.
	 */
	private CacheItem getOrCreate(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized void setState(String key, CacheItem.CacheState state)
	{
		getOrCreate(key).state = state;
		// The listener runs while this map's lock is held.
		if (statusListener != null)
		{
			statusListener.updateStatus(key, state);
		}
	}

	public synchronized CacheItem.CacheState getState(String key)
	{
		CacheItem item = items.get(key);
		// An unknown key reads as NONE without adding an entry.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Clearing the flag of an entry whose file still exists deletes the file; the result goes to
	 * the delete listener.
	 */
	public synchronized void setDownloaded(final String key, boolean downloaded)
	{
		CacheItem item = getOrCreate(key);
		item.downloaded = downloaded;
		// A null or empty name, or a file already gone, skips deletion; the flag is still updated.
		if (!downloaded && item.fileName != null && item.fileName.length() > 0 && new File(item.fileName).exists())
		{
			// Copied to a final local, so the callback reports this path even if the entry's name
			// changes later.
			final String path = item.fileName;
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
			{
				@Override
				public void onResult(boolean success)
				{
					if (deleteListener != null)
					{
						deleteListener.onDeleteResult(key, path, success);
					}
				}
			}).execute(path);
		}
		// Reports the entry's current state, not the downloaded flag.
		if (statusListener != null)
		{
			statusListener.updateStatus(key, item.state);
		}
	}

	public synchronized void setProgress(String key, int progressPercent)
	{
		getOrCreate(key).progress = progressPercent;
	}

	public synchronized void setPlaybackPosition(String key, int positionMs)
	{
		getOrCreate(key).playbackPosition = positionMs;
	}

	public synchronized boolean hasEntry(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// Unknown keys yield CacheItem.empty() and are not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The platform sets java.io.tmpdir to the app's cache directory when the process starts.
	 */
	public String getCacheDir()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	public String getTempPath(String key)
	{
		// The key's hash keeps URLs with the same guessed file name apart, e.g. "1a2b3c_song.mp3".
		return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
	}

	public synchronized void setPath(String key, String path)
	{
		getOrCreate(key).fileName = path;
	}

	/**
	 * The file of an entry; a key that is no entry is taken as a file name, relative to the cache
	 * directory unless absolute.
	 */
	public synchronized String getCachePath(String key)
	{
		CacheItem item = items.get(key);
		if (item != null)
		{
			return item.fileName;
		}
		File file = new File(key);
		// For example "a.mp3" becomes the cache directory plus "/a.mp3", while "/sdcard/a.mp3" is
		// returned as is.
		return file.isAbsolute() ? key : new File(getCacheDir(), key).getPath();
	}

	/**
	 * Takes the entries of other that are missing here, or downloaded there but not here.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		// Both locks are held, so other cannot change while it is iterated.
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				CacheItem mine = items.get(entry.getKey());
				if (mine == null || (entry.getValue().downloaded && !mine.downloaded))
				{
					// The CacheItem object is shared with other, not copied.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public interface CacheDeleteListener
	{
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * Writes the map to the app's file of that name, with Java serialization.
	 */
	synchronized void save(Context context, String fileName) throws IOException
	{
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))
		{
			// Transient listeners are not written.
			out.writeObject(this);
		}
	}

	/**
	 * Reads the map saved in the app's file of that name.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName)))
		{
			// Throws ClassCastException if the file holds an object of another type.
			return (AudioCacheMap) in.readObject();
		}
	}
}
