/*
 * Reads the metadata tags of one packaged asset into a TrackInfo and hands it to the listener
 * given at construction. doInBackground takes ownership of the descriptor it is passed and closes
 * it on every path. onPostExecute then delivers whatever doInBackground returned.
 */
package com.mivorio.dev691213.app840548;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file; the listener gets null when they cannot be read.
 */
final class AssetTrackInfoTask extends BackgroundTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	AssetTrackInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		// Only the first descriptor is used; any further ones are ignored and left open.
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The start offset and length pick the asset's bytes out of the file that holds it.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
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
				retriever.release();
			}
			catch (IOException e)
			{
			}
			// Closed in its own try, so a failure while releasing the retriever still lets the
			// descriptor close.
			try
			{
				fd.close();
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
