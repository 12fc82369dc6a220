/*
 * Robolectric tests that drive the Audio556382 screen through a shared screen-test base. The tests
 * tap, long-press and click as a user would, and read the results from views, toasts, intents,
 * files and settings. The main looper is idled to advance playback, and the seek bar's listener is
 * called directly to simulate a drag. Asset tags are keyed through a descriptor transform that
 * turns each file descriptor into a key built from its start offset. Separate tests cover a failed
 * tag read closing the busy dialog, and a current track that survives recreation.
 */
package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of the screen Audio556382, each driven as a user does: rows tapped or long-pressed, controls clicked,
 * options chosen; results read on screen, in the files, settings and intents the screen leaves.
 */
public class Audio556382Test extends ScreenTestBase<Audio556382>
{
	/**
	 * URL of the third row's remote file, matched exactly by the share, tag and download checks.
	 */
	private static final String TRACK_3 = LocalWebServer.BASE + "Audio556382/track_3.wav";

	public Audio556382Test()
	{
		super(Audio556382.class);
	}

	@Test
	public void opensWithItsListBuiltInPlace() throws Exception
	{
		open(null);
		assertEquals("Audio 4", activity.getTitle().toString());
		assertEquals(4, rows().getChildCount());
		assertEquals("Track 1", rowTitle(0));
		assertEquals("Track 2", rowTitle(1));
		assertEquals("Track 3", rowTitle(2));
		assertEquals("Live stream", rowTitle(3));
		// The action bar menu has no refresh item.
		assertNull(actionBar().getMenu().findItem(R.id.refresh));
		// Opening the screen writes no playlist JSON file into the app's files directory.
		assertFalse(activity.getFileStreamPath("Audio556382_playlist.json").exists());
	}

