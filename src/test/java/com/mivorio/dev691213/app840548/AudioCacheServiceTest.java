package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String URL = LocalWebServer.BASE + "Audio556352/track_3.wav";
	/**
	 * Index file of the cache. tearDown clears its in-memory map so no test sees another's
	 * entries.
	 */
	private static final String INDEX = "audio_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	private String tmpDir;

	@Before
	public void setUp() throws Exception
	{
		LocalWebServer.start();
		// The platform points java.io.tmpdir at the app's cache directory when the process starts
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
	}

	@After
	public void tearDown()
	{
		// Puts back the JVM's value so later tests in the same JVM are not affected.
		System.setProperty("java.io.tmpdir", tmpDir);
		AudioCacheService.putCacheMap(INDEX, null);
	}

	/** A bound service, switched to the global index as the screens do when it connects. */
	private ServiceController<AudioCacheService> bind() throws Exception
	{
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		controller.get().switchFile(INDEX);
		// Runs the services started by create and switchFile, so the index is loaded before the
		// test uses it.
		runStartedServices();
		return controller;
	}

	private void send(AudioCacheService service, String action) throws Exception
	{
		// Action and extra names are spelled out here and must match the service's.
		service.onStartCommand(new Intent("com.mivorio.dev691213.app840548.AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", URL), 0, 1);
		runStartedServices();
	}

	/** Runs the services started so far (downloader, loader, saver) as the system would, and delivers their broadcasts. */
	private void runStartedServices() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// A service run here may start another one, such as a saver after a download. The loop
			// picks those up until none are left.
			IntentService service = Robolectric.buildIntentService(
					Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
			// onHandleIntent is protected, so it is called by reflection. getDeclaredMethod finds
			// it only if the concrete class declares it.
			Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadCachesFile() throws Exception
	{
		AudioCacheService service = bind().get();
		send(service, "DOWNLOAD");

		CacheItem item = service.getCacheItem(URL);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		// 8044 bytes is the size of the served track_3.wav.
		assertEquals(8044L, new File(item.fileName).length());
		assertTrue(shadowOf(service).isForegroundStopped());

		// a request for the file already cached starts no download and leaves the service out of the foreground
		send(service, "DOWNLOAD");
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesFile() throws Exception
	{
		AudioCacheService service = bind().get();
		send(service, "DOWNLOAD");
		File file = new File(service.getCachePath(URL));
		send(service, "DELETE");
		// the file is deleted on a background thread, the entry updated back on the main thread
		for (int i = 0; i < 200 && service.isCached(URL); i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertFalse(service.isCached(URL));
		assertFalse(file.exists());
	}

	@Test
	public void savedIndexIsReadBack() throws Exception
	{
		ServiceController<AudioCacheService> first = bind();
		send(first.get(), "DOWNLOAD");
		first.destroy();
		// Runs anything started on destroy, so the index is written to its file before the memory
		// copy is dropped.
		runStartedServices();
		// a new process starts without the index in memory
		AudioCacheService.putCacheMap(INDEX, null);

		AudioCacheService second = bind().get();
		assertTrue(second.isCached(URL));
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(URL).state);
	}
}
