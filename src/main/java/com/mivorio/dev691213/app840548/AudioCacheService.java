/*
 * Keeps the audio cache maps that record each URL's state, cache path, progress and downloaded
 * flag, and runs downloads, deletes, loads and saves on behalf of bound clients and start intents.
 * The work itself is passed to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, and their results come back as local broadcasts handled by four inner
 * receivers registered in onCreate. State changes reported by the map in use go through
 * statusListener, which stamps lastChangeTime and rebroadcasts; saves compare that stamp with
 * lastSaveTime to decide whether anything is unsaved. A static table keyed by cache file name
 * holds maps across instances, so switching files, saving and background merges can hand maps over
 * by name. While downloads are counted as active the service stays in the foreground with a
 * progress notification, and when the count drops to zero it persists the map and leaves the
 * foreground.
 */
package com.mivorio.dev691213.app840548;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the AudioCacheApi that other components call back into; every map access goes
 * through cacheMap, and the public methods check it for null because onDestroy clears it.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Maps by cache file name, shared by all instances. Created lazily by putCacheMap and null
	 * until the first put, so readers test for null. A ConcurrentHashMap rejects null keys and
	 * values, which is why putCacheMap removes an entry instead of storing a null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * Used to post progress updates directly; the first foreground notification goes through
	 * startForeground instead.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads started by startDownload or taken over through pendingDownloads and not yet
	 * reported as done, cancelled or failed. Each receiver clamps it at zero, and reaching zero
	 * saves the map and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * URLs with a download in flight. startDownload uses it to ignore repeat requests, and the
	 * receivers use it to decide whether a result lowers activeDownloads. It is set back to null
	 * whenever it empties, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the cache file whose map is cacheMap; empty until switchFile or setCurrentFile sets
	 * it, and empty names make saves and loads fall through to no action.
	 */
	private String currentFileName = "";
	/**
	 * Wall-clock milliseconds. There are unsaved changes while lastChangeTime is later than
	 * lastSaveTime. pendingSaveTime is when the running save started and becomes lastSaveTime only
	 * after that save succeeds, so a change at 1005 during a save started at 1000 still counts as
	 * unsaved afterwards.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long pendingSaveTime;
	/**
	 * Assigned in onCreate; every broadcast this service sends or registers for goes through it,
	 * so nothing may send before onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Optional extra observer; statusListener forwards each change to it only when it is non-null.
	 */
	private AudioCacheApi.CacheStatusListener listener;

	/**
	 * Name of the file a save is running for, or empty. startSave refuses a second save of the
	 * same name until a SAVED, CANCELLED or ERROR result for it clears this field.
	 */
	private String pendingSaveFile;
	/**
	 * Same role for loads: loadFile skips a name equal to this, and the loader receiver clears it
	 * when a foreground load finishes, is cancelled or fails.
	 */
	private String pendingLoadFile;
	/**
	 * File to load once the running save reports back; each save result starts its load and then
	 * clears it, and loadFile clears it when that file is loaded directly.
	 */
	private String nextFileName = "";

	/**
	 * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
	 * localized message names the path. setCurrentFile and the background-load path attach it to
	 * each map they adopt, and onDestroy removes it again.
	 */
	private AudioCacheMap.CacheDeleteListener cacheMapListener = new AudioCacheMap.CacheDeleteListener()
	{
		@Override
		public final void onDeleteResult(String key, String path, boolean success)
		{
			if (success)
			{
				sendDeletedBroadcast(key, path);
			}
			else
			{
				sendErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Starts with only the delete listener; onCreate adds statusListener, and setCurrentFile or a
	 * background load may later replace the whole map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

	/**
	 * Attached to each map the service adopts. Stamping lastChangeTime first is what makes
	 * hasUnsavedChanges true; then STATUS_CHANGE is broadcast with the state's enum name and the
	 * key, and the optional listener is told last.
	 */
	private AudioCacheApi.CacheStatusListener statusListener = new AudioCacheApi.CacheStatusListener()
	{
		@Override
		public final void updateStatus(String key, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent localIntent = new Intent();
			localIntent.setAction("com.mivorio.dev691213.app840548.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.mivorio.dev691213.app840548.extra.STATUS", status.name());
			localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FILE", key);
			broadcastManager.sendBroadcast(localIntent);
			if (listener != null)
			{
				listener.updateStatus(key, status);
			}
		}
	};

	/**
	 * A null or empty key is ignored. The table is created on first use, and a null map removes
	 * the key, e.g. putCacheMap("a", null) drops "a" instead of failing inside the
	 * ConcurrentHashMap.
	 */
	public static void putCacheMap(String key, AudioCacheMap map)
	{
		if (key != null && key.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(key, map);
				}
				else
				{
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before any map has been stored, or when the key has no
	 * map.
	 */
	public static AudioCacheMap getCacheMap(String key)
	{
		AudioCacheMap map = null;
		if (key != null && key.length() > 0)
		{
			if (cacheMaps != null)
			{
				map = cacheMaps.get(key);
			}
		}
		return map;
	}

	/**
	 * Save the cache details if we have made any changes
	 */
	private void persistCache()
	{
		if (hasUnsavedChanges())
		{
			// startSave may still ignore this, e.g. while a save of the same file is running or
			// when currentFileName is empty.
			startSave(currentFileName, cacheMap);
		}
	}

	/**
	 * Records in private preferences that a cache file need not be loaded again; preloadFile reads
	 * the same notfound_ key and skips such files. apply writes to disk asynchronously, so the
	 * flag is readable at once in this process.
	 */
	private static void markNotFound(Context context, String key)
	{
		if (key != null && key.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is stored in the shared table under fileName before AudioCacheSaver starts, since
	 * the intent carries only the name. pendingSaveFile blocks a second save of the same file
	 * until the first reports back, and pendingSaveTime lets the SAVED handler advance
	 * lastSaveTime. Because it is started as a foreground service, on Android 8 and later the
	 * saver has to call startForeground soon after it starts.
	 */
	private void startSave(String fileName, AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0 && map != null &&
				!fileName.equals(pendingSaveFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, map);
			intent.putExtra("com.mivorio.dev691213.app840548.extra.FILENAME", fileName);
			pendingSaveFile = fileName;
			pendingSaveTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void saveFile(String fileName)
	{
		startSave(fileName, cacheMap);
	}

	/**
	 * A file without a map gets a fresh map and a load request; an existing map is reused, and
	 * with copyDataFromExisting the entries of the map in use are merged into the fresh or reused map.
	 */
	private void setCurrentFile(String fileName, boolean copyDataFromExisting)
	{
		AudioCacheMap map = getCacheMap(fileName);
		// No stored map yet: build one, optionally seeded from the map in use, publish it and ask
		// the loader for the file; the data on disk arrives later through the LOADED broadcast.
		if (map == null)
		{
			map = new AudioCacheMap(cacheMapListener);
			if (copyDataFromExisting && cacheMap != null)
			{
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
			cacheMap.statusListener = statusListener;
			putCacheMap(fileName, cacheMap);
			loadFile(fileName);
		}
		else
		{
			// A stored map may have had its listeners removed by onDestroy, so they are attached
			// again before it becomes current.
			map.deleteListener = cacheMapListener;
			map.statusListener = statusListener;
			// The identity check keeps a map from merging into itself when the stored map is
			// already the one in use.
			if (copyDataFromExisting && cacheMap != null && map != cacheMap)
			{
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// Set after the map swap; the loader receiver only accepts a foreground LOADED result
		// whose name equals this.
		currentFileName = fileName;
	}

	/**
	 * Example: a change stamped 2000 after a save recorded at 1500 gives true. Both fields start
	 * at 0, so a new service reports false until the first change.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused, so each progress update only changes the text and bar. The channel id
	 * matches the channel created in onCreate, and setOnlyAlertOnce keeps the repeated updates
	 * silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Adding a URL that is already present leaves the set unchanged, so a later result lowers the
	 * count only once through the set.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Starts a background load flagged MERGE_AND_DELETE, whose LOADED result merges the file's map
	 * into the map in use and deletes the file. The current file and files already marked not
	 * found are skipped, and an empty name does nothing. It calls startService directly rather
	 * than loadFile, so pendingLoadFile is left alone and does not block a foreground load.
	 */
	public void preloadFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			// See if we have already determined that this cache file is not valid
			boolean isMissing = false;
			if (fileName.length() > 0)
			{
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null)
				{
					isMissing = preferences.getBoolean("notfound_" + fileName, false);
				}
			}


			if (!isMissing && !fileName.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev691213.app840548.extra.FILENAME", fileName);
				intent.putExtra("com.mivorio.dev691213.app840548.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * With a current file, its map is stored in the shared table and saved before the switch, and
	 * the new file's map is set up without copying. With no current file name, entries gathered so
	 * far are carried into the new map. The same name returns at once, and with no map the new
	 * file is set up directly.
	 */
	public void switchFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if (fileName.equals(currentFileName))
				{
					// Don't need to reload or switch if we're already the current file
					return;
				}

				if (currentFileName != null && currentFileName.length() > 0)
				{
					// If we're switching file, the old file should be put into the global map of cacheMaps
					putCacheMap(currentFileName, cacheMap);
					saveFile(currentFileName);
				}
				else
				{
					// no previous map, so we should copy any data into the new one
					setCurrentFile(fileName, true);
					return;
				}
			}
			// In any case, we should proceed to set up the specified map
			setCurrentFile(fileName, false);
		}
	}

	/**
	 * False for a null key or while nothing is pending.
	 */
	boolean isPendingDownload(String key)
	{
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * Returns true when a download is already pending, the file is already cached on disk, or a
	 * new download was started; false when there is no map, the URL is null or empty, or
	 * CachePolicy refuses.
	 */
	public boolean startDownload(String url, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent)
	{
		if (isPendingDownload(url))
		{
			return true;
		}

		if (cacheMap != null && url != null && url.length() > 0)
		{
			// Unless overwriting, report a file that is already in the cache
			if (!overwrite && cacheMap.isCached(url))
			{
				String path = cacheMap.getCachePath(url);
				File checkExists = new File(path);
				// A cached entry whose file has disappeared falls through and is downloaded again.
				if (checkExists.exists())
				{
					cacheMap.setState(url, CacheItem.CacheState.READY);
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev691213.app840548.AudioCache.broadcast.ALREADY_IN_CACHE");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", url);
					localIntent.putExtra("com.mivorio.dev691213.app840548.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(localIntent);
					return true;
				}
			}
			if (CachePolicy.isAllowed())
			{
				// Setting QUEUED goes through setState like every other change here, so it is
				// broadcast and marks the map unsaved.
				cacheMap.setState(url, CacheItem.CacheState.QUEUED);
				File dirs = new File(cacheMap.getCacheDir());
				// The cache directory must exist before the downloader writes into it; mkdirs
				// returns false when it already exists, and the result is not checked.
				dirs.mkdirs();
				// Store the path to the temp file in the cacheMap
				String tempPath = cacheMap.getTempPath(url);
				// While downloading, the entry points at the temp path, whereas the downloader is
				// given the final cache path as its target.
				cacheMap.setPath(url, tempPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev691213.app840548.extra.TO_PATH", cacheMap.getCachePath(url));
				intent.putExtra("com.mivorio.dev691213.app840548.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY", autoplay);
				// We pass the name of the current file
				intent.putExtra("com.mivorio.dev691213.app840548.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev691213.app840548.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.mivorio.dev691213.app840548.extra.OVERWRITE", false);
				ArrayList<String> disallowedMime = new ArrayList<String>();
				disallowedMime.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev691213.app840548.extra.UNACCEPTABLE_MIME_TYPES", disallowedMime);

				// Each start resets the notification text to empty; progress broadcasts later fill
				// in the file name and the bar.
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Counted only when the downloader is started, since only the downloader and updater
				// broadcasts below lower it again.
				activeDownloads++;
				// startForeground is called before the downloader starts; calling it again with
				// the same id replaces the notification rather than adding one.
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				// Added after the downloader starts, so later requests for this URL return true at
				// the top without starting a second download.
				addPendingDownload(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Plain download with no overwrite, no autoplay and no autoplay intent.
	 */
	public boolean downloadFile(String url)
	{
		return startDownload(url, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries get a cancel request; the downloader's CANCELLED
	 * broadcast then sets the state and lowers the count. Other states, a null map or an empty URL
	 * do nothing.
	 */
	public void cancelDownload(String url)
	{
		if (cacheMap != null && url != null && url.length() > 0)
		{
			CacheItem.CacheState currentState = cacheMap.getState(url);
			if (currentState == CacheItem.CacheState.QUEUED || currentState == CacheItem.CacheState.DOWNLOADING)
			{
				Intent service = new Intent("com.mivorio.dev691213.app840548.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				service.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", url);
				service.putExtra("com.mivorio.dev691213.app840548.extra.TIMESTAMP", System.currentTimeMillis());
				service.putExtra("com.mivorio.dev691213.app840548.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(service);
			}
		}
	}

	/**
	 * Returns true once policy allows and the entry is cached, even though the file is deleted
	 * later by FileDeleteTask, whose callback resets the entry and broadcasts. A file already
	 * missing is reset at once without a broadcast, and an entry with an empty path returns true
	 * without any change.
	 */
	public boolean deleteCachedFile(final String url)
	{
		boolean result = false;
		if (cacheMap != null && url != null && url.length() > 0)
		{
			if (CachePolicy.isAllowed())
			{
				if (cacheMap.isCached(url))
				{
					result = true;
					final String path = cacheMap.getCachePath(url);
					if (path != null && path.length() > 0)
					{
						File fullPath = new File(path);
						if (fullPath.exists())
						{
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
							{
								@Override
								public void onResult(boolean success)
								{
									if (success)
									{
										// The entry stays in the map but is no longer downloaded
										// and is READY, so it can be downloaded again.
										cacheMap.setDownloaded(url, false);
										cacheMap.setState(url, CacheItem.CacheState.READY);
										sendDeletedBroadcast(url, path);
									}
									else
									{
										sendErrorWithMessage(url, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}
						else
						{
							cacheMap.setDownloaded(url, false);
							cacheMap.setState(url, CacheItem.CacheState.READY);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Without a map this returns CacheItem.empty() rather than null.
	 */
	public CacheItem getCacheItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}
		else
		{
			return CacheItem.empty();
		}
	}

	/**
	 * These lookups give false or an empty path when there is no map, e.g. after onDestroy.
	 */
	public boolean hasCacheEntry(String url)
	{
		boolean result = false;
		if (cacheMap != null)
		{
			result = cacheMap.hasEntry(url);
		}
		return result;
	}

	public boolean isCached(String url)
	{
		boolean result = false;
		if (cacheMap != null)
		{
			result = cacheMap.isCached(url);
		}
		return result;
	}

	@Override
	public String getCachePath(String url)
	{
		String result = "";
		if (cacheMap != null)
		{
			result = cacheMap.getCachePath(url);
		}
		return result;
	}

	/**
	 * These AudioCacheApi callbacks are dropped when there is no map; otherwise they write through
	 * the map in use, not the map of the file a download was started for.
	 */
	@Override
	public void updateStatus(String key, CacheItem.CacheState status)
	{
		if (cacheMap != null)
		{
			cacheMap.setState(key, status);
		}
	}

	@Override
	public void setDownloaded(String key, boolean downloaded)
	{
		if (cacheMap != null)
		{
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	@Override
	public void updateProgress(String key, int progressPercent)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progressPercent);
		}
	}

	/**
	 * Stores the saved playback position of a track; the screens reset it to 0 for "play from start".
	 */
	public void setPlaybackPosition(String url, int positionMs)
	{
		if (cacheMap != null)
		{
			cacheMap.setPlaybackPosition(url, positionMs);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder around this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Prepares the broadcast manager, the notification channel, a usable map with statusListener,
	 * and the four result receivers, in that order, so the receivers find the map ready.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8; this LOW importance channel is hidden
		// on the lock screen and shows no badge, light or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A map equal to AudioCacheMap.EMPTY is replaced by a fresh one, so this service writes
		// into its own map rather than that instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(cacheMapListener);
		}
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev691213.app840548.FileDownloader.broadcast.DOWNLOADED");

			statusIntentFilter.addAction("com.mivorio.dev691213.app840548.FileDownloader.broadcast.DOWNLOADING");
			statusIntentFilter.addAction("com.mivorio.dev691213.app840548.FileDownloader.broadcast.PROGRESS");
			statusIntentFilter.addAction("com.mivorio.dev691213.app840548.FileDownloader.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev691213.app840548.FileDownloader.broadcast.ERROR");

			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev691213.app840548.AudioCacheSaver.broadcast.SAVED");

			statusIntentFilter.addAction("com.mivorio.dev691213.app840548.AudioCacheSaver.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev691213.app840548.AudioCacheSaver.broadcast.ERROR");

			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
				// Registering the saver receiver resets the pending name, so the first save of any
				// file is not blocked.
				pendingSaveFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev691213.app840548.AudioCacheLoader.broadcast.LOADED");

			statusIntentFilter.addAction("com.mivorio.dev691213.app840548.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			statusIntentFilter.addAction("com.mivorio.dev691213.app840548.AudioCacheLoader.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev691213.app840548.AudioCacheLoader.broadcast.ERROR");

			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, statusIntentFilter);
				// Same reset for loads, so the first loadFile call is not blocked.
				pendingLoadFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev691213.app840548.AudioCacheUpdater.broadcast.SAVED");

			statusIntentFilter.addAction("com.mivorio.dev691213.app840548.AudioCacheUpdater.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev691213.app840548.AudioCacheUpdater.broadcast.ERROR");

			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, statusIntentFilter);
			}
		}
	}

	/**
	 * Dispatches on the action. START and SET_ITEM do nothing; SAVE_CACHE and LOAD_CACHE use the
	 * current file when no name is given; DOWNLOAD and DELETE forward their extras.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.mivorio.dev691213.app840548.AudioCache.action.START"))
		{
			// nothing to do on start
		}
		else if (action.equals("com.mivorio.dev691213.app840548.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED the save runs only if a change came after the last completed
			// save. An empty name with no current file reaches startSave, which ignores it.
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev691213.app840548.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveFile(fileName);
			}
		}
		else if (action.equals("com.mivorio.dev691213.app840548.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}

			loadFile(fileName);

		}
		else if (action.equals("com.mivorio.dev691213.app840548.AudioCache.action.SET_ITEM"))
		{
			// not handled
		}
		else if (action.equals("com.mivorio.dev691213.app840548.AudioCache.action.DOWNLOAD"))
		{
			startDownload(
					intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev691213.app840548.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY", false),
					(PendingIntent) intent.getParcelableExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("com.mivorio.dev691213.app840548.AudioCache.action.DELETE"))
		{
			// Attempt to delete the cache data for the given item
			deleteCachedFile(
					intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// repeat a command.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are unregistered first, so no result can change state during teardown; then
	 * unsaved changes are saved, though the SAVED result is no longer received here.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// persistCache must run before cacheMap is cleared below, because startSave reads the map
		// from it.
		persistCache();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// The maps of other files stay in the shared table, without this instance's listeners
		if (cacheMaps != null)
		{
			// Listeners are anonymous inner objects holding this service, so they are removed from
			// every map in the static table as well as from the current one.
			for (AudioCacheMap map : cacheMaps.values())
			{
				map.statusListener = null;
				map.deleteListener = null;
			}
		}
		// With the map gone, every public query and update takes its no-map branch.
		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * Starts AudioCacheLoader unless the name is empty or a load of the same name is pending.
	 * Clearing nextFileName stops the same file being loaded again when the next save reports
	 * back.
	 */
	final void loadFile(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev691213.app840548.extra.FILENAME", fileName);
			pendingLoadFile = fileName;
			startService(intent);
			if (fileName.equals(nextFileName))
			{
				nextFileName = "";
			}
		}
	}

	/**
	 * The send helpers below broadcast this service's own AudioCache actions locally, each with
	 * the default category so they match filters that list it.
	 */
	final void sendLoadedBroadcast(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev691213.app840548.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Carries an empty FILE extra and no message, for failures not tied to one entry.
	 */
	final void sendErrorBroadcast()
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev691213.app840548.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FILE", "");
		broadcastManager.sendBroadcast(localIntent);
	}

	final void sendErrorWithMessage(String file, String message)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev691213.app840548.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.ERROR_MESSAGE", message);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FILE", file);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void sendDownloadedBroadcast(String url, String path)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev691213.app840548.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", url);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void sendDeletedBroadcast(String url, String path)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev691213.app840548.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", url);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void sendCancelledBroadcast(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev691213.app840548.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Only results for pendingSaveFile count; each clears it, so the next save can start, and then
	 * starts any load queued in nextFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev691213.app840548.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile))
				{
					// Changes made after the save started are not in the saved file
					lastSaveTime = pendingSaveTime;
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev691213.app840548.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FILENAME", filename);
					// Listeners learn from this broadcast that the named file has been written.
					broadcastManager.sendBroadcast(localIntent);
					pendingSaveFile = "";
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev691213.app840548.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile))
				{
					// A cancelled save leaves lastSaveTime unchanged, so the map still counts as
					// unsaved.
					sendCancelledBroadcast(filename);
					pendingSaveFile = "";
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev691213.app840548.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile))
				{
					// A failed save is reported with the generic error broadcast and also leaves
					// lastSaveTime unchanged.
					sendErrorBroadcast();
					pendingSaveFile = "";
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Two kinds of load are told apart by MERGE_AND_DELETE: a foreground load makes the loaded
	 * file's map current, while a background load from preloadFile merges into the map in use.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev691213.app840548.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FILENAME");
				boolean success = false;
				// A background load is merged into the map in use and its file deleted
				boolean loadInBackground = intent.getBooleanExtra("com.mivorio.dev691213.app840548.extra.MERGE_AND_DELETE", false);
				if (loadInBackground)
				{
					// A background result for the current file is ignored.
					if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
					{
						// The loaded map is looked up in the shared table under the file name;
						// without it nothing changes and success stays false.
						AudioCacheMap map = getCacheMap(filename);
						if (map != null)
						{
							success = true;
							map.deleteListener = cacheMapListener;
							map.statusListener = statusListener;
							if (map != cacheMap && cacheMap != null)
							{
								// The current map's entries are merged into the loaded map, which
								// then becomes the map stored under currentFileName.
								map.mergeFrom(cacheMap);
							}
							cacheMap = map;
							putCacheMap(currentFileName, cacheMap);
							// delete the file that has been merged
							File deleteTemp = getFileStreamPath(filename);
							String realPath = deleteTemp.getAbsolutePath();
							if (deleteTemp.exists())
							{
								// The delete result is ignored; the notfound mark below keeps the
								// file from being preloaded again whether or not the delete
								// succeeded.
								new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
								{
									@Override
									public void onResult(boolean success)
									{
										// the result is not used
									}
								}).execute(realPath);
							}
							// After merging, the file is marked not found and its table entry
							// removed, so preloadFile skips it from now on.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && cacheMaps != null)
							{
								cacheMaps.remove(filename);
							}
						}
					}
				}
				else
				{
					// A foreground result counts only for the current file; setCurrentFile with
					// copying merges the map in use into the map stored under that name when the
					// two differ.
					if (filename != null && filename.length() > 0 && filename.equals(currentFileName))
					{
						success = true;
						setCurrentFile(filename, true);
						if (filename.equals(nextFileName))
						{
							nextFileName = "";
						}
					}
				}
				if (success)
				{
					// Loading counts as a change, so the next persistCache writes out the merged
					// result.
					lastChangeTime = System.currentTimeMillis();
					sendLoadedBroadcast(filename);
					// A background load never set pendingLoadFile, so it must not clear a
					// foreground load's pending name.
					if (!loadInBackground)
					{
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.mivorio.dev691213.app840548.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadFile))
				{
					sendCancelledBroadcast(filename);
					pendingLoadFile = "";
				}
			}
			else if ("com.mivorio.dev691213.app840548.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FILENAME");
				// In the background we don't tell the UI,
				// but we remember not to load this file again
				boolean loadInBackground = intent.getBooleanExtra("com.mivorio.dev691213.app840548.extra.MERGE_AND_DELETE", false);
				if (loadInBackground)
				{
					// The notfound mark is set even for a null name, in which case markNotFound
					// does nothing.
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(pendingLoadFile))
				{
					sendErrorBroadcast();
					pendingLoadFile = "";
				}
			}
			else if ("com.mivorio.dev691213.app840548.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FILENAME");
				boolean loadInBackground = intent.getBooleanExtra("com.mivorio.dev691213.app840548.extra.MERGE_AND_DELETE", false);
				// Errors of background loads are dropped without a broadcast.
				if (!loadInBackground)
				{
					if (filename != null && filename.equals(pendingLoadFile))
					{
						sendErrorBroadcast();
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * A downloader result is taken by the map in use when its cache file name equals
	 * currentFileName or the map already has the URL; results for other files also go to the
	 * updater on DOWNLOADED.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The file name is the one startDownload or cancelDownload put in the intent, which
			// can differ from currentFileName after a switch.
			String fileName = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.AUDIO_CACHE_FILENAME");
			// whether the broadcast belongs to the cache file currently in use
			boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

			if ("com.mivorio.dev691213.app840548.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.hasEntry(url)))
				{
					String path = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.TO_PATH");
					cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);
					// Adding the URL here means a download seen after a file switch is also
					// counted as pending, so its later result lowers the count.
					addPendingDownload(url);
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev691213.app840548.AudioCache.broadcast.DOWNLOADING");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", url);
					localIntent.putExtra("com.mivorio.dev691213.app840548.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			if ("com.mivorio.dev691213.app840548.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.hasEntry(url)))
				{
					String path = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.TO_PATH");
					cacheMap.setDownloaded(url, true);
					cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);
					// Autoplay runs after the entry is marked DOWNLOADED, so the playback request
					// finds the file ready.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent intentToSend = intent.getParcelableExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY_INTENT");
						if (intentToSend != null)
						{
							try
							{
								// A cancelled PendingIntent is skipped and the download result
								// stands.
								intentToSend.send();

							}
							catch (PendingIntent.CanceledException e)
							{
								// ignored
							}
						}
					}
					// Computed before the URL is removed from the set below, since the removal
					// would make isPendingDownload false.
					boolean decrementDownloadCount = isCurrentFile || isPendingDownload(url);
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					sendDownloadedBroadcast(url, path);
					if (decrementDownloadCount)
					{
						activeDownloads--;
						// Clamped at zero because the count can be lowered twice for one download
						// (a cancel is reported twice); when nothing is left the map is saved and
						// the foreground notification removed.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							persistCache();
							stopForeground(true);
						}
					}
				}
				// This runs even when the map in use also took the result above, e.g. when it
				// already had an entry for the URL.
				if (!isCurrentFile)
				{
					// Let the updater record the download in its own cache file
					String path = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.TO_PATH");

					if (fileName != null && !fileName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty())
					{
						Intent service = new Intent("com.mivorio.dev691213.app840548.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
						{
							// All downloader extras, autoplay included, are copied onto the
							// updater request, then the cache file name, key and path are set
							// explicitly.
							service.putExtras(intent.getExtras());
						}
						service.putExtra("com.mivorio.dev691213.app840548.extra.AUDIO_CACHE_FILENAME", fileName);
						service.putExtra("com.mivorio.dev691213.app840548.extra.KEY", url);
						service.putExtra("com.mivorio.dev691213.app840548.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, service);
					}
				}
			}
			if ("com.mivorio.dev691213.app840548.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.hasEntry(url)))
				{
					long completed = intent.getLongExtra("com.mivorio.dev691213.app840548.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.mivorio.dev691213.app840548.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.TO_PATH");
					// Keeps the part after the last slash, or after the last backslash when there
					// is no slash: e.g. /data/cache/track.mp3 gives track.mp3, and a path with
					// neither separator is shown whole.
					String shortName = "";
					if (path != null)
					{
						shortName = path;
						int lastSep = shortName.lastIndexOf('/');
						if (lastSep < 0)
						{
							lastSep = shortName.lastIndexOf('\\');
						}
						if (lastSep >= 0)
						{
							shortName = shortName.substring(lastSep + 1);
						}
					}
					// Byte counts are cast to int for the notification's progress bar.
					Notification notification = getNotificationBuilder().setContentText(shortName)
							.setProgress((int) total, (int) completed, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.mivorio.dev691213.app840548.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.hasEntry(url)))
				{
					cacheMap.setState(url, CacheItem.CacheState.CANCELLED);
					// Unlike DOWNLOADED, the URL is removed from pendingDownloads only when the
					// count is lowered.
					boolean decrementDownloadCount = isCurrentFile || isPendingDownload(url);
					if (decrementDownloadCount)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							persistCache();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mivorio.dev691213.app840548.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.hasEntry(url)))
				{
					// A message from the downloader is forwarded with the URL; without one the
					// generic error broadcast is sent.
					cacheMap.setState(url, CacheItem.CacheState.ERROR);
					// We pass the error message in the Intent
					String errorMessage = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev691213.app840548.AudioCache.broadcast.ERROR");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.mivorio.dev691213.app840548.extra.ERROR_MESSAGE", errorMessage);
						localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FILE", url);
						broadcastManager.sendBroadcast(localIntent);
					}
					else
					{
						sendErrorBroadcast();
					}
					boolean decrementDownloadCount = isCurrentFile || isPendingDownload(url);
					if (decrementDownloadCount)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							persistCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Finishes downloads that were handed to the updater because they belonged to another cache
	 * file. Only URLs still in pendingDownloads lower the count, while a SAVED result for any URL
	 * still fires autoplay and a DOWNLOADED broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev691213.app840548.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.KEY");
				if (url != null && url.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent intentToSend = intent.getParcelableExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY_INTENT");
						if (intentToSend != null)
						{
							try
							{
								intentToSend.send();

							}
							catch (PendingIntent.CanceledException e)
							{
								// ignored
							}
						}
					}
					// The pending check comes first so the count is lowered only for downloads
					// this instance is still tracking.
					if (isPendingDownload(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						sendDownloadedBroadcast(url, path);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							persistCache();
							stopForeground(true);
						}
					}
					else
					{
						sendDownloadedBroadcast(url, path);
					}
				}
			}
			else if ("com.mivorio.dev691213.app840548.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.KEY");
				// Cancelled or failed updates for URLs that are not pending are ignored, with no
				// broadcast.
				if (url != null && url.length() > 0 && isPendingDownload(url))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						persistCache();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev691213.app840548.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.KEY");
				if (url != null && url.length() > 0 && isPendingDownload(url))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						persistCache();
						stopForeground(true);
					}
				}
			}
		}
	}
}
