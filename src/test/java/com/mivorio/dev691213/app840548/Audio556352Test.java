package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the launcher screen, each driven as a user does: rows tapped or long-pressed, controls clicked,
 * options chosen; results read on screen, in the files, settings and intents the screen leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio556352Test
{
	private static final String TRACK_3 = LocalWebServer.BASE + "Audio556352/track_3.wav";

	private ServiceHost host;
	private ActivityController<Audio556352> controller;
	private Audio556352 activity;

	@Before
	public void setUp() throws Exception
	{
		host = new ServiceHost();
	}

	/** Opens the screen (with the given launch intent) and waits until its rows are shown. */
	private void open(Intent intent) throws Exception
	{
		controller = Robolectric.buildActivity(Audio556352.class, intent).setup();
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
	public void opensWithTheExpandedListAndLoadsTheSavedOneLater() throws Exception
	{
		open(null);
		assertEquals("Audio 1", activity.getTitle().toString());
		assertEquals(4, rows().getChildCount());
		assertEquals("Episode 1", rowTitle(0));
		assertEquals("Episode 2", rowTitle(1));
		assertEquals("Track 3", rowTitle(2));
		assertEquals("Live stream", rowTitle(3));
		assertTrue(host.pumpUntil(() -> activity.getFileStreamPath("Audio556352_playlist.json").exists(), 10000));

		controller.pause().stop().destroy();
		open(null);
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

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

		click(R.id.pause);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		assertEquals("Live stream", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Track 3", text(R.id.track_title));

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
	public void sharesWhatPlaysAndOneTrack() throws Exception
	{
		open(null);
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

		pick(3, R.string.audio_context_menu_track_info);
		dialog = awaitTrackInfo("Live stream\n\nLocal Artist - Song, live");
		assertEquals("Stream online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				dialogText(dialog, R.id.shoutcast_text));
		closeTrackInfo(dialog);

		LocalWebServer.stop();
		pick(3, R.string.audio_context_menu_track_info);
		dialog = awaitTrackInfo("Live stream");
		assertEquals("A live audio stream", dialogText(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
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

	/** Presses the dialog's positive button. */
	private void ok(Dialog dialog)
	{
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/**
	 * Presses OK on the track-info dialog. Robolectric's showDialog prepares a managed dialog only when it creates
	 * it (the framework prepares it on every show), so the closed dialog is removed for the next lookup to fill it.
	 */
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
	public void setsTheTrackAsRingtoneAfterThePermissionSteps() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaProvider media = new MediaProvider();
		ShadowContentResolver.registerProviderInternal("media", media);
		ShadowContentResolver.registerProviderInternal("0@media", media);
		Application app = RuntimeEnvironment.getApplication();
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open(null);

		pick(2, R.string.audio_context_menu_ringtone);
		ok(ShadowDialog.getLatestDialog());
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

		assertTrue(host.pumpUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null, 10000));
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track_3.wav");
		assertEquals(Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE)).getLastPathSegment(),
				media.idOf(copy.getAbsolutePath()));
		assertEquals(new File(getClass().getResource("/www/Audio556352/track_3.wav").toURI()).length(), copy.length());

		pick(3, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	/** Stands in for the system's media store: keeps the inserted rows and serves their files. */
	public static class MediaProvider extends ContentProvider
	{
		private final List<ContentValues> rows = new ArrayList<>();

		String idOf(String path)
		{
			for (int i = 0; i < rows.size(); i++)
				if (path.equals(rows.get(i).getAsString(MediaStore.Audio.Media.DATA)))
					return String.valueOf(i + 1);
			return null;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID});
			String id = idOf(selectionArgs[0]);
			if (id != null)
				cursor.addRow(new Object[]{id});
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			rows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).putAll(values);
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public String getType(Uri uri)
		{
			return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.Audio.Media.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			String path = rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.Audio.Media.DATA);
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Test
	public void refreshShowsTheSpinnerUntilTheExpandEndsOrFails() throws Exception
	{
		open(null);
		Toolbar bar = (Toolbar) activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier("action_bar", "id", "android"));
		MenuItem refresh = bar.getMenu().findItem(R.id.refresh);

		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(host.pumpUntil(() -> !refresh.isActionViewExpanded(), 10000));
		assertEquals(PlaylistStatus.SAVED, Audio556352_PlaylistManager.getStatus(activity));

		LocalWebServer.stop();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(host.pumpUntil(() -> !refresh.isActionViewExpanded(), 10000));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio556352_PlaylistManager.getStatus(activity));
		assertEquals(4, rows().getChildCount());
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

