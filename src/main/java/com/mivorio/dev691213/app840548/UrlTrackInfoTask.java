/*
 * Reads the tags of the URI given as the first parameter. Every exception on the way becomes a
 * null result, and onPostExecute hands that result to the listener as it is.
 */
package com.mivorio.dev691213.app840548;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (http/https) or local file; the listener gets null when they cannot
 * be read.
 */
final class UrlTrackInfoTask extends BackgroundTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	UrlTrackInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only http: and https: prefixes take the overload with a headers map, here an empty
			// one; any other string is passed as a file path.
			if (uri.startsWith("http:") || uri.startsWith("https:"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return TrackInfo.read(retriever);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				// Runs whether the read succeeded or not; an IOException from release is ignored
				// so that it cannot replace the result.
				retriever.release();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
