package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of the screen Audio556382, each driven as a user does: rows tapped or long-pressed, controls clicked,
 * options chosen; results read on screen, in the files, settings and intents the screen leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio556382Test
{
	private static final String TRACK_3 = LocalWebServer.BASE + "Audio556382/track_3.wav";

	private ServiceHost host;
	private ActivityController<Audio556382> controller;
	private Audio556382 activity;

	@Before
	public void setUp() throws Exception
	{
		host = new ServiceHost();
	}

	/** Opens the screen (with the given launch intent) and waits until its rows are shown. */
	private void open(Intent intent) throws Exception
	{
		controller = Robolectric.buildActivity(Audio556382.class, intent).setup();
		activity = controller.get();
		assertTrue(host.pumpUntil(() -> rows().getChildCount() > 0, 10000));
	}

	private ViewGroup rows()
	{
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
	}

	private String rowTitle(int row)
	{
		return ((TextView) rows().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		host.pump();
	}

	/** Long-presses a row and picks the context item with that title from the menu its adapter builds. */
	private boolean pick(int row, int titleRes)
	{
		View rowView = rows().getChildAt(row);
		assertTrue(rowView.isLongClickable());
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		rowView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(activity.getString(titleRes)))
				return activity.onContextItemSelected(item);
		}
		throw new AssertionError("no context item " + activity.getString(titleRes));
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
		Toolbar bar = (Toolbar) activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier("action_bar", "id", "android"));
		assertNull(bar.getMenu().findItem(R.id.refresh));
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
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(60000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		host.pump();
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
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
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);

		controller.pause().stop().destroy();
		open(null);
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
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
		assertEquals("Listening to Track 3 " + TRACK_3, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsTrackInfoOfAnAssetAFileAStreamAndClosesOnUnreadableTags() throws Exception
	{
		String asset = "Audio556382/playlist_840548_691213_556382/track_1.wav";
		long offset = RuntimeEnvironment.getApplication().getAssets().openFd(asset).getStartOffset();
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(TRACK_3, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Title");
		ShadowMediaMetadataRetriever.addMetadata(TRACK_3, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
		open(null);

		pick(0, R.string.audio_context_menu_track_info);
		Dialog dialog = awaitTrackInfo("Track 1");
		assertEquals("Tone Artist", dialogText(dialog, R.id.artist_text));
		assertEquals("1999", dialogText(dialog, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("A 440 Hz tone", dialogText(dialog, R.id.description_text));
		closeTrackInfo(dialog);

		pick(2, R.string.audio_context_menu_track_info);
		dialog = awaitTrackInfo("Remote Title");
		assertEquals("Remote Album", dialogText(dialog, R.id.album_text));
		assertEquals("A remote audio file", dialogText(dialog, R.id.description_text));
		closeTrackInfo(dialog);

		pick(3, R.string.audio_context_menu_track_info);
		dialog = awaitTrackInfo("Live stream\n\nLocal Artist - Song, live");
		assertEquals("Stream online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				dialogText(dialog, R.id.shoutcast_text));
		closeTrackInfo(dialog);

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK_3), new IllegalArgumentException());
		pick(2, R.string.audio_context_menu_track_info);
		Dialog busy = ShadowDialog.getLatestDialog();
		assertTrue(busy instanceof ProgressDialog);
		// Robolectric's removeDialog drops the managed dialog without dismissing it (the framework dismisses it)
		assertTrue(host.pumpUntil(() -> shadowOf(activity).getDialogById(3) == null, 10000));
		assertSame(busy, ShadowDialog.getLatestDialog());
	}

	/** Waits for the track-info dialog (2) to show the title. */
	private Dialog awaitTrackInfo(String title) throws Exception
	{
		assertTrue(host.pumpUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
					&& title.equals(dialogText(dialog, R.id.title_text));
		}, 10000));
		return ShadowDialog.getLatestDialog();
	}

	private void ok(Dialog dialog)
	{
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/** Presses OK on the track-info dialog and removes it, as Audio556352Test does (Robolectric prepares it only once). */
	private void closeTrackInfo(Dialog dialog)
	{
		ok(dialog);
		activity.removeDialog(2);
	}

	private static String dialogText(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void setsAnAssetAsNotificationSoundAfterThePermissionSteps() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio556352Test.MediaProvider media = new Audio556352Test.MediaProvider();
		ShadowContentResolver.registerProviderInternal("media", media);
		ShadowContentResolver.registerProviderInternal("0@media", media);
		Application app = RuntimeEnvironment.getApplication();
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open(null);

		pick(0, R.string.audio_context_menu_notification_sound);
		ok(ShadowDialog.getLatestDialog());
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

		String key = Settings.System.NOTIFICATION_SOUND;
		assertTrue(host.pumpUntil(() -> Settings.System.getString(app.getContentResolver(), key) != null, 10000));
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track_1.wav");
		assertEquals(Uri.parse(Settings.System.getString(app.getContentResolver(), key)).getLastPathSegment(), media.idOf(copy.getAbsolutePath()));
		assertEquals(app.getAssets().openFd("Audio556382/playlist_840548_691213_556382/track_1.wav").getLength(), copy.length());

		pick(3, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsPlaysRewindsDeletesAndCancelsTheRemoteFile() throws Exception
	{
		open(null);
		AudioCacheService cache = (AudioCacheService) host.service(new ComponentName(activity, AudioCacheService.class));

		assertTrue(pick(2, R.string.audio_context_menu_download_and_play));
		assertTrue(host.pumpUntil(() -> "Track 3".equals(text(R.id.track_title)), 10000));
		File file = new File(cache.getCachePath(TRACK_3));
		assertTrue(cache.isCached(TRACK_3));
		assertTrue(file.exists());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(R.id.time_current));
		assertTrue(pick(2, R.string.audio_context_menu_play_from_start));
		host.pump();
		assertEquals("0:00", text(R.id.time_current));

		assertTrue(pick(2, R.string.audio_context_menu_delete_download));
		assertTrue(host.pumpUntil(() -> !cache.isCached(TRACK_3), 10000));
		assertFalse(file.exists());

		Application app = RuntimeEnvironment.getApplication();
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
		open(new Intent(RuntimeEnvironment.getApplication(), Audio556382.class).putExtra("AutoPlayTrack", 1));
		assertTrue(host.pumpUntil(() -> "Track 2".equals(text(R.id.track_title)), 10000));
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

		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		activity = controller.get();
		assertTrue(host.pumpUntil(() -> rows().getChildCount() > 0, 10000));
		activity.showDialog(2); // the framework's restore of the shown dialog, which Robolectric's ShadowActivity leaves out
		host.pump();
		Dialog dialog = awaitTrackInfo("Track 3");
		assertEquals(shadowOf(activity).getDialogById(2), dialog);
		assertEquals("A remote audio file", dialogText(dialog, R.id.description_text));
		recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(rows().getChildAt(1).getTop(), recycler.getScrollY());
	}
}
