package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screen tests share: the service host, the screen opened in Robolectric, and the steps a user takes on it
 * (rows tapped or long-pressed, controls clicked, the track-info dialog, the permission steps of setting a sound).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase<A extends Activity>
{
	private final Class<A> screen;
	private final boolean longClickableRows;

	protected ServiceHost host;
	protected ActivityController<A> controller;
	protected A activity;

	protected ScreenTestBase(Class<A> screen)
	{
		// By default pick first asserts that the row is long-clickable.
		this(screen, true);
	}

	/** longClickableRows: whether pick first checks that the row is long-clickable. */
	protected ScreenTestBase(Class<A> screen, boolean longClickableRows)
	{
		this.screen = screen;
		this.longClickableRows = longClickableRows;
	}

	@Before
	public void setUp() throws Exception
	{
		// A new host per test, so service instances and start ids do not carry over; the server
		// start underneath is kept if already running.
		host = new ServiceHost();
	}

	/** Opens the screen (with the given launch intent) and waits until its rows are shown. */
	protected void open(Intent intent) throws Exception
	{
		open(intent, null);
	}

	/** Opens the screen (with the given launch intent, or from a saved state) and waits until its rows are shown. */
	protected void open(Intent intent, Bundle state) throws Exception
	{
		controller = Robolectric.buildActivity(screen, intent);
		// setup runs create through resume; setup(state) also restores from the saved bundle.
		controller = state == null ? controller.setup() : controller.setup(state);
		activity = controller.get();
		awaitRows();
	}

	/** Recreates the screen (as on a rotation) and waits until the new one shows its rows. */
	protected void recreate() throws Exception
	{
		controller.recreate();
		// recreate replaces the activity, so the field must be read again.
		activity = controller.get();
		awaitRows();
	}

	private void awaitRows() throws Exception
	{
		assertTrue(host.pumpUntil(() -> rows().getChildCount() > 0, 10000));
	}

	protected ViewGroup rows()
	{
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
	}

	protected String rowTitle(int row)
	{
		return ((TextView) rows().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
	}

	protected String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected void click(int id)
	{
		activity.findViewById(id).performClick();
		// Pumps so intents started by the click reach their services and main-looper work runs.
		host.pump();
	}

	/** Long-presses a row and picks the context item with that title from the menu its adapter builds. */
	protected boolean pick(int row, int titleRes)
	{
		View rowView = rows().getChildAt(row);
		if (longClickableRows)
			assertTrue(rowView.isLongClickable());
		// Builds the menu on the row as a long press would, so no touch events are needed; items
		// are matched by their localised title, first match wins.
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

	protected MenuBuilder optionsMenu()
	{
		MenuBuilder menu = new MenuBuilder(activity);
		// Prepare follows create, in the framework's order, so items the screen hides or shows are
		// settled.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The screen's action bar, which holds the options menu shown. */
	protected Toolbar actionBar()
	{
		// "action_bar" is a framework id, not in the app's R, so it is looked up by name.
		return (Toolbar) activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier("action_bar", "id", "android"));
	}

	/** Waits for the track-info dialog (2) to show the title. */
	protected Dialog awaitTrackInfo(String title) throws Exception
	{
		// Counts only a showing dialog that has title_text and shows the title; any other latest
		// dialog keeps the wait going.
		assertTrue(host.pumpUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
					&& title.equals(dialogText(dialog, R.id.title_text));
		}, 10000));
		return ShadowDialog.getLatestDialog();
	}

	/** Presses the dialog's positive button. */
	protected void ok(Dialog dialog)
	{
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/**
	 * Presses OK on the track-info dialog. Robolectric's showDialog prepares a managed dialog only when it creates
	 * it (the framework prepares it on every show), so the closed dialog is removed for the next lookup to fill it.
	 */
	protected void closeTrackInfo(Dialog dialog)
	{
		ok(dialog);
		activity.removeDialog(2);
	}

	/**
	 * The framework's restore of a managed dialog shown before recreation: Robolectric's ShadowActivity keeps the
	 * dialogs of showDialog to itself, so the framework neither saves nor restores them; this shows the dialog again on
	 * the new activity, which creates and prepares it as the restore does.
	 */
	protected void restoreDialog(int id)
	{
		activity.showDialog(id);
		host.pump();
	}

	protected static String dialogText(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Before the screen opens: mounts the storage, puts a media store in place and takes from the app the right to
	 * write settings, as the steps of setting a sound start. Returns the media store.
	 */
	protected MediaProvider denyWriteSettings()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaProvider media = new MediaProvider();
		// Registered under both authority forms, "media" and "0@media", so URIs naming either
		// reach the same store.
		ShadowContentResolver.registerProviderInternal("media", media);
		ShadowContentResolver.registerProviderInternal("0@media", media);
		Application app = RuntimeEnvironment.getApplication();
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// With the op errored, the app may not write system settings until it is granted.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		return media;
	}

	/**
	 * Picks a set-as-sound item of a row and goes through the permission steps: OK on the explaining dialog, the
	 * system's write-settings screen that grants the right, then the storage permission granted.
	 */
	protected void pickThroughPermissionSteps(int row, int titleRes)
	{
		Application app = RuntimeEnvironment.getApplication();
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		pick(row, titleRes);
		ok(ShadowDialog.getLatestDialog());
		// OK on the explaining dialog must have started the system's write-settings screen for a
		// result.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Granted before the result arrives, as the user does on that screen, so the screen's
		// check on return passes.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Granted before the callback, so a permission check made in it agrees with the result.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
	}

	/**
	 * Waits until the system setting names a sound and checks that it is the media store's row of the copy named so
	 * in that public directory; returns the copy.
	 */
	protected File awaitSound(MediaProvider media, String key, String directory, String name) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The setting is written on a worker thread, so it is polled.
		assertTrue(host.pumpUntil(() -> Settings.System.getString(app.getContentResolver(), key) != null, 10000));
		File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		// The setting holds a media URI whose last segment is the row id; idOf gives that id for
		// the copy's path.
		assertEquals(Uri.parse(Settings.System.getString(app.getContentResolver(), key)).getLastPathSegment(),
				media.idOf(copy.getAbsolutePath()));
		return copy;
	}

	/** Picks the alarm-sound item of the live stream's row, which the screen refuses with a toast. */
	protected void assertStreamIsNoAlarm(int row)
	{
		pick(row, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	/** Stands in for the system's media store: keeps the inserted rows and serves their files. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * A row's id is its 1-based position: the first insert gets id 1. delete removes nothing,
		 * so ids stay stable.
		 */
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
			// Only the first selection argument is read, as a file path; the result is that row's
			// _ID or an empty cursor. Null selectionArgs throws.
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
			// The id comes from the URI's last segment; an id with no row throws, otherwise 1 is
			// reported.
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
}
