package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of the launcher screen, each driven as a user does: rows tapped or long-pressed, controls clicked,
 * options chosen; results read on screen, in the files, settings and intents the screen leaves.
 */
public class Audio556352Test extends ScreenTestBase<Audio556352>
{
	/**
	 * The remote file behind row 2; the download, cache and share tests compare against this URI.
	 */
	private static final String TRACK_3 = LocalWebServer.BASE + "Audio556352/track_3.wav";

	public Audio556352Test()
	{
		super(Audio556352.class);
	}

	@Test
	public void opensWithTheExpandedListAndLoadsTheSavedOneLater() throws Exception
	{
		open(null);
		assertEquals("Audio 1", activity.getTitle().toString());
		assertEquals(4, rows().getChildCount());
		assertEquals("Episode 1", rowTitle(0));
		assertEquals("Episode 2", rowTitle(1));
		assertEquals("Track 3", rowTitle(2));
		assertEquals("Live stream", rowTitle(3));
		// The expanded list is written to the app's files once it has loaded, and the reopen below
		// reads that saved copy.
		assertTrue(host.pumpUntil(() -> activity.getFileStreamPath("Audio556352_playlist.json").exists(), 10000));

		controller.pause().stop().destroy();
		open(null);
		// After the reopen the saved playlist counts as FRESH, and its rows come back in the same
		// order.
		assertEquals(PlaylistStatus.FRESH, Audio556352_PlaylistManager.getStatus(activity));
		assertEquals("Episode 1", rowTitle(0));
	}

