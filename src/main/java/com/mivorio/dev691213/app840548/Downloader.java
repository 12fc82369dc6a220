package com.mivorio.dev691213.app840548;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress through a Callback that may abort the
 * copy. A partial file is never left behind.
 */
public final class Downloader
{
	public interface Callback
	{
		int getBufferSize();

		/**
		 * Called after each chunk with the bytes read so far; returning true aborts the download.
		 */
		boolean onProgress(long bytesRead);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * Throws for a reply other than 2xx, for a content type in unacceptableMimeTypes, and for any
	 * I/O failure; an aborted download returns normally without a file.
	 */
	public static void download(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback cb) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			// Only 2xx counts as success; the status, message and url go into the exception text.
			if (code < 200 || code > 299)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null)
			{
				int semicolon = contentType.indexOf(';');
				// Parameters after ';' are dropped and spaces trimmed, so "text/html;
				// charset=UTF-8" is compared as "text/html".
				String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
				if (unacceptableMimeTypes.contains(mimeType))
				{
					throw new IOException("Unacceptable content type " + mimeType + ": " + url);
				}
			}
			long length = connection.getContentLengthLong();
			// An unknown length (-1) is reported as 0.
			cb.setTotalBytes(length > 0 ? length : 0);

			boolean aborted = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target))
			{
				// getBufferSize() must be positive: a zero-length buffer makes read return 0 and
				// the loop never ends.
				byte[] buffer = new byte[cb.getBufferSize()];
				long total = 0;
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					total += count;
					if (cb.onProgress(total))
					{
						aborted = true;
						break;
					}
				}
			}
			catch (IOException e)
			{
				// The try block has already closed the file, so the half-written copy can be
				// removed before the exception is rethrown unchanged.
				target.delete();
				throw e;
			}
			// The file is closed at this point, so the delete can remove it.
			if (aborted)
			{
				target.delete();
			}
		}
		finally
		{
			// Runs on every path, including the throws above.
			connection.disconnect();
		}
	}
}
