package com.mivorio.dev691213.app840548;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast-style server: the page /7.html on the stream's
 * host holds "currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
 * in its body.
 */
final class LiveStreamMetadataTask extends BackgroundTask<String, AudioData>
{
	/**
	 * Gets the status on the UI thread. On failure onError(uri, code) comes first, with code -1 (no
	 * connection, HTTP status other than 200 or a read error) or -3 (not a status line), and then
	 * onResult(AudioData.empty()).
	 */
	interface ResultListener
	{
		void onResult(AudioData data);

		default void onError(String uri, int code)
		{
		}
	}

	private final ResultListener listener;
	private String uri;
	private int errorCode;

	LiveStreamMetadataTask(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected AudioData doInBackground(String... params)
	{
		uri = params[0];
		String page;
		try
		{
			URL stream = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			try
			{
				// Ten seconds each, so a silent server cannot hold the task indefinitely.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// Such servers send the audio itself to clients that are not browsers.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					errorCode = -1;
					return null;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				in.close();
				// The page is decoded as UTF-8 whatever the server declares.
				page = out.toString("UTF-8");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			errorCode = -1;
			return null;
		}
		int start = page.indexOf("<body>");
		// The search starts at the opening tag, so a closing tag before it is not taken; when
		// start is -1 the check below still fails.
		int end = page.indexOf("</body>", start);
		if (start < 0 || end < 0)
		{
			errorCode = -3;
			return null;
		}
		// The song title is the rest after the sixth comma and may hold commas itself.
		String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
		// Fewer than seven fields means the body is not a status line.
		if (values.length != 7)
		{
			errorCode = -3;
			return null;
		}
		try
		{
			return new AudioData(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]),
					Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
		}
		catch (NumberFormatException e)
		{
			errorCode = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(AudioData data)
	{
		// Null from doInBackground marks a failure; the listener always gets onResult, after
		// onError.
		if (data == null)
		{
			listener.onError(uri, errorCode);
			data = AudioData.empty();
		}
		listener.onResult(data);
	}
}