	@Test
	public void controlsFollowPlayback() throws Exception
	{
		open(null);
		rows().getChildAt(2).performClick();
		host.pump();
		assertEquals("Track 3", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		// 3500 ms of playback shows as "0:03": 3500 / 1000 = 3 whole seconds in m:ss. The 60000 ms
		// length gives "1:00" and the seekbar maximum.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

		click(R.id.pause);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// Next moves from row 2 to row 3 and prev moves back again.
		click(R.id.next);
		assertEquals("Live stream", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Track 3", text(R.id.track_title));

		// Stop clears the title, sets the time to "0:00" and shows play again.
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.pump();
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreSetAndKept() throws Exception
	{
		open(null);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// The repeat mode is switched from the menu after the indicator's toggle, so the reopen
		// checks the last choice.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);

		controller.pause().stop().destroy();
		open(null);
		MenuBuilder menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void sharesWhatPlaysAndOneTrack() throws Exception
	{
		open(null);
		// Nothing has played yet, so the screen's share names the first row, Episode 1, with its
		// URI.
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Episode 1 " + LocalWebServer.BASE + "Audio556352/episode_1.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

		pick(2, R.string.audio_context_menu_share);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Track 3 " + TRACK_3, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsTrackInfoOfAFileAStreamAndWithoutServer() throws Exception
	{
		open(null);
		pick(2, R.string.audio_context_menu_track_info);
		Dialog dialog = awaitTrackInfo("Track 3");
		assertEquals("A remote audio file", dialogText(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		closeTrackInfo(dialog);

		// While the server is up, the stream's info adds its now-playing line and the server's
		// status block.
		pick(3, R.string.audio_context_menu_track_info);
		dialog = awaitTrackInfo("Live stream\n\nLocal Artist - Song, live");
		assertEquals("Stream online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				dialogText(dialog, R.id.shoutcast_text));
		closeTrackInfo(dialog);

		// With the server stopped, the stream's dialog falls back to the title and the plain
		// description, and hides the status block.
		LocalWebServer.stop();
		pick(3, R.string.audio_context_menu_track_info);
		dialog = awaitTrackInfo("Live stream");
		assertEquals("A live audio stream", dialogText(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsTheTrackAsRingtoneAfterThePermissionSteps() throws Exception
	{
		// Write-settings access starts out denied, so the ringtone choice has to pass through the
		// permission steps before anything is copied.
		MediaProvider media = denyWriteSettings();
		open(null);

		pickThroughPermissionSteps(2, R.string.audio_context_menu_ringtone);
		File copy = awaitSound(media, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "track_3.wav");
		// The copy in the Ringtones folder must be as long as the served file, which checks that
		// the download was complete.
		assertEquals(new File(getClass().getResource("/www/Audio556352/track_3.wav").toURI()).length(), copy.length());

		assertStreamIsNoAlarm(3);
	}

	@Test
	public void refreshShowsTheSpinnerUntilTheExpandEndsOrFails() throws Exception
	{
		open(null);
		MenuItem refresh = actionBar().getMenu().findItem(R.id.refresh);

		// Refresh expands the item's action view, the spinner, until the expand finishes; the
		// saved status is then SAVED.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(host.pumpUntil(() -> !refresh.isActionViewExpanded(), 10000));
		assertEquals(PlaylistStatus.SAVED, Audio556352_PlaylistManager.getStatus(activity));

		LocalWebServer.stop();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(host.pumpUntil(() -> !refresh.isActionViewExpanded(), 10000));
		// A failed expand ends the spinner as well, records ERROR_EXPANDING and keeps the four
		// rows that were already shown.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio556352_PlaylistManager.getStatus(activity));
		assertEquals(4, rows().getChildCount());
	}

	@Test
	public void downloadsPlaysRewindsDeletesAndCancelsTheRemoteFile() throws Exception
	{
		open(null);
		AudioCacheService cache = (AudioCacheService) host.service(new ComponentName(activity, AudioCacheService.class));

		// Download-and-play both caches the file and starts it, so the cache entry and the file
		// must exist once Track 3 is playing.
		assertTrue(pick(2, R.string.audio_context_menu_download_and_play));
		assertTrue(host.pumpUntil(() -> "Track 3".equals(text(R.id.track_title)), 10000));
		File file = new File(cache.getCachePath(TRACK_3));
		assertTrue(cache.isCached(TRACK_3));
		assertTrue(file.exists());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(R.id.time_current));
		// Play-from-start on the playing row moves the position from "0:03" back to "0:00".
		assertTrue(pick(2, R.string.audio_context_menu_play_from_start));
		host.pump();
		assertEquals("0:00", text(R.id.time_current));

		// Deleting the download removes the cache entry and its file.
		assertTrue(pick(2, R.string.audio_context_menu_delete_download));
		assertTrue(host.pumpUntil(() -> !cache.isCached(TRACK_3), 10000));
		assertFalse(file.exists());

		Application app = RuntimeEnvironment.getApplication();
		// A download followed by a cancel starts two FileDownloader intents in that order, and
		// both carry the track URI.
		assertTrue(pick(2, R.string.audio_context_menu_download));
		assertTrue(pick(2, R.string.audio_context_menu_cancel_download));
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(TRACK_3, download.getStringExtra(FileDownloader.EXTRA_FROM_URI));
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		assertEquals(TRACK_3, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
	}

	@Test
	public void playsTheTrackNamedByTheLaunchIntent() throws Exception
	{
		// The AutoPlayTrack extra is a row index: 2 selects Track 3, which then plays without a
		// tap.
		open(new Intent(RuntimeEnvironment.getApplication(), Audio556352.class).putExtra("AutoPlayTrack", 2));
		assertTrue(host.pumpUntil(() -> "Track 3".equals(text(R.id.track_title)), 10000));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	@Config(qualifiers = "w240dp-h320dp-port")
	public void keepsListPositionAndTrackInfoWhenRotated() throws Exception
	{
		open(null);
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.scrollTo(0, rows().getChildAt(1).getTop());
		pick(2, R.string.audio_context_menu_track_info);
		awaitTrackInfo("Track 3");

		// Rotating from a small portrait screen to landscape recreates the activity; the scroll
		// offset and the track-info dialog must both survive.
		RuntimeEnvironment.setQualifiers("+land");
		recreate();
		// Dialog id 2 is the track-info dialog, as the assertion below compares.
		restoreDialog(2);
		Dialog dialog = awaitTrackInfo("Track 3");
		assertEquals(shadowOf(activity).getDialogById(2), dialog);
		assertEquals("A remote audio file", dialogText(dialog, R.id.description_text));
		recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(rows().getChildAt(1).getTop(), recycler.getScrollY());
	}

	@Test
	public void restoresAnAssetTrackInfoFetchBeforeTheListIsLoaded() throws Exception
	{
		// The saved state holds an asset item under the key the screen reads on restore, so the
		// track-info fetch resumes before any playlist has loaded.
		Bundle state = new Bundle();
		state.putParcelable("GettingTrackInfo", new AudioItem("track_1.wav", "Track 1", "", AudioItem.TrackType.ASSET));
		controller = Robolectric.buildActivity(Audio556352.class).setup(state);
		activity = controller.get();
		// Restores dialog 3, and the fetch must then still reach the track-info dialog for Track
		// 1.
		restoreDialog(3);
		awaitTrackInfo("Track 1");
	}
}

