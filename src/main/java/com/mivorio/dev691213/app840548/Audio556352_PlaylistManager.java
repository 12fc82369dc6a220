/*
 * Background IntentService that loads, expands and saves playlists on its worker thread, handling
 * queued intents one at a time, and reports each outcome as a local broadcast. Every step records
 * a PlaylistStatus both in a field and in a private preferences file, so the static helpers such
 * as isLoading can query progress from any context. The result is kept in a static field reached
 * through getCurrentPlaylist and setCurrentPlaylist. Expansion starts from that field, so a load
 * or a set must come first. Cancel intents act in onStartCommand on the main thread, flagging the
 * volatile fields that the worker checks after each step.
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

public class Audio556352_PlaylistManager extends IntentService {

	public Audio556352_PlaylistManager() {
		super("Audio556352_PlaylistManager");
	}
		
	/**
	 * A max age of 0 makes loadPlaylist skip the age check. Load intents without this extra use
	 * DEFAULT_MAX_AGE_MILLISECONDS instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556352_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * The loader is stored in the volatile field before loading so that onStartCommand and
	 * onDestroy can mark it cancelled mid-load. On a cancel, null is returned and the status stays
	 * LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				long reference = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
		    		long age = reference - loader.timestamp;
		    		// Example: with the one-day default, a file stamped 25 hours earlier gives an
		    		// age of 90,000,000 ms, which exceeds 86,400,000, so the status becomes STALE
		    		// and null is returned. A timestamp after the reference gives a negative age
		    		// and counts as stale too.
		    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
		    			setStatus(PlaylistStatus.STALE);
		    			return null;
		    		}
					result = loader.getPlaylist(this);
			    	setStatus(PlaylistStatus.FRESH);
			    	// AudioService is told here, but currentPlaylist itself is set later by
			    	// onHandleIntent.
			    	AudioService.onPlaylistLoaded(result);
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
	
	/**
	 * Reads the persisted copy, so it works outside the service instance; the result is UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PLAYLISTMANAGER_PREF_STATUS))
				status = PlaylistStatus.valueOf(settings.getString(PLAYLISTMANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return MANAGER_BASE;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
		    	// broadcast the PLAYLIST_SAVED intent
				Intent localIntent = new Intent();
                localIntent.setAction(PLAYLISTMANAGER_ACTION_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/**
	 * The field feeds broadcastError and onDestroy, and the preference feeds the static queries.
	 * commit writes synchronously, so getStatus sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PLAYLISTMANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
			    editor.putString(PLAYLISTMANAGER_PREF_STATUS, newStatus.name());
			    editor.commit();
		    }
		}
	}

	/**
	 * The current status is sent as an extra, so callers set the failing status first. A null
	 * filename or id is simply left out.
	 */
	private void broadcastError(final String filename, final String playlistId) {
    	Intent localIntent = new Intent();
        localIntent.setAction(PLAYLISTMANAGER_ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);       
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);       
        broadcaster.sendBroadcast(localIntent);

	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
	   	super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {

		// A loader that is saving is left alone; a pending or running load or expansion is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {	
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
			if (filename == null || "".equals(filename)) {
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    	broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMS);
			// Checked after the load returns, so a cancel that arrived mid-load overrides any
			// status that loadPlaylist set.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		        setStatus(PlaylistStatus.CANCELLED_LOADING);
		        broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
		    	// broadcast the PLAYLIST_LOADED intent
				if (playlist != null) {
					Intent localIntent = new Intent();
	                localIntent.setAction(PLAYLISTMANAGER_ACTION_PLAYLIST_LOADED);
	                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
	                localIntent.putExtra(EXTRA_FILENAME, filename);              
	                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);              
	                broadcaster.sendBroadcast(localIntent);
				}
	            return;
			}
	    	// broadcast the PLAYLIST_NOT_LOADED intent
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(PLAYLISTMANAGER_ACTION_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);              
			broadcaster.sendBroadcast(notLoadedIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist fromPlaylist = currentPlaylist;
			if (fromPlaylist == null) {
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, null);
				return;
			}
			String fromPlaylistId = fromPlaylist.id;
			// Resource ids of the string arrays handed to the expander; a missing extra gives 0.
			int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
			int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
			int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
			int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving afterwards. A null one does not, and savePlaylist
			// then rejects it with ERROR_SAVING.
			boolean postSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, fromPlaylist.id);
        		return;
			} else if (fromPlaylist != null) { 
				Resources res = getResources();
				if (res != null) {
	        		expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
	    			if (expander != null) {					
		    			String[] files = res.getStringArray(filesResourceId);
			    		String[] titles = res.getStringArray(titlesResourceId);
		    			String[] descriptions = res.getStringArray(descriptionsResourceId);
		    			String[] types = res.getStringArray(typesResourceId);
		    		
		    			expander.author = fromPlaylist.author;
		    			expander.link = fromPlaylist.link;
		    			expander.description = fromPlaylist.description;
		    			expander.imageUrl = fromPlaylist.imageUrl;
    					playlist = expander.expand(files, titles, descriptions, types).build();
	    			}
				}
			}
			// A cancel that arrived while expanding overrides a playlist that was already built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, fromPlaylistId);
				return;
			}
			if (playlist == null) {
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, fromPlaylistId);
				return;
			}
	    	setStatus(PlaylistStatus.EXPANDED);
	    	// AudioService receives the source playlist; only afterwards is currentPlaylist
	    	// replaced by the expanded one.
	    	AudioService.onPlaylistExpanded(fromPlaylist);
	    	
	    	// broadcast the PLAYLIST_EXPANDED intent
			if (playlist != null) {
				Intent localIntent = new Intent();
                localIntent.setAction(PLAYLISTMANAGER_ACTION_PLAYLIST_EXPANDED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(localIntent);
			}
			
			// Runs on the same worker thread after the EXPANDED broadcast, so a SAVED or error
			// broadcast follows it.
			if (postSave) savePlaylist(playlist, filename);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		// Handled here on the main thread because onHandleIntent would only see it after the
		// running intent finished. The volatile fields make the flags visible to the worker
		// thread.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null)
		    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String MANAGER_BASE = "com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.";
	private static final String PLAYLISTMANAGER_PREFS_FILENAME = "com.mivorio.dev691213.app840548.Audio556352.PlaylistManager";
	private static final String PLAYLISTMANAGER_PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.action.CANCEL";

	private static final String PLAYLISTMANAGER_ACTION_PLAYLIST_LOADED = "com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLISTMANAGER_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLISTMANAGER_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLISTMANAGER_ACTION_PLAYLIST_SAVED = "com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLISTMANAGER_ACTION_ERROR = "com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;

	private LocalBroadcastManager broadcaster;
	/**
	 * Written by the worker thread and read on the main thread by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives each service instance.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
}
