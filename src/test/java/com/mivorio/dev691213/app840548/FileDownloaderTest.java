/*
 * Exercises the download service through its intents and follows its progress through the local
 * broadcasts it sends. setUp starts the local web server and registers one receiver for the five
 * broadcast actions, which appends each intent to the shared received list in arrival order. Each
 * test sends a request, idles the main looper so queued broadcasts are delivered, and then asserts
 * on the order of actions and their extras. Two tests cancel: one while a slow server is still
 * sending, and one with a bare cancel intent.
 */
package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new test instance for each test method, so every test starts with an empty
	 * list.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		// start returns at once when the server is already running, so every test can call it.
		LocalWebServer.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR})
			filter.addAction(action);
		// All of an intent's categories must be in the filter, so adding CATEGORY_DEFAULT also
		// lets broadcasts that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// LocalBroadcastManager.sendBroadcast delivers through a handler on the main
				// looper, so this list only fills once the tests idle that looper.
				received.add(intent);
			}
		}, filter);
	}

	private Intent request(String url, File target)
	{
		// The service reads the source URL and the absolute target path from these two extras.
		return new Intent(app, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, url)
				.putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath());
	}

	private List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		// Order is kept, so an index found here points to the matching intent in received.
		for (Intent intent : received)
			actions.add(intent.getAction());
		return actions;
	}

	@Test
	public void downloadsWithProgress()
	{
		File target = new File(app.getFilesDir(), "track_3.wav");
		Intent intent = request(LocalWebServer.BASE + "Audio556352/track_3.wav", target);
		// Calling onHandleIntent directly runs the whole download on the test thread, so it has
		// finished before the looper is idled.
		Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();

		List<String> actions = actions();
		assertEquals(FileDownloader.BROADCAST_DOWNLOADING, actions.get(0));
		assertEquals(FileDownloader.BROADCAST_DOWNLOADED, actions.get(actions.size() - 1));
		// lastIndexOf finds the final progress broadcast. For the 8044-byte file served whole,
		// that broadcast reports 8044 for both the progress and the total.
		Intent progress = received.get(actions.lastIndexOf(FileDownloader.BROADCAST_PROGRESS));
		assertEquals(8044L, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		assertEquals(8044L, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		assertEquals(8044L, target.length());
	}

	@Test
	public void missingFileGivesError()
	{
		File target = new File(app.getFilesDir(), "missing.wav");
		Intent intent = request(LocalWebServer.BASE + "Audio556352/missing.wav", target);
		Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(actions().contains(FileDownloader.BROADCAST_ERROR));
		assertFalse(actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
		// The 404 from the local server must leave no file at the target path.
		assertFalse(target.exists());
	}

	@Test
	public void cancelStopsDownload() throws Exception
	{
		// A file of 40 KB sent 1 KB every 50 ms, so the cancel arrives while it is being copied
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Each request gets 40 writes of 1024 zero bytes, 50 ms apart, so the body takes about two
		// seconds, and 40 * 1024 = 40960 is declared as the length up front.
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.sendResponseHeaders(200, 40 * 1024);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int i = 0; i < 40; i++)
				{
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(50);
				}
			}
			catch (Exception e)
			{
				// the client went away
			}
			exchange.close();
		});
		slow.start();
		// Port 0 at create lets the system choose a free port, which is read back here.
		String url = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
		File target = new File(app.getFilesDir(), "slow.wav");
		IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class).create();
		try
		{
			// started as the system does: the download runs on the service's worker thread
			controller.get().onStartCommand(request(url, target), 0, 1);
			// Waiting for the first progress broadcast makes the cancel land after copying has
			// started.
			waitFor(FileDownloader.BROADCAST_PROGRESS, 1);
			// The cancel names the same URL as the running download.
			controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
					.putExtra(FileDownloader.EXTRA_FROM_URI, url), 0, 2);
			// one CANCELLED from the cancel request, one when the running download has stopped
			waitFor(FileDownloader.BROADCAST_CANCELLED, 2);
		}
		finally
		{
			// Destroying the service and stopping the server in finally also runs when a wait
			// throws.
			controller.destroy();
			slow.stop(0);
		}

		// The count is checked here because waitFor returns without failing when its tries run
		// out.
		assertEquals(2, countOf(FileDownloader.BROADCAST_CANCELLED));
		assertFalse(actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
		assertFalse(target.exists());
	}

	@Test
	public void cancelWithOnlyTheAction()
	{
		IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class).create();
		// This cancel carries no URL extra, and the test expects exactly one CANCELLED broadcast
		// for it.
		controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();

		assertEquals(1, countOf(FileDownloader.BROADCAST_CANCELLED));
	}

	private int countOf(String action)
	{
		int count = 0;
		for (String a : actions())
			if (a.equals(action))
				count++;
		return count;
	}

	private void waitFor(String action, int count) throws InterruptedException
	{
		// Polls up to 200 times at 25 ms, about five seconds, and idles the main looper each round
		// so broadcasts sent from the worker thread reach the receiver. On timeout it just returns
		// and leaves the following asserts to fail.
		for (int i = 0; i < 200 && countOf(action) < count; i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
