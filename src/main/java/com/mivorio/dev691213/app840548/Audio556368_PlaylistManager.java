/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents with the ACTION_
 * strings and EXTRA_ keys. onHandleIntent dispatches on the action and hands off to loadPlaylist
 * and savePlaylist, and each step records a PlaylistStatus through updateStatus into shared
 * preferences so other components can poll it with readStatus and the is* helpers. The static
 * currentPlaylist carries a loaded playlist into later expand and save requests, so those need a
 * prior successful load or setCurrentPlaylist. Cancel requests skip the queue in onStartCommand
 * and flag the volatile loader, expander and cancelled fields, which the worker checks after each
 * long step.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio556368_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file that holds the last PlaylistStatus name under PREF_STATUS_KEY; updateStatus
	 * writes it and readStatus reads it.
	 */
	private static final String PREF_NAME = "com.mivorio.dev691213.app840548.Audio556368.PlaylistManager";

	private static final String PREF_STATUS_KEY = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance. It is set after a successful load or
	 * expand, or through setCurrentPlaylist, and it is read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_LOAD = "com.mivorio.dev691213.app840548.Audio556368.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev691213.app840548.Audio556368.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev691213.app840548.Audio556368.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev691213.app840548.Audio556368.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev691213.app840548.Audio556368.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev691213.app840548.Audio556368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev691213.app840548.Audio556368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev691213.app840548.Audio556368.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev691213.app840548.Audio556368.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS";
	
	/**
	 * One day: 24 × 3600 × 1000 = 86,400,000 ms. It applies only when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*3600*1000l;
	
	static Intent createLoadIntent(Context context, String filename) {
		// NOTE: A max age of 0 loads the file from disk regardless of how
		// old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556368_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Keeps the in-memory status for the broadcasts and also commits it synchronously to
	 * preferences, so readStatus in another component sees the new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. It reads the persisted value rather than
	 * the volatile field, so it works without a running service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio556368_PlaylistManager() {
		super("Audio556368_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save (status SAVING) keeps its state. Otherwise a pending or running
		// load is marked CANCELLED, so the worker's post-load checks treat it as cancelled.
		if (status!=PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect even while onHandleIntent is busy with an earlier request. The cancel
			// intent is still passed to super and later reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		Playlist playlist = null;
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent always sends 0 here, which loadPlaylist treats as no age limit;
			// without the extra, the one-day default applies.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked before the result is used, so a playlist that finishes
				// just as a cancel arrives is discarded and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast goes out, so receivers
						// that call getCurrentPlaylist see it.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// NOTE: Playlist loaded.
					return;
				} else {
					// NOTE: We were unable to load, fall through to the
					// bottom and broadcast a ACTION_PLAYLIST_NOT_LOADED
					// message.
				}
			} else {
				// NOTE: File name must not be null or empty.
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Reached when loadPlaylist returned null. The EXTRA_STATUS it set, such as NOT_FOUND,
			// STALE or ERROR_LOADING, tells receivers why.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} 
		if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// Copies the static playlist into a local, so this request works on one reference even
			// if setCurrentPlaylist replaces it meanwhile.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				// NOTE: There is no current playlist to expand.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = sourcePlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename keeps the flag, and savePlaylist
			// then answers with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// NOTE: Save any values from the old playlist which we
						// want to preserve.
						expander.description = sourcePlaylist.description;
						expander.author = sourcePlaylist.author;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.link = sourcePlaylist.link;

						playlist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			
			// The expander can be cancelled from the main thread while expand runs, so its flag is
			// checked before any result is published.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the pre-expansion playlist, because currentPlaylist is
				// replaced only below.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save runs inside this same worker call, after the EXPANDED broadcast, so the
				// status moves on to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				// NOTE: Playlist successfully expanded.
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				// NOTE: Null playlist or expander.
				broadcastError(null, playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current. A null playlist or a missing filename ends in
			// ERROR_SAVING inside savePlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// NOTE: This is done in onStartCommand()
			return;
		}
	}

	/**
	 * Puts a fresh loader in the shared field so cancel requests can reach it, then loads the file
	 * and checks its age against the time taken before loading began.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return null;
				} else if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				} else {
					// Example with maxAge 86,400,000 ms: a file stamped 90,000,000 ms before the
					// load counts as STALE, and so does one stamped after the load started, which
					// gives a negative age. A maxAge of 0 or less skips the check.
					long fileAge = currentTimeMillis - loader.timestamp;
					if (maxAgeMilliseconds > 0l && (fileAge < 0l || fileAge > maxAgeMilliseconds)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename at once with ERROR_SAVING. Otherwise it
	 * wraps the playlist in a new loader held in the shared field, writes it, and broadcasts
	 * ACTION_PLAYLIST_SAVED on success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// NOTE: Invalid filename for saving.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		// Holding the loader in the field lets onDestroy see it, and the SAVING status set just
		// above stops onDestroy from marking it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			// NOTE: Unable to get a loader to use for saving the file.
			return;
		}
		
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			// NOTE: Playlist successfully saved.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw an IOException.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each error broadcast carries the current status name, so receivers can tell
	 * CANCELLED_LOADING from ERROR_EXPANDING and so on. Filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Matches the start of the ACTION_ constants, the broadcast actions included. The EXTRA_ keys
	 * use a different prefix and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev691213.app840548.Audio556368.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later expand and save requests work on, bypassing the load path and
	 * its broadcasts.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio556368_PlaylistManager.currentPlaylist = currentPlaylist;
	}

}
