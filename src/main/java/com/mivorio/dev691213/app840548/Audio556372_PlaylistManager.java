/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting results as local broadcasts. Each step is also
 * recorded by setStatus in a volatile field and in shared preferences, so the static helpers such
 * as isLoading can read it from any component. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is caught on the main thread in onStartCommand, which flags and cancels the running
 * loader or expander while the worker thread is still inside a request.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An IntentService subclass for handling asynchronous task requests in a service on a separate handler thread.
 */

public class Audio556372_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
	 * it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared by LOAD, EXPAND, SAVE and the
	 * static getter and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio556372_PlaylistManager() {
		super("Audio556372_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
	 * accepted; the 24-hour default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.action.LOAD", null,
				context, Audio556372_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the loader ends neither cancelled nor failed and its
	 * timestamp is within maxAgeMs of the start. Otherwise it returns null, and the status gives
	 * the reason. A cancelled loader sets no status here, so onHandleIntent sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long startTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
		
				// A cancelled or failed loader gives no playlist; a failed one sets ERROR_LOADING,
				// and the caller sees a null result.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: start 10000 and loader timestamp 4000 give an age of 6000, which is
					// STALE for a maxAgeMs of 5000 and accepted for 0. A negative age is stale
					// whenever maxAgeMs is above 0.
					long age = startTimestamp - loader.timestamp;
				
					if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
						result = loader.getPlaylist(this);
				
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
			
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/*
	 * Reads the last status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// UNKNOWN is returned when nothing has been stored yet. setStatus writes name(), so
		// valueOf gets back the same constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * The action and broadcast names in this class begin with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * With a null playlist or a null or empty filename, no save is tried and the code goes
	 * straight to ERROR_SAVING and an ERROR broadcast. On success it returns early after
	 * PLAYLIST_SAVED, so the error tail runs only on failure. The save loader replaces the loader
	 * field; onDestroy leaves it running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();

				broadcast.setAction("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", filename);

				localBroadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * The field is updated first for this instance. commit() writes the preferences before it
	 * returns, so the static readers see the new value as soon as this call ends.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status as the reason, so callers must call setStatus
	 * first; the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These report the last stored status, which is kept across service instances rather than read
	 * from a running service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish writing its file; the expander is cancelled in
		// every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time, so requests never overlap.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first, so isLoading is true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME");
				long maxAgeMs = intent.getLongExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.HOURS.toMillis(24));
	
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
	
					// Cancellation from any of the three sources wins, even if a playlist was
					// loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
	
								broadcast.setAction("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
								// currentPlaylist is set before the broadcast, so receivers that
								// call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
	
								broadcast.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
								localBroadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
	
							broadcast.setAction("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The status holds the reason for the null result, such as STALE,
							// NOT_FOUND or ERROR_LOADING, the last also if the loader failed.
							broadcast.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", filename);
	
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					// A null or empty filename fails at once.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist original = currentPlaylist;
				String playlistId = null;

				if (original != null) {
					playlistId = original.id;

					// All four resource ids must be supplied, because the 0 default is not a valid
					// resource id for getStringArray.
					int filesResId = intent.getIntExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// check, and savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, original.id);
						return;
					} else {
						if (original != null) {
							Resources resources = getResources();

							if (resources != null) {
								// Stored in the field so that CANCEL or onDestroy can cancel a
								// running expansion. The original's id and title are passed here,
								// and its other metadata is copied onto the expander before
								// expand.
								expander = new Playlist.PlaylistExpander(original.id, original.title);

								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
	
									expander.description = original.description;
									expander.author = original.author;
									expander.imageUrl = original.imageUrl;
									expander.link = original.link;
	
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel during expansion wins over a playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the original playlist; currentPlaylist is then
							// replaced by the expanded one.
							AudioService.onPlaylistExpanded(original);

							if (playlist != null) {
								Intent broadcast = new Intent();

								broadcast.setAction("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcast.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								localBroadcastManager.sendBroadcast(broadcast);
							}
	
							// The save comes after the EXPANDED broadcast, so the status goes
							// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, playlistId is still null, so the ERROR broadcast
					// has neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE always uses the static currentPlaylist; savePlaylist sets SAVING again.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives, instead of waiting for it to be
	 * taken from the queue of intents.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so it can interrupt the worker
		// thread mid-request. The CANCEL intent is still passed to super, and onHandleIntent
		// ignores it.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Ends the service, so onDestroy runs.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
