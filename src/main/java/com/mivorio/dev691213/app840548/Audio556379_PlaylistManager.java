/*
 * Runs playlist load, save and expand requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in two
 * places: the volatile status field and private shared preferences. Other components can therefore
 * poll progress through getStatus and the isXxx helpers without binding to the service. Save and
 * expand both read the static sharedPlaylist, so one must first be set through setCurrentPlaylist
 * or a successful load or expand. Cancel requests are handled in onStartCommand, which flags the
 * running loader or expander while the worker thread is still busy.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556379_PlaylistManager extends IntentService {

	/**
	 * Built from getPackagePrefix, which is a static method, so these constants do not depend on
	 * the order of field initialisation.
	 */
	private static final String	PACKAGE_ACTION = getPackagePrefix() + "action.";

	protected static final String PACKAGE_BROADCAST = getPackagePrefix() + "broadcast.";

	static public final String PLAYLIST_SAVED_BROADCAST = PACKAGE_BROADCAST + "PLAYLIST_SAVED";
	static public final String PLAYLIST_LOADED_BROADCAST = PACKAGE_BROADCAST + "PLAYLIST_LOADED";
	static public final String PLAYLIST_EXPANDED_BROADCAST = PACKAGE_BROADCAST + "PLAYLIST_EXPANDED";
	static public final String PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE_BROADCAST + "PLAYLIST_NOT_LOADED";
	static public final String PLAYLIST_ERROR_BROADCAST = PACKAGE_BROADCAST + "ERROR";

	/**
	 * Shared by every service instance and caller; load and expand broadcasts overwrite it, and
	 * save and expand read it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	static private final String	ACTION_LOAD = PACKAGE_ACTION + "LOAD";
	static private final String	ACTION_SAVE = PACKAGE_ACTION + "SAVE";
	static private final String	ACTION_EXPAND = PACKAGE_ACTION + "EXPAND";
	static private final String ACTION_CANCEL = PACKAGE_ACTION + "CANCEL";
	
	static private final String FILENAME_EXTRA = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME";
	static private final String PLAYLIST_ID_EXTRA = "com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID";
	static private final String STATUS_EXTRA = "com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS";
	static private final String FILES_RES_ID_EXTRA = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID";
	static private final String TITLES_RES_ID_EXTRA = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID";
	static private final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static private final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * In-memory copy of the last status written by setStatus; the not-loaded and error broadcasts
	 * send its name as STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander	expander;

	private LocalBroadcastManager broadcastManager;

	
	public Audio556379_PlaylistManager() {
		super("Audio556379_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
	 * age is accepted; without this extra the age limit defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556379_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
		return intent;
	}

	public static String getPackagePrefix() {
		return "com.mivorio.dev691213.app840548.Audio556379.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist	getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Reads the same preferences file that setStatus writes, and returns UNKNOWN when no STATUS
	 * key exists yet; a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev691213.app840548.Audio556379.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is in progress the loader is left alone so the write is not flagged cancelled;
	 * otherwise a pending or running loader is marked CANCELLED. The expander is cancelled in
	 * every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String	filename;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips loading entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns, using both the service flag
					// and each worker, so a cancelled request reports CANCELLED_LOADING even if a
					// playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					if (playlist != null) {
						sendPlaylistLoadedBroadcast(playlist, filename);
					}
					else {
						// Reached when the status is STALE, NOT_FOUND or ERROR_LOADING; receivers
						// tell these apart by STATUS_EXTRA.
						sendNotLoadedBroadcast(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				// savePlaylist rejects a null current playlist or a missing filename with
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistID = playlist.id;

					// A missing extra gives 0, which is never a valid resource ID, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					
					filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename disables saving. A null filename still passes this test,
					// because "".equals(null) is false; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrives before expansion starts returns early and builds
					// nothing.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// mid-expand; the descriptive fields are copied from the source
							// playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypeNames = resources.getStringArray(trackTypesResID);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					// Cancellation is tested first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						// Replaces sharedPlaylist with the expanded playlist before the optional
						// save. The save then overwrites EXPANDED with SAVING, and after that with
						// SAVED or ERROR_SAVING.
						sendPlaylistExpandedBroadcast(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					// With no current playlist there is neither a filename nor an ID to attach to
					// the error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Storing the new loader in the field, with status SAVING, tells onDestroy not to cancel it.
	 * Success sets SAVED and sends PLAYLIST_SAVED with the filename; an IOException sets
	 * ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns a playlist only when the loaded data is fresh, and null in every other case, with
	 * the reason recorded in status. A cancelled loader leaves status at LOADING; the caller
	 * detects this through isCancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent in load does not count towards
				// the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long timeElapsed = currentTimeMillis - loader.timestamp;
					// Example with a one-day limit of 86400000 ms: a timestamp two days old gives
					// 172800000, which is over the limit, so the result is STALE. A timestamp in
					// the future gives a negative age and is also STALE. A limit of 0 skips the
					// check.
					if (maxAgeMillis > 0l && (timeElapsed < 0l || timeElapsed > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before the broadcast goes out, so receivers calling
			// getCurrentPlaylist see the new playlist.
			sharedPlaylist = playlist;
			intent.putExtra(FILENAME_EXTRA, filename);
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status that loadPlaylist left, for example STALE or NOT_FOUND.
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistExpandedBroadcast(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = expandedPlaylist;
			intent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. A CANCEL intent therefore reaches a
	 * busy worker at once, whereas onHandleIntent would only see it after the current request
	 * ends. The intent is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so another component calling getStatus sees the new value
		// as soon as setStatus returns.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev691213.app840548.Audio556379.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extras carry the current status so receivers can tell a cancel from an error; filename
	 * and ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
