/*
 * Handles one load request per intent on the IntentService worker. It checks the file named by the
 * FILENAME extra, deserializes it and publishes the result in AudioCacheService's shared table. It
 * then answers with a local broadcast of FILE_NOT_FOUND, LOADED or ERROR, echoing the file name
 * and the MERGE_AND_DELETE flag unchanged.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a saved cache index from the app's files and publishes it through
 * AudioCacheService.putCacheMap under its file name.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.FILENAME");
		String result;
		File file = getFileStreamPath(fileName);
		// A missing file gets its own result, so receivers can tell "never saved" from
		// "unreadable".
		if (!file.exists())
		{
			result = "com.mivorio.dev691213.app840548.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		else
		{
			try
			{
				// putCacheMap runs only after the whole file has loaded; a failed read publishes
				// nothing.
				AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
				result = "com.mivorio.dev691213.app840548.AudioCacheLoader.broadcast.LOADED";
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "com.mivorio.dev691213.app840548.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent localIntent = new Intent();
		localIntent.setAction(result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.FILENAME", fileName);
		// The flag defaults to false when the request did not carry it.
		localIntent.putExtra("com.mivorio.dev691213.app840548.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev691213.app840548.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
