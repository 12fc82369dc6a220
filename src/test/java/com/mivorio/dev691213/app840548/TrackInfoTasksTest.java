/*
 * Robolectric tests for three background tasks that read stream or track metadata and hand it to a
 * listener. Each test gives a task a listener that stores what it receives, calls execute, and
 * then finish waits for the background work and drains the main looper so the listener has run
 * before the asserts. Tags and failures for MediaMetadataRetriever are preset through
 * ShadowMediaMetadataRetriever, keyed by the data source the task will open.
 */
package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
	/** Waits for the background work, then runs the main looper, where the result is delivered. */
	private static void finish(BackgroundTask<?, ?> task) throws Exception
	{
		task.get();
		// Without this idle the result, posted to the main looper, would still be queued and the
		// listeners would not yet have run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs one LiveStreamMetadataTask on the uri and returns every callback in call order: an
	 * AudioData for onResult, the text "uri code" for onError.
	 */
	private static List<Object> liveStatus(String uri) throws Exception
	{
		final List<Object> calls = new ArrayList<>();
		LiveStreamMetadataTask task = new LiveStreamMetadataTask(new LiveStreamMetadataTask.ResultListener()
		{
			@Override
			public void onResult(AudioData data)
			{
				calls.add(data);
			}

			@Override
			public void onError(String uri, int code)
			{
				calls.add(uri + " " + code);
			}
		});
		task.execute(uri);
		finish(task);
		return calls;
	}

	@Test
	public void liveStreamStatusPageGivesItsSevenValues() throws Exception
	{
		LocalWebServer.start();
		List<Object> calls = liveStatus(LocalWebServer.BASE + "Audio556382/stream");
		assertEquals(1, calls.size());
		AudioData data = (AudioData) calls.get(0);
		assertEquals(Arrays.asList(3, 1, 10, 100, 5, 128, "Local Artist - Song, live"), Arrays.asList(data.currentListeners,
				data.online, data.peakListeners, data.maxListeners, data.uniqueListeners, data.bitrate, data.getSongTitle()));
	}

	@Test
	public void malformedStatusGivesMinus3AndNoServerMinus1ThenEmpty() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Answers with a 200 page that holds none of the status values, which the test expects to
		// be reported as -3.
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>Server is starting</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		String uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
		assertEquals(Arrays.asList(uri + " -3", AudioData.empty()), liveStatus(uri));
		server.stop(0);
		// With the server stopped nothing listens on that port, and the code expected becomes -1.
		assertEquals(Arrays.asList(uri + " -1", AudioData.empty()), liveStatus(uri));
	}

	@Test
	public void assetTaskReadsTheTagsOrGivesNull() throws Exception
	{
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		String path = "Audio556382/playlist_840548_691213_556382/track_1.wav";
		AssetFileDescriptor fd = assets.openFd(path);
		// The shadow finds tags by DataSource, so this one is built from the same descriptor,
		// offset and length that the task is given.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// A one-element array lets the lambda store the result, as a captured local cannot be
		// assigned.
		final TrackInfo[] got = new TrackInfo[1];
		AssetTrackInfoTask task = new AssetTrackInfoTask(info -> got[0] = info);
		task.execute(fd);
		finish(task);
		assertEquals(Arrays.asList("Tag Title", "Tag Artist", "Tag Album", "1999"), Arrays.asList(got[0].title, got[0].artist, got[0].album, got[0].year));

		AssetFileDescriptor unreadable = assets.openFd(path);
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(), unreadable.getStartOffset(),
				unreadable.getLength()), new IllegalArgumentException());
		// got[0] still holds the first TrackInfo here, so the assertNull below shows the listener
		// was called again, this time with null.
		task = new AssetTrackInfoTask(info -> got[0] = info);
		task.execute(unreadable);
		finish(task);
		assertNull(got[0]);
	}

	@Test
	public void urlTaskReadsTheTagsOrGivesNull() throws Exception
	{
		String url = LocalWebServer.BASE + "Audio556382/track_3.wav";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Title");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		final TrackInfo[] got = new TrackInfo[1];
		UrlTrackInfoTask task = new UrlTrackInfoTask(info -> got[0] = info);
		task.execute(url);
		finish(task);
		// Album and year were never registered for this url, so they are expected as null.
		assertEquals(Arrays.asList("Remote Title", "Remote Artist", null, null), Arrays.asList(got[0].title, got[0].artist, got[0].album, got[0].year));

		String unreadable = LocalWebServer.BASE + "Audio556382/missing.wav";
		// The exception is keyed by this url's DataSource, so the retriever throws when the task
		// sets it as the source.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
		task = new UrlTrackInfoTask(info -> got[0] = info);
		task.execute(unreadable);
		finish(task);
		assertNull(got[0]);
	}
}
