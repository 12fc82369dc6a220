/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in a private preferences file, so the static helpers such as isLoading can read
 * progress from any context. A loaded or expanded playlist is kept in a static field, and expand
 * and save act on that field, so they need a prior successful load or a setCurrentPlaylist call.
 * Cancel requests skip the queue in onStartCommand and set volatile flags that the worker checks
 * after loading and around expanding.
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

public class Audio556376_PlaylistManager extends IntentService {

	// Actions handled by the service
	private static final String ACTION_LOAD = "com.mivorio.dev691213.app840548.Audio556376.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev691213.app840548.Audio556376.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev691213.app840548.Audio556376.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev691213.app840548.Audio556376.PlaylistManager.action.CANCEL";
	// Intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; 0 turns off the age check in loadPlaylist, and when the extra is absent
	 * onHandleIntent uses a default of one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each of these four extras holds a string-array resource id used by the expand action; a
	 * missing extra is read as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The error broadcast always carries EXTRA_STATUS, and carries the filename or playlist id
	 * only when one is known.
	 */
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev691213.app840548.Audio556376.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev691213.app840548.Audio556376.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev691213.app840548.Audio556376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev691213.app840548.Audio556376.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev691213.app840548.Audio556376.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// The preferences file to use
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev691213.app840548.Audio556376.PlaylistManager";
	// Property keys
	private static final String PROPERTY_STATUS = "STATUS";

	// The most recently loaded or expanded playlist
	private static Playlist currentPlaylist = null;	
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Cancel tasks in progress
	private volatile boolean cancelled = false;
	// A helper class that does the loading and saving
	private volatile Playlist.PlaylistLoader loader;
	// A helper class that does the expanding
	private volatile Playlist.PlaylistExpander expander;

	// A broadcast Intent Manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads the value last written by setStatus and returns UNKNOWN while nothing has been stored;
	 * a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PROPERTY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the start of every action and broadcast string above, but not the extra keys, which
	 * lack the Audio556376 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev691213.app840548.Audio556376.PlaylistManager.";
	}

	/**
	 * The playlist set here is the one that later expand and save intents use.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * The name becomes the name of the IntentService worker thread.
	 */
	public Audio556376_PlaylistManager() {
		super("Audio556376_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper appContext) {
		return readStatus(appContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving here and as loading in isLoading, so a caller polling either
	 * helper sees the service as busy during expansion.
	 */
	static boolean isSaving(ContextWrapper appContext) {
		PlaylistStatus s = readStatus(appContext);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper appContext) {
		PlaylistStatus s = readStatus(appContext);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Creates an Intent that makes the service load the File with the name specified by filename,
	 * regardless of the age of the file.
	 *
	 * @see android.app.IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit 0 overrides the one-day default that onHandleIntent applies when this extra
		// is missing.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556376_PlaylistManager.class); //action, uri, context, class
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, failed, missing or cancelled file, with the status set to match; a
	 * cancelled load leaves LOADING for onHandleIntent to replace. The loader is kept in a field
	 * so that onStartCommand and onDestroy can cancel it while it runs.
	 */
	private Playlist loadPlaylist(String appFileName, long maxAge) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				//record the start of the load operation
				long now = System.currentTimeMillis();
				loader.load(this, appFileName);
				if ( ! loader.isCancelled()) {
					if ( ! loader.isFailed()) {
						//check the age of the file before loading it
						long fileAge = now - loader.timestamp;
						// Example with the default maxAge of 86,400,000 ms: a file stamped 25
						// hours before now has fileAge 90,000,000, so it is STALE. A negative age,
						// where the timestamp is after now, also counts as stale, and a maxAge of
						// 0 accepts any age.
						if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							p = null;
						}
						else {
							p = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							//hand the loaded playlist to the AudioService
							AudioService.onPlaylistLoaded(p);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename
	 * and an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		//validate parameters
		if (p != null && filename != null && !"".equals(filename)) { 
			//fine so far
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left by a load. While the status is SAVING, onDestroy does not
			// cancel this loader.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//notify broadcast receivers that saving was successful
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps the shared failure handling below from running after a
				// successful save.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this sees the new
	 * value. The in-memory field is what broadcastError and the not-loaded broadcast report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		//persist the value so that clients of the service can read it
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor prefsEditor = prefs.edit();
		    if (prefsEditor != null) {
				prefsEditor.putString(PROPERTY_STATUS, status.name());
				prefsEditor.commit();
		    }
		}
	}

	/**
	 * Reports the current status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager; onCreate runs before any intent is handled, so it is
		// set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked; a null or empty filename then
				// becomes ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//return null if the playlist is older than this period
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); //millisecs
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// A cancel can arrive through onStartCommand while the load runs, so the
					// service flag and both helpers are checked, and cancellation takes priority
					// over a loaded result.
					if (cancelled || (loader != null && loader.isCancelled() ) || (expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (p != null) {
							if (p != null) {
								//notify broadcast receivers that loading was successful
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist changes only on success, so a stale or
								// failed load keeps the previous playlist for expand and save.
								currentPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							//notify broadcast receivers that the playlist was not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, the last also when the loader failed
							// without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion builds on currentPlaylist; without one it ends with ERROR_EXPANDING
				// and an error broadcast that has no id.
				setStatus(PlaylistStatus.EXPANDING);

				//read the parameters
				Playlist p = currentPlaylist;
				if (p != null) {
					final String playlistId = p.id;
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist, so the caller supplies all four ids.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					// This flag is read once, before the expander is built; a cancel that arrives
					// during expand is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field so that a cancel can reach it; author,
							// description, link and image are copied from the current playlist.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResourceId);
								String[] titles = r.getStringArray(titlesResourceId);
								String[] descs = r.getStringArray(descriptionsResourceId);
								String[] types = r.getStringArray(trackTypesResourceId);
								expander.author = p.author;
								expander.description = p.description;
								expander.link = p.link;
								expander.imageUrl = p.imageUrl;
								// expand takes four arrays read from resources, and build returns
								// the new playlist.
								expanded = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					//set the status of the current service
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(p);

						if (expanded != null) {
							//notify broadcast receivers that expansion was successful
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later save
							// stores the expanded list.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast on the same thread, and sends
						// its own SAVED or error broadcast.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVING is set here and again inside savePlaylist when its arguments are valid; a
				// null currentPlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs when the queue is empty or after stopSelf from a cancel, and stops any helper that is
	 * still pending or running.
	 */
	@Override
	public void onDestroy() {
		// don't cancel a loader while a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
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
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				//handle the cancel request immediately
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even when intents are still
				// queued, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
