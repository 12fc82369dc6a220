/*
 * Loads, expands and saves a playlist in response to LOAD, EXPAND and SAVE intents, handling them
 * one at a time on the IntentService worker thread and reporting each outcome through local
 * broadcasts. The working playlist lives in a static field shared by all instances: LOAD sets it
 * from a saved file, EXPAND replaces it with a version built from string-array resources, and SAVE
 * writes it out. Every state change goes through setStatus, which also commits the status to
 * SharedPreferences so that static queries such as isExpanding work without a service instance.
 * CANCEL acts in onStartCommand on the main thread, flagging the running loader and expander and
 * stopping the service, and onHandleIntent ignores it when it arrives.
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

public class Audio556365_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev691213.app840548.Audio556365.PlaylistManager.";
	
	private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = 
			"com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS      = "com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PREFS_NAME = "com.mivorio.dev691213.app840548.Audio556365.PlaylistManager";
	
	/**
	 * Static, so it outlives a service instance within the process and is read and written both by
	 * onHandleIntent and through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL and never cleared in this class, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;

	public Audio556365_PlaylistManager() {
		super("Audio556365_PlaylistManager");
	}

	/**
	 * Passing 0 means the saved copy is accepted whatever its age; an intent without this extra
	 * falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556365_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
		return intent;
	}
	
	/**
	 * Loads the saved copy of the given playlist, unless it is older than
	 * the specified maximum age.
	 * @param  filename   The filename associated with the playlist
	 * @param  maxAge     Maximum age in milliseconds; 0 or less disables the check
	 * @return the loaded playlist, null if none could be loaded or it was stale
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {

		Playlist playlist = null;
		PlaylistStatus tempStatus = null;

		playlistLoader = new Playlist.PlaylistLoader();


		if (playlistLoader != null) {
			 try {
				 // Captured before the load so that the time spent reading does not count toward
				 // the playlist's age.
				 final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load returns null without setting a status, which the caller sets; a
				// failed one records ERROR_LOADING.
				if(playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now, age
				// exceeds maxAge, so the status becomes STALE and null is returned.
				final long age = now - playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) { // a negative age also counts as stale
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh loads; stale, missing or failed loads
					// never reach it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				tempStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				tempStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			} 
			// Only an exception sets tempStatus, so NOT_FOUND (missing file) and ERROR_LOADING
			// (read failure) are recorded here; the caller passes that status on in the NOT_LOADED
			// broadcast.
			if (tempStatus != null)
			{
				setStatus(tempStatus);
			}
		}
		return playlist;
		
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any
	 * ContextWrapper; UNKNOWN is returned when nothing has been stored yet, and valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
		
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio556365_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast; an IOException from save takes the same path, and only a completed save sets
	 * SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor spe;
		if (sp != null) {
			spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current status name so that receivers can tell a cancellation from
	 * a failure; the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before anything else so that isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0 to turn
				// the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after the load, so a cancellation overrides whatever status loadPlaylist
				// set, and a playlist that was loaded anyway is discarded without touching
				// currentPlaylist.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist != null) {

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a load that succeeded and was not
						// cancelled.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					// Reached for a null result without cancellation; EXTRA_STATUS then holds the
					// reason loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				
				// A missing extra yields 0, which is not a valid resource id, so callers must
				// supply all four ids or getStringArray throws Resources.NotFoundException.
				int filesResId             = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename            = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the extra is set and the filename is not empty; a null filename
				// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Checked before any work, so a CANCEL that arrived earlier stops the expansion
				// without building anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
					
				} else if (playlist != null) {

					Resources res = getResources();
					if (res != null) {
						// The expander receives only the id and title, so the other header fields
						// are copied onto it below.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Fields copied from the source so that the expanded playlist keeps
							// its header fields.
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							playlistExpander.link = playlist.link;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// The expander's cancel flag can be set from the main thread while expand runs, so
				// it is checked again once expand returns.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers that call getCurrentPlaylist
						// get the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, moving the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
				
				// Reached when getResources returned null or the expander produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist the last load, expansion or setCurrentPlaylist left in
				// the static field.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any intent is handled, because every result is broadcast through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
    @Override
    public void onDestroy() {
    	
    	// Skipped while the status is SAVING, so stopping the service does not cancel a save that
    	// is still being written.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();

    }
	
	/**
	 * Runs on the main thread while the worker may be busy, so cancellation works by flagging the
	 * live loader and expander; the CANCEL intent is still passed to the superclass, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
