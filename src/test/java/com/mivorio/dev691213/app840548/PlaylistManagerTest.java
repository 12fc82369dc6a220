/*
 * Drives several screen playlist managers through their LOAD, EXPAND and CANCEL intents. It checks
 * the results through the broadcasts they send, the playlist read back through their static
 * accessors, the status they store and the JSON file they write to app storage. Actions, extras
 * and class names are built from string prefixes, so one set of helpers serves every screen.
 * listen registers a receiver for a screen's five broadcast actions that writes into the shared
 * received list. handle clears that list, runs one intent synchronously and returns each broadcast
 * as its short action name plus any STATUS extra. Cancellation is tested across two threads, with
 * a held server connection keeping the expand waiting.
 */
package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The playlist managers' LOAD, EXPAND (+ SAVE) and CANCEL, driven by their intents and read back from their local
 * broadcasts, the current list, the stored status and the written file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * The package prefix shared by the action strings, the extra keys and the manager class names.
	 */
	private static final String P = "com.mivorio.dev691213.app840548.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/**
	 * Every manager here uses this one file name, so each test writes or deletes the file before
	 * relying on it.
	 */
	private static final String FILE = "Audio556352_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();

	/**
	 * Builds actions such as P + screen + ".PlaylistManager.broadcast.ERROR". A call for another
	 * screen adds a second receiver that fills the same list.
	 */
	private void listen(String screen)
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}

	/** Runs one intent on the manager's worker path and returns its broadcasts. */
	private List<String> handle(Audio556352_PlaylistManager manager, Intent intent)
	{
		// Cleared first so that only the broadcasts of this intent are returned.
		received.clear();
		manager.onHandleIntent(intent);
		return broadcasts();
	}

	/** The broadcasts received, as their short names with their status. */
	private List<String> broadcasts()
	{
		// Idling the main looper delivers the broadcasts queued by the manager before they are
		// read.
		ShadowLooper.idleMainLooper();
		List<String> names = new ArrayList<>();
		for (Intent i : received)
		{
			String status = i.getStringExtra(EXTRA + "STATUS");
			// Keeps the text after the last dot, so an action ending in PLAYLIST_NOT_LOADED with
			// STATUS "STALE" becomes "PLAYLIST_NOT_LOADED STALE".
			names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		return names;
	}

	private Intent intent(String screen, String action)
	{
		// setClassName makes the intent explicit for the screen's own manager class, and every
		// request carries the shared file name.
		Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action).setClassName(app, P + screen + "_PlaylistManager");
		intent.putExtra(EXTRA + "FILENAME", FILE);
		return intent;
	}

	private Intent expandIntent(String screen, int files, int titles, int descriptions, int types)
	{
		Intent intent = intent(screen, "EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
		// With this flag set, a successful expand is followed by a save, which shows up as a
		// PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/** The empty list a screen hands to its manager before EXPAND. */
	private Playlist seed(String screen)
	{
		Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(app);
		// substring(5) drops the first five characters, so "Audio556352" gives the path
		// "Audio556352/playlist_840548_691213_556352".
		creator.path = screen + "/playlist_840548_691213_" + screen.substring(5);
		creator.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
		creator.ownerClassName = P + screen;
		return creator.build();
	}

	private void write(String text) throws Exception
	{
		// MODE_PRIVATE replaces whatever the file held before.
		try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String saved(long timestamp)
	{
		// Two items, a file and a live stream, with current index 1; only the timestamp differs
		// between calls.
		return "{\"id\":\"" + P + "Audio556352\",\"repeatMode\":\"ALL_TRACKS\",\"shuffleMode\":\"SEQUENTIAL\",\"currentIndex\":1,"
				+ "\"timestamp\":" + timestamp + ",\"items\":[{\"uri\":\"http://localhost:8765/Audio556352/episode_1.wav\","
				+ "\"title\":\"Episode 1\",\"type\":\"FILE\"},{\"uri\":\"http://localhost:8765/Audio556352/stream\","
				+ "\"title\":\"Live stream\",\"type\":\"STREAM\"}]}";
	}

	@Test
	public void loadGivesFreshStaleMissingAndMalformed() throws Exception
	{
		listen("Audio556352");
		Audio556352_PlaylistManager manager = Robolectric.buildIntentService(Audio556352_PlaylistManager.class).create().get();

		// Saved a minute ago, which the manager loads and reports as FRESH.
		write(saved(System.currentTimeMillis() - 60000));
		assertEquals(List.of("PLAYLIST_LOADED"), handle(manager, intent("Audio556352", "LOAD")));
		assertEquals(P + "Audio556352", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(FILE, received.get(0).getStringExtra(EXTRA + "FILENAME"));
		Playlist loaded = Audio556352_PlaylistManager.getCurrentPlaylist();
		assertEquals(P + "Audio556352", loaded.id);
		assertEquals(2, loaded.size());
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertTrue(loaded.getItem(1).type.isLiveStream());
		assertEquals(PlaylistStatus.FRESH, Audio556352_PlaylistManager.getStatus(app));

		// Saved two days ago, which the manager answers with PLAYLIST_NOT_LOADED and status STALE.
		write(saved(System.currentTimeMillis() - 2 * 86400000L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(manager, intent("Audio556352", "LOAD")));
		app.deleteFile(FILE);
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(manager, intent("Audio556352", "LOAD")));
		// Truncated JSON gives ERROR_LOADING, both in the broadcast and in the stored status.
		write("{\"id\": ");
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(manager, intent("Audio556352", "LOAD")));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio556352_PlaylistManager.getStatus(app));
	}

	@Test
	public void everyManagerReportsAMalformedFileAsAnError() throws Exception
	{
		write("{\"id\": ");
		// Each suffix completes a manager class name after "Audio5563". The malformed file written
		// before the loop serves all of them.
		for (String screen : new String[] {"54", "58", "61", "65", "67", "68", "72", "75", "76", "79", "80", "82"})
		{
			listen("Audio5563" + screen);
			received.clear();
			Class<? extends IntentService> manager = Class.forName(P + "Audio5563" + screen + "_PlaylistManager").asSubclass(IntentService.class);
			// handleIntent on the controller runs the intent given to buildIntentService, and the
			// screen is passed as the assert message so a failure names the manager.
			Robolectric.buildIntentService(manager, intent("Audio5563" + screen, "LOAD")).create().handleIntent();
			assertEquals(screen, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
		}
	}

	@Test
	public void expandFetchesTheFeedThenSaves() throws Exception
	{
		LocalWebServer.start();
		listen("Audio556352");
		Audio556352_PlaylistManager manager = Robolectric.buildIntentService(Audio556352_PlaylistManager.class).create().get();
		// The expand works on the empty seed, which must be in place before the intent runs.
		Audio556352_PlaylistManager.setCurrentPlaylist(seed("Audio556352"));

		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expandIntent("Audio556352",
				R.array.Audio556352_track_files, R.array.Audio556352_track_titles, R.array.Audio556352_track_descriptions,
				R.array.Audio556352_track_types)));
		assertEquals(P + "Audio556352", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = Audio556352_PlaylistManager.getCurrentPlaylist();
		// The seed starts empty, so all four items come from the expand.
		assertEquals(4, expanded.size());
		assertEquals("http://localhost:8765/Audio556352/episode_2.wav", expanded.getUri(1));
		assertEquals("The second episode", expanded.getItem(1).description);
		assertTrue(expanded.getItem(2).isCacheable());
		assertTrue(expanded.getItem(3).type.isLiveStream());
		assertEquals("Local author", expanded.author);
		assertEquals(PlaylistStatus.SAVED, Audio556352_PlaylistManager.getStatus(app));

		JSONObject file = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8));
		assertEquals(4, file.getJSONArray("items").length());
		assertEquals("Episode 1", file.getJSONArray("items").getJSONObject(0).getString("title"));
		// The saved timestamp must come from this run, within the last minute.
		assertTrue(System.currentTimeMillis() - file.getLong("timestamp") < 60000);
	}

	/** Runs the expand on a worker thread and cancels it on the main thread while the feed's fetch waits. */
	private void cancelMidFeed(Runnable expand, Supplier<PlaylistStatus> status, Runnable cancel) throws Exception
	{
		// The expand runs on its own thread so that this thread stays free to send CANCEL while
		// the fetch is blocked.
		Thread worker = new Thread(expand);
		// An unfinished request holds the server (it answers one request at a time), so the feed's fetch waits
		// while CANCEL is taken on the main thread.
		try (Socket holder = new Socket("localhost", 8765))
		{
			// Only the request line is sent, with no blank line to end the headers, so this
			// request stays unfinished while the socket is open.
			holder.getOutputStream().write("GET /7.html HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
			// Gives the server time to take up the held connection before the worker starts.
			Thread.sleep(200);
			worker.start();
			// Polls until the manager reports EXPANDING. The further 300 ms gives it time to reach
			// the blocked feed fetch before the cancel.
			while (status.get() != PlaylistStatus.EXPANDING)
				Thread.sleep(10);
			Thread.sleep(300);
			cancel.run();
		}
		// Closing the socket at the end of the try frees the server, and join then waits up to
		// 20000 ms for the worker to return.
		worker.join(20000);
	}

	@Test
	public void cancelEndsAnExpandMidFeed() throws Exception
	{
		LocalWebServer.start();
		listen("Audio556367");
		Audio556367_PlaylistManager manager = Robolectric.buildIntentService(Audio556367_PlaylistManager.class).create().get();
		Playlist seed = seed("Audio556367");
		// This manager uses setSharedPlaylist and readStatus where the others use
		// setCurrentPlaylist and getStatus. The helper takes the status reader as a Supplier so
		// that both kinds fit.
		Audio556367_PlaylistManager.setSharedPlaylist(seed);
		cancelMidFeed(() -> manager.onHandleIntent(expandIntent("Audio556367", R.array.Audio556367_track_files,
				R.array.Audio556367_track_titles, R.array.Audio556367_track_descriptions, R.array.Audio556367_track_types)),
				() -> Audio556367_PlaylistManager.readStatus(app), () -> manager.onStartCommand(intent("Audio556367", "CANCEL"), 0, 1));

		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
		assertEquals(P + "Audio556367", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// assertSame requires the cancelled expand to leave the very seed object in place, and the
		// next checks require that nothing was written to the file.
		assertSame(seed, Audio556367_PlaylistManager.getSharedPlaylist());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio556367_PlaylistManager.readStatus(app));
		assertFalse(new File(app.getFilesDir(), FILE).exists());

		listen("Audio556365");
		received.clear();
		Audio556365_PlaylistManager other = Robolectric.buildIntentService(Audio556365_PlaylistManager.class).create().get();
		Audio556365_PlaylistManager.setCurrentPlaylist(seed("Audio556365"));
		// The Audio556365 manager is given the Audio556367 resource arrays.
		cancelMidFeed(() -> other.onHandleIntent(expandIntent("Audio556365", R.array.Audio556367_track_files,
				R.array.Audio556367_track_titles, R.array.Audio556367_track_descriptions, R.array.Audio556367_track_types)),
				() -> Audio556365_PlaylistManager.getStatus(app), () -> other.onStartCommand(intent("Audio556365", "CANCEL"), 0, 1));
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio556365_PlaylistManager.getStatus(app));
	}
}
