/*
 * Runs queued file downloads on an IntentService worker thread and reports each stage as a local
 * broadcast. onStartCommand handles cancel requests on the main thread before they are queued,
 * setting volatile flags that the running download's DownloadCallback polls. onHandleIntent reads
 * the request extras, and downloadFile resolves the target file, holds a Wi-Fi lock and hands off
 * to Downloader.download. Every broadcast copies the request's extras before setting its own, so
 * receivers can match replies to requests. onCreate must run before any broadcast, since it sets
 * the manager they all use.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	public static final String ACTION_CANCEL = "com.mivorio.dev691213.app840548.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev691213.app840548.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev691213.app840548.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev691213.app840548.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev691213.app840548.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev691213.app840548.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev691213.app840548.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev691213.app840548.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev691213.app840548.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev691213.app840548.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev691213.app840548.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev691213.app840548.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev691213.app840548.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev691213.app840548.extra.TOTAL_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev691213.app840548.extra.TIMESTAMP";
	/**
	 * Written on the worker thread and read by onStartCommand on the main thread to decide whether
	 * a cancel targets the current request.
	 */
	private volatile String fromUri;
	/**
	 * Set by a matching cancel or by onDestroy and checked after downloadFile returns, so a
	 * cancelled run ends with BROADCAST_CANCELLED rather than BROADCAST_DOWNLOADED.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Cancel paths set this callback's flag, so its next progress call returns true to Downloader.
	 */
	volatile DownloadCallback progressCallback;
	private volatile long timestamp;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns the written or already existing file, or null on null arguments or an IOException
	 * after broadcasting the error. An IllegalArgumentException escapes when toPath is a directory
	 * and no filename can be guessed from the URI.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
	{
		if((fromUri == null) || (toPath == null))
			return null;

		File file = new File(toPath);
		// A directory target gets a name guessed from the URI: for example, a/dir with a URI
		// ending in /report.pdf gives a/dir/report.pdf.
		if(file.isDirectory())
		{
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if(filename == null)
			{
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			file = new File(file, filename);
		}

		// Without overwrite, an existing file counts as done: it is returned untouched and later
		// reported as downloaded.
		if(overwrite == false && file.exists())
			return file;

		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try
		{
			// The lock is not reference counted, so the single release in finally frees it. If
			// acquire throws UnsupportedOperationException, the error is logged and the download
			// goes ahead without the lock.
			if(lock != null)
			{
				lock.setReferenceCounted(false);
				try
				{
					lock.acquire();
				}
				catch(UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			String absolutePath = file.getAbsolutePath();
			broadcastDownloading(fromUri, absolutePath, originalIntent);

			// The callback keeps its own copy of the request intent, so progress broadcasts carry
			// the request's extras.
			progressCallback = new DownloadCallback(fromUri, new Intent(originalIntent));
			Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressCallback);
			return file;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
		}
		finally
		{
			if(lock != null)
			{
				if(lock.isHeld())
				{
					lock.release();
				}
			}
		}

		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Marks any running download as cancelled, so its next progress call stops broadcasting
		// and returns true.
		cancelled = true;
		if(progressCallback != null)
			progressCallback.cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel intent was handled in onStartCommand; its queued pass has nothing to do.
		if(ACTION_CANCEL.equals(intent.getAction()))
			return;

		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if((fromUri == null) || (toPath == null))
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// A cancel wins over the result: even a returned file is reported as cancelled.
		if(cancelled)
		{
			broadcastCancelled(fromUri, intent);
			return;
		}

		// Null arguments were rejected above, so a null file here comes from an IOException whose
		// error was already broadcast.
		if(file != null)
		{
			String absolutePath = file.getAbsolutePath();
			broadcastDownloaded(fromUri, absolutePath, intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if((action != null) && action.equals(ACTION_CANCEL) == true)
			{
				// An empty string cancels nothing, because the length check below fails for it.
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Example: a download started with timestamp 1000 is cancelled by a request
				// stamped 1000 or 1500, but not by one stamped 900, which targets an earlier
				// request. A zero on either side skips the check.
				boolean timestampMatches = ((cancelTimestamp == 0) || (timestamp == 0) || cancelTimestamp >= timestamp);

				// No URI cancels whatever is running; otherwise only the matching download
				if((cancelUri == null) || ((cancelUri.length() > 0) && cancelUri.equals(fromUri) && timestampMatches))
				{
					cancelled = true;
					if(progressCallback != null)
						progressCallback.cancelled = true;

					broadcastCancelled(fromUri, intent);
					// Cancel intents still go on to super below, which queues them for
					// onHandleIntent, where that pass does nothing.
					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each broadcast helper builds a fresh local intent with CATEGORY_DEFAULT and copies the
	 * request's extras. It then sets FROM_URI and its own extras, which replace any copied values
	 * under the same keys.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if(originalIntent != null)
			intent.putExtras(originalIntent);

		intent.putExtra(EXTRA_FROM_URI, fromUri);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if(originalIntent != null)
			intent.putExtras(originalIntent.getExtras());

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if(originalIntent != null)
			intent.putExtras(originalIntent.getExtras());

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if(originalIntent != null)
			intent.putExtras(originalIntent);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if(originalIntent != null)
			intent.putExtras(originalIntent.getExtras());

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Connects Downloader to this service. It stores the size given to setTotalBytes, sizes the
	 * copy buffer from it, and turns each progress call into a BROADCAST_PROGRESS unless
	 * cancelled.
	 */
	private final class DownloadCallback implements Downloader.Callback
	{
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;

		DownloadCallback(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * With totalBytes at 100,000,000 this gives 5,000,000 bytes. Below 41,943,040 bytes, or
		 * before setTotalBytes is called, it stays at 2,097,152.
		 */
		@Override
		public final int getBufferSize()
		{
			// At least 2 MB, or 5% of the total size if that is larger
			return Math.max(2 * 1048576, (int)(0.05 * totalBytes));
		}

		/**
		 * Returns the cancel flag, so Downloader sees a cancel at each progress step; once the
		 * flag is set, no more progress is broadcast.
		 */
		@Override
		public final boolean onProgress(long bytesRead)
		{
			if(cancelled == false)
			{
				broadcastProgress(fromUri, bytesRead, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

	}
}
