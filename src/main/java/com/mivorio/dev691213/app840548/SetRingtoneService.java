/*
 * Runs each request on the IntentService worker thread. It reads the track, the asset folder and
 * the sound type from the extras, copies the audio into the public folder for that type, and
 * registers the copy in MediaStore. Only when a row URI comes back does it set that URI as the
 * system default for the type. The type picks both the folder and the MediaStore flag column
 * through two matching switches, so a new type has to be added to both. The outcome goes out as
 * one local broadcast whose action is the result.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder and makes it the
 * default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extra keys read by onHandleIntent; RINGTONE_SET and ERROR are instead the actions of the
	 * result broadcast.
	 */
	static final String AUDIO_ITEM = "com.mivorio.dev691213.app840548.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.mivorio.dev691213.app840548.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.mivorio.dev691213.app840548.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.mivorio.dev691213.app840548.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.mivorio.dev691213.app840548.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// With no type extra the request is treated as a ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		File target = null;
		// Starts as ERROR and becomes RINGTONE_SET only after the default has been set, so any
		// early exit reports failure.
		String result = ERROR;
		try
		{
			File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
			dir.mkdirs();
			// The copy keeps the last segment of the track URI as its name, e.g.
			// ".../Audio556352/track_3.wav" becomes "track_3.wav" in the Ringtones folder. A
			// missing item throws here, inside the try, and so ends as ERROR.
			target = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			copy(item, folder, target);
			// A null row URI leaves the result at ERROR and the default sound unchanged.
			Uri uri = registerSound(item, target, type);
			if (uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = RINGTONE_SET;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Removes a partial copy, but only when the failure came after the target was named.
			if (target != null)
				target.delete();
		}
		Intent broadcast = new Intent(result);
		// An intent that carries a category matches only filters that list it, so receivers must
		// add CATEGORY_DEFAULT to their filters for these actions.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Any type other than notification or alarm falls back to the ringtone column, just as
	 * getDirectory falls back to the Ringtones folder.
	 */
	private static String getFlagColumn(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return MediaStore.Audio.Media.IS_NOTIFICATION;
			case RingtoneManager.TYPE_ALARM:
				return MediaStore.Audio.Media.IS_ALARM;
			default:
				return MediaStore.Audio.Media.IS_RINGTONE;
		}
	}

	private static String getDirectory(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Copies the asset, the cached copy of a remote track, or else downloads the remote track.
	 */
	private void copy(AudioItem item, String folder, File target) throws IOException
	{
		if (item.isAsset())
		{
			// A folder of null or "" reads the asset from the root; otherwise the path is joined,
			// e.g. folder "audio" and uri "track_1.wav" give "audio/track_1.wav".
			String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
			copy(getAssets().open(path), target);
			return;
		}

		// The cache map may be null, and a cache entry may point at a file that is gone, so each
		// is checked before the cached file is used.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cacheMap != null && cacheMap.isCached(item.uri))
		{
			File cached = new File(cacheMap.getCachePath(item.uri));
			if (cached.exists())
			{
				copy(new FileInputStream(cached), target);
				return;
			}
		}

		// The download fallback, reached when the track is neither an asset nor a cached file that
		// still exists, writes straight into the target file.
		Downloader.download(item.uri, target, "audio/*", Collections.singletonList("text/html"), new Downloader.Callback()
		{
			@Override
			public int getBufferSize()
			{
				return 8192;
			}

			@Override
			public boolean onProgress(long bytesRead)
			{
				return false;
			}

			@Override
			public void setTotalBytes(long totalBytes)
			{
			}
		});
	}

	private static void copy(InputStream in, File target) throws IOException
	{
		// Try-with-resources closes both the input and the output, even when a read or a write
		// throws.
		try (InputStream input = in; OutputStream out = new FileOutputStream(target))
		{
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 only at the end of the stream, and each chunk of up to 8192 bytes is
			// written with its real length n.
			while ((n = input.read(buffer)) != -1)
				out.write(buffer, 0, n);
		}
	}

	/**
	 * The MediaStore row of the copy (found by its path, else inserted), marked as a sound of the
	 * type and not as music.
	 */
	private Uri registerSound(AudioItem item, File file, int type)
	{
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String path = file.getAbsolutePath();
		Uri uri = null;
		// Looks up an existing row by absolute path first, so setting the same file again reuses
		// its row instead of inserting a second one.
		Cursor cursor = resolver.query(table, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				uri = Uri.withAppendedPath(table, cursor.getString(0));
			cursor.close();
		}
		if (uri == null)
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, path);
			values.put(MediaStore.Audio.Media.TITLE, item.title);
			values.put(MediaStore.Audio.Media.MIME_TYPE, getMimeType(path));
			uri = resolver.insert(table, values);
			// A failed insert returns null, which the caller reports as ERROR.
			if (uri == null)
				return null;
		}
		ContentValues flags = new ContentValues();
		flags.put(getFlagColumn(type), 1);
		// Setting the type's flag and clearing IS_MUSIC makes the file appear among the sounds of
		// that type and not in music lists.
		flags.put(MediaStore.Audio.Media.IS_MUSIC, 0);
		resolver.update(uri, flags, null, null);
		return uri;
	}

	private static String getMimeType(String path)
	{
		String mimeType = URLConnection.guessContentTypeFromName(path);
		return mimeType != null ? mimeType : "audio/*";
	}
}
