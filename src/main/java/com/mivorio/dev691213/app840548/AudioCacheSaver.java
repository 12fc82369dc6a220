/*
 * Saves the index published under the FILENAME extra while shown as a foreground notification. It
 * answers with a SAVED or ERROR local broadcast carrying the file name, and leaves the foreground
 * once the broadcast is sent.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache index published under a file name (AudioCacheService.getCacheMap) to that file
 * in the app's files. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final int NOTIFICATION_ID = 556301;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs first, so the service is in the foreground before any file work begins.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
		String fileName = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FILENAME");
		// ERROR stays the result when no map is published under the name or when saving throws.
		String result = "com.mivorio.dev691213.app840548.AudioCacheSaver.broadcast.ERROR";
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		if (map != null)
		{
			try
			{
				map.save(this, fileName);
				result = "com.mivorio.dev691213.app840548.AudioCacheSaver.broadcast.SAVED";
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		Intent localIntent = new Intent();
		localIntent.setAction(result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		// true also removes the notification.
		stopForeground(true);
	}
}