	@Test
	public void controlsFollowPlayback() throws Exception
	{
		open(null);
		rows().getChildAt(0).performClick();
		host.pump();
		assertEquals("Track 1", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// The play and pause buttons swap, so only one of them is visible at a time.
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(60000, bar.getMax());
		// Calling the listener with fromUser true acts as a drag to 30000 ms; after pumping, the
		// time reads 0:30.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		host.pump();
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		// Next from Track 1 moves to Track 2, and previous moves back again.
		assertEquals("Track 2", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Track 1", text(R.id.track_title));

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
		// The repeat indicator first gives single-track repeat; the menu item then switches it to
		// all tracks.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);

		// After a full teardown and a fresh open, both choices are still checked in the menu.
		controller.pause().stop().destroy();
		open(null);
		MenuBuilder menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void sharesTheCurrentTrackAndOneTrack() throws Exception
	{
		open(null);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Track 1", sent.getStringExtra(Intent.EXTRA_TEXT));

		pick(2, R.string.audio_context_menu_share);
		sent = shadowOf(activity).getNextStartedActivity();
		// Sharing a single row appends that track's URL after its title.
		assertEquals("Listening to Track 3 " + TRACK_3, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsTrackInfoOfAnAssetAFileAStreamAndClosesOnUnreadableTags() throws Exception
	{
		String asset = "Audio556382/playlist_840548_691213_556382/track_1.wav";
		long offset = RuntimeEnvironment.getApplication().getAssets().openFd(asset).getStartOffset();
		// Every descriptor source is keyed as "asset@" plus its start offset, matching the keys
		// registered below. Tags are set before the screen opens.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// A title tag on the remote file replaces the row's title in the dialog, as the check
		// further down shows.
		ShadowMediaMetadataRetriever.addMetadata(TRACK_3, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Title");
		ShadowMediaMetadataRetriever.addMetadata(TRACK_3, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
		open(null);

		pick(0, R.string.audio_context_menu_track_info);
		Dialog dialog = awaitTrackInfo("Track 1");
		assertEquals("Tone Artist", dialogText(dialog, R.id.artist_text));
		assertEquals("1999", dialogText(dialog, R.id.year_text));
		// With no album tag for the asset, the album field is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("A 440 Hz tone", dialogText(dialog, R.id.description_text));
		closeTrackInfo(dialog);

		pick(2, R.string.audio_context_menu_track_info);
		// The dialog is titled by the remote title tag, while the description still comes from the
		// list item.
		dialog = awaitTrackInfo("Remote Title");
		assertEquals("Remote Album", dialogText(dialog, R.id.album_text));
		assertEquals("A remote audio file", dialogText(dialog, R.id.description_text));
		closeTrackInfo(dialog);

		pick(3, R.string.audio_context_menu_track_info);
		// The stream's dialog title joins its name and now-playing line, and the stream text lists
		// listeners and bitrate.
		dialog = awaitTrackInfo("Live stream\n\nLocal Artist - Song, live");
		assertEquals("Stream online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				dialogText(dialog, R.id.shoutcast_text));
		closeTrackInfo(dialog);

		// The next tag read of the remote file now throws, so the lookup fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK_3), new IllegalArgumentException());
		pick(2, R.string.audio_context_menu_track_info);
		Dialog busy = ShadowDialog.getLatestDialog();
		// A progress dialog shows while the lookup runs.
		assertTrue(busy instanceof ProgressDialog);
		// Robolectric's removeDialog drops the managed dialog without dismissing it (the framework dismisses it)
		assertTrue(host.pumpUntil(() -> shadowOf(activity).getDialogById(3) == null, 10000));
		// No other dialog followed the busy one, so the failed read opened no track-info dialog.
		assertSame(busy, ShadowDialog.getLatestDialog());
	}

	@Test
	public void setsAnAssetAsNotificationSoundAfterThePermissionSteps() throws Exception
	{
		// The returned provider is used to find the stored sound and its copied file.
		MediaProvider media = denyWriteSettings();
		open(null);

		pickThroughPermissionSteps(0, R.string.audio_context_menu_notification_sound);
		File copy = awaitSound(media, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "track_1.wav");
		// The copy's length equals the packaged asset's length, so the whole asset was copied.
		assertEquals(RuntimeEnvironment.getApplication().getAssets().openFd("Audio556382/playlist_840548_691213_556382/track_1.wav").getLength(),
				copy.length());

		assertStreamIsNoAlarm(3);
	}

	@Test
	public void downloadsPlaysRewindsDeletesAndCancelsTheRemoteFile() throws Exception
	{
		open(null);
		// The running cache service is fetched so its cache state and file path can be checked.
		AudioCacheService cache = (AudioCacheService) host.service(new ComponentName(activity, AudioCacheService.class));

		assertTrue(pick(2, R.string.audio_context_menu_download_and_play));
		// Pumps until the downloaded track plays, for at most 10000 ms.
		assertTrue(host.pumpUntil(() -> "Track 3".equals(text(R.id.track_title)), 10000));
		File file = new File(cache.getCachePath(TRACK_3));
		assertTrue(cache.isCached(TRACK_3));
		assertTrue(file.exists());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(R.id.time_current));
		// Playing from the start after 3.5 s resets the time to 0:00.
		assertTrue(pick(2, R.string.audio_context_menu_play_from_start));
		host.pump();
		assertEquals("0:00", text(R.id.time_current));

		assertTrue(pick(2, R.string.audio_context_menu_delete_download));
		// The entry clears asynchronously, so the test polls before checking the file.
		assertTrue(host.pumpUntil(() -> !cache.isCached(TRACK_3), 10000));
		assertFalse(file.exists());

		Application app = RuntimeEnvironment.getApplication();
		assertTrue(pick(2, R.string.audio_context_menu_download));
		// Download then cancel: the two service intents are recorded in that order, and each
		// carries the URL.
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
		// AutoPlayTrack counts from zero, so 1 plays Track 2.
		open(new Intent(RuntimeEnvironment.getApplication(), Audio556382.class).putExtra("AutoPlayTrack", 1));
		assertTrue(host.pumpUntil(() -> "Track 2".equals(text(R.id.track_title)), 10000));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(R.id.next);
		// The track chosen with next is still current after recreation, so it is not held only by
		// the old activity instance.
		recreate();
		host.pump();
		assertEquals("Track 3", text(R.id.track_title));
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

		RuntimeEnvironment.setQualifiers("+land");
		recreate();
		restoreDialog(2);
		Dialog dialog = awaitTrackInfo("Track 3");
		// The restored dialog is the managed dialog with id 2.
		assertEquals(shadowOf(activity).getDialogById(2), dialog);
		assertEquals("A remote audio file", dialogText(dialog, R.id.description_text));
		recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(rows().getChildAt(1).getTop(), recycler.getScrollY());
	}
}
