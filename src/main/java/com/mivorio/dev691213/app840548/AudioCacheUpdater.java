/*
 * Marks one key as downloaded at a given path in a named index file, then answers with a SAVED or
 * ERROR local broadcast. The map is the one published in memory under that name, else the saved
 * file, else a new empty map. It is written back to the file in every successful case. The reply
 * echoes the file name, key, path and the AUTOPLAY flag and pending intent, so the receiver can
 * start playback.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has in use
 * (its one action, SET_DOWNLOADED). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = 556302;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
		// The request names the file with AUDIO_CACHE_FILENAME, but the reply carries it under
		// FILENAME.
		String fileName = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.PATH");
		String result = "com.mivorio.dev691213.app840548.AudioCacheUpdater.broadcast.ERROR";
		try
		{
			// The map in memory if the file is loaded, else the saved one; a file never saved
			// starts empty.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
			{
				// This map has no delete listener; that does not matter here, since
				// setDownloaded(true) never deletes a file.
				map = new AudioCacheMap(null);
				File file = getFileStreamPath(fileName);
				if (file.exists())
				{
					map = AudioCacheMap.load(this, fileName);
				}
			}
			// The path is stored before the flag. The state is set last, so a status listener on
			// an in-memory map hears DOWNLOADED after setDownloaded has reported the entry's older
			// state.
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// An in-memory map is saved as well, so the file matches what the screens see.
			map.save(this, fileName);
			result = "com.mivorio.dev691213.app840548.AudioCacheUpdater.broadcast.SAVED";
		}
		catch (Exception e)
		{
			// Any failure, such as an unreadable file, leaves the result at ERROR; the broadcast
			// is still sent.
			e.printStackTrace();
		}
		Intent localIntent = new Intent();
		localIntent.setAction(result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FILENAME", fileName);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.KEY", key);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.PATH", path);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY",
				intent.getBooleanExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY", false));
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY_INTENT",
				(PendingIntent) intent.getParcelableExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		stopForeground(true);
	}
}
