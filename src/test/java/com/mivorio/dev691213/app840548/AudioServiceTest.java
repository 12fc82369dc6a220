/*
 * Drives AudioService directly through onStartCommand with action intents, while a local receiver
 * records each broadcast as one string. The expect method idles the main looper, compares the
 * recorded events with the expected list, then clears them. The media shadow makes every source
 * last 1000 ms, so idling that long ends a track. This covers play, pause, next and previous, then
 * each repeat mode and shuffle on a two-track asset playlist.
 */
package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService playing a two-track list of the shipped asset WAVs, seen in its broadcasts: the state names, TRACK
 * for a track change, the now-playing text and any error message.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix shared by the action, broadcast and extra names.
	 */
	private static final String P = "com.mivorio.dev691213.app840548.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private AudioService service;

	/**
	 * A negative index leaves out the TRACK_INDEX extra, so the action applies to the current
	 * track.
	 */
	private void send(String action, int index)
	{
		Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
		if (index >= 0)
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
	}

	/** Lets each track play to its end (the media shadow's tracks last 1 s). */
	private void finishTrack()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private void expect(String... expected)
	{
		// Idling first delivers any broadcasts still queued before they are compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(expected), events);
		events.clear();
	}

	@Test
	public void playsPausesSkipsRepeatsShufflesAndStops()
	{
		// Every source gets a 1000 ms duration and no preparation delay, so preparing completes on
		// the next idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String state = intent.getStringExtra(P + "extra.STATE");
				String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				// A state is recorded first, then now-playing text, then an error; a broadcast
				// with none of these is recorded as TRACK.
				events.add(state != null ? state : text != null ? text : error != null ? error : "TRACK");
			}
		}, filter);
		String folder = "Audio556382/playlist_840548_691213_556382/";
		// Parallel arrays give each entry an asset path, a title, an empty third column and the
		// type asset.
		Playlist playlist = new Playlist.PlaylistExpander(P + "Audio556382", null).expand(
				new String[] {folder + "track_1.wav", folder + "track_2.wav"}, new String[] {"Track 1", "Track 2"},
				new String[] {"", ""}, new String[] {"asset", "asset"}).build();
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);

		send("PLAY", 0);
		// Starting a track always broadcasts Preparing, the track change, its title, then Playing.
		expect("Preparing", "TRACK", "Track 1", "Playing");
		send("PAUSE", -1);
		expect("Paused");
		send("PLAY", -1);
		expect("Playing");
		send("NEXT", -1);
		expect("Preparing", "TRACK", "Track 2", "Playing");
		send("PREVIOUS", -1);
		expect("Preparing", "TRACK", "Track 1", "Playing");

		// With single-track repeat, the end of Track 1 starts Track 1 again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		finishTrack();
		expect("Preparing", "TRACK", "Track 1", "Playing");
		// With repeat-all, Track 2 follows Track 1 and the list then wraps back to Track 1.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		finishTrack();
		expect("Preparing", "TRACK", "Track 2", "Playing", "Preparing", "TRACK", "Track 1", "Playing");

		// Shuffled with track 2 current, the play order is 2, 1: at its end track 1 follows, and after that the
		// list ends with repeat off.
		send("NEXT", -1);
		expect("Preparing", "TRACK", "Track 2", "Playing");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		finishTrack();
		expect("Preparing", "TRACK", "Track 1", "Playing");
		finishTrack();
		expect("Stopped");
		// After the last track with repeat off, the playlist's state is Stopped and there is no
		// current item.
		assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
		assertNull(service.getCurrentItem());
	}
}
