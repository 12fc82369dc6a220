/*
 * Runs playlist load, expand and save requests one at a time on a background worker and keeps the
 * resulting Playlist in a static field that getSharedPlaylist exposes. The load, expand and save
 * paths call setStatus, which stores the status in a field and in private SharedPreferences, so
 * the static readStatus helpers can report progress from any Context. Loading sets the shared
 * playlist. Expanding needs it loaded first, replaces it with an expanded copy and can then save
 * it, and saving writes it to a file. Outcomes go out as local broadcasts, and a CANCEL intent
 * flags the service, loader and expander from onStartCommand for the worker to check.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev691213.app840548.Playlist.PlaylistExpander;
import com.mivorio.dev691213.app840548.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and runs onHandleIntent on one worker thread in arrival order,
 * while onStartCommand runs on the main thread as each intent arrives; that split is why CANCEL
 * acts in onStartCommand and why the fields it touches are volatile.
 */
public class Audio556367_PlaylistManager extends IntentService
{   
    public Audio556367_PlaylistManager()
    {
        super("Audio556367_PlaylistManager");
    }
    
    // Action to load a playlist. Sets playlist as the current 'shared' playlist.  
    // Parameters: EXTRA_FILENAME, EXTRA_MAX_AGE_MILLISECS
    private static final String ACTION_LOAD = "com.mivorio.dev691213.app840548.Audio556367.PlaylistManager.action.LOAD";
    
    // Action to expand the playlist. The current 'shared' playlist must exist (i.e. previously loaded). The expanded playlist becomes the 'shared' playlist. 
    // Parameters: EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID, EXTRA_SAVE_AFTER_EXPANDING (optional), EXTRA_FILENAME (optional)
    private static final String ACTION_EXPAND = "com.mivorio.dev691213.app840548.Audio556367.PlaylistManager.action.EXPAND";
    
    // Action to save the playlist. The current 'shared' playlist must exist (i.e. previously loaded). Does not modify 'shared' playlist.
    // Parameters: EXTRA_FILENAME
    private static final String ACTION_SAVE = "com.mivorio.dev691213.app840548.Audio556367.PlaylistManager.action.SAVE";

    // Action to cancel a running operation (load or expand or save)
    private static final String ACTION_CANCEL = "com.mivorio.dev691213.app840548.Audio556367.PlaylistManager.action.CANCEL";
    
    // Parameters 
    private static final String EXTRA_FILENAME = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Public so receivers can read the playlist id carried by LOADED, EXPANDED and ERROR
     * broadcasts; ERROR includes it only when an id was known.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus constant's name(), so a receiver turns it back with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS";
    
    /**
     * Set in onCreate before any intent is handled; broadcasts sent through it reach only
     * receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    // For Load or Save operations only. Only one can be loaded/saved at a time.
    private volatile PlaylistLoader playlistLoader;
    
    // For Expand operations only. Each operation creates a new instance of the PlaylistExpander.
    private volatile PlaylistExpander playlistExpander;
    
    /**
     * In-memory copy of the last value given to setStatus; broadcasts read it for EXTRA_STATUS and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class; the load and expand paths check
     * it to report a cancellation instead of a result.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared start of every ACTION_ and BROADCAST_ string here, so a caller can match them by
     * prefix; the EXTRA_ keys use a different prefix and do not match it.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev691213.app840548.Audio556367.PlaylistManager.";
    }
    
    // Broadcasts sent when an operation finishes; NOT_LOADED and ERROR carry the status in EXTRA_STATUS
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev691213.app840548.Audio556367.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev691213.app840548.Audio556367.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev691213.app840548.Audio556367.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev691213.app840548.Audio556367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    static final String BROADCAST_ERROR = "com.mivorio.dev691213.app840548.Audio556367.PlaylistManager.broadcast.ERROR";
    
    /**
     * Replaces the shared playlist directly, with no status change and no broadcast.
     */
    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }
    
    // playlist currently 'shared' with the rest of the app
    private static Playlist sharedPlaylist;

    static Playlist getSharedPlaylist() { return sharedPlaylist; }
    
    /**
     * Reads the status persisted by setStatus, so it works from any ContextWrapper without a
     * reference to the service; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) 
        {   
            // A stored string that is not a PlaylistStatus name makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }  
        return status;     
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {   
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    // Intent to load the playlist in filename without an age limit. Once loaded, the current shared playlist is set to the loaded playlist and a broadcast sent.

    static Intent createLoadIntent(Context caller, String filename)
    {     
        // Names this class explicitly, so only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, caller, Audio556367_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off, because loadPlaylist tests age only when the limit is above
        // 0; without this extra onHandleIntent would use its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A running save is left to finish: the loader is cancelled only when the last status was
    	// not SAVING.
    	if (status != PlaylistStatus.SAVING) 
    	{
	    	if (playlistLoader != null)
	        {
	            if (playlistLoader.isPending() || playlistLoader.isRunning())
	            {
	                // Cancels the loader by setting its state directly, the same way
	                // onStartCommand does.
	                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
	            }
	        }
    	}
        
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                // An expander still pending or running is cancelled regardless of the status.
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
                // LOADING is persisted before the filename is checked, so callers polling
                // readStatus see it for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 1000*3600*24 = 86,400,000 ms (one day) applies only when the extra
                // is absent; createLoadIntent sets 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*3600*24);
                
                // A null or empty name ends the request with ERROR_LOADING; the error broadcast
                // then carries no filename if it was null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Blocks this worker thread; loadPlaylist sets the final status itself (FRESH,
                // STALE, NOT_FOUND or ERROR_LOADING) or leaves LOADING when its loader was
                // cancelled.
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of three cancellation signals wins over the result: the service flag, the
                // loader's state, or a cancelled expander still held in the field.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && 
                		(playlistExpander == null || !playlistExpander.isCancelled()))
                {
	                if (newPlaylist != null)
	                {
	                    onPlaylistLoaded(newPlaylist, filename);
	                }
	                // A null result is reported as NOT_LOADED with whatever status loadPlaylist
	                // left, e.g. STALE or NOT_FOUND, so receivers can tell why.
	                if (newPlaylist == null)
	                {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcaster.sendBroadcast(broadcastIntent);
	                }
                }
	                else 
	                {
	                	// A cancellation is reported through BROADCAST_ERROR with
	                	// CANCELLED_LOADING even if a playlist was loaded, and the shared playlist
	                	// is left unchanged.
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
            } 
            else if (ACTION_CANCEL.equals(action)) 
            {
                // nothing to do - cancellation handled in onStartCommand
            } 
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist expandedPlaylist = null;
                // Reads the static field once, so the whole expand works on one playlist object
                // even if the field is replaced meanwhile.
                Playlist currentPlaylist = sharedPlaylist;
                String playlistId = null;
                if (currentPlaylist != null) 
                {
                	playlistId = currentPlaylist.id;
	                // Missing resource-id extras read as 0.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
	                final String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
	                // True only when the flag extra is set and the filename is not ""; a null
	                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
	                final boolean saveAtEnd = !"".equals(filenameToSaveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                // A CANCEL that arrived before this point stops the expand before any
	                // resources are read.
	                if (cancelled)
	                {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, currentPlaylist.id);
	                	return;
	                }
	                else if (currentPlaylist != null)
	                {
	                	Resources resources = getResources();
	                	if (resources != null)
	                	{
		                    // Each request stores a new expander in the field, so a CANCEL
		                    // arriving from now on reaches this one.
		                    playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		                    if (playlistExpander != null)
		                    {
			                    // The four arrays come from the resource ids in the intent and are
			                    // passed to expand in the same order: files, titles, descriptions,
			                    // track types.
			                    String[] fileArray = resources.getStringArray(filesResId);
			                    String[] titleArray = resources.getStringArray(titlesResId);
			                    String[] descriptionArray = resources.getStringArray(descriptionsResId);
			                    String[] trackTypeArray = resources.getStringArray(trackTypesResId);
			                    
			                    // Metadata is copied from the current playlist so the expanded one
			                    // keeps its link, description, title and author.
			                    playlistExpander.link = currentPlaylist.link;
			                    playlistExpander.description = currentPlaylist.description;
			                    playlistExpander.title = currentPlaylist.title;
			                    playlistExpander.author = currentPlaylist.author;
			                    // Runs the expansion synchronously on the worker thread; build()
			                    // then produces the new Playlist.
			                    expandedPlaylist = playlistExpander.expand(
			                            fileArray, titleArray, descriptionArray, trackTypeArray).build();
		                    }
	                	}
	                }
                
	                // the expander may have been cancelled meanwhile; report the cancellation instead of the result 
	                if (playlistExpander != null && playlistExpander.isCancelled()) 
	                {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                	return;
	                }
            
	                // A null result, e.g. when getResources() returned null, is reported as
	                // ERROR_EXPANDING with the playlist id.
	                if (expandedPlaylist != null)
	                {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    
	                    // AudioService is passed the playlist as it was before expansion, before
	                    // the shared playlist is replaced below.
	                    AudioService.onPlaylistExpanded(currentPlaylist);
	    
	                    // Replaces the shared playlist and broadcasts EXPANDED before any save
	                    // starts, so receivers get the result without waiting for the file write.
	                    onPlaylistExpanded(expandedPlaylist);
	                    
	                    if (saveAtEnd) 
	                    {
	                        // savePlaylist sends its own SAVED or ERROR broadcast and moves the
	                        // status on from EXPANDED.
	                        savePlaylist(expandedPlaylist, filenameToSaveTo);
	                    }
	                } 
	                else 
	                {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
                }
                else
                {
                    // Expanding needs a previously loaded shared playlist; without one the error
                    // broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
             else if (ACTION_SAVE.equals(action))
            {
                 setStatus(PlaylistStatus.SAVING);
 
                final String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
    
                // Saves whatever playlist is shared at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(sharedPlaylist, filenameToSaveTo);
            } 
        }
    }
    
    /**
     * Reports the current status in EXTRA_STATUS, so setStatus must be called first; filename and
     * id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);          	
    }

    private static final String PREF_NAME = "com.mivorio.dev691213.app840548.Audio556367.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Updates the field and the preference together, so readStatus in other components agrees with
     * status inside the service.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(PREF_STATUS, status.name());
                // commit synchronously to ensure state is saved
                spe.commit();
            }
        }
    }

    // loads the playlist in filename; returns null if cancelled, stale or not loadable
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {    
        // Replacing the field lets a CANCEL from onStartCommand reach the loader doing this load.
        playlistLoader = new PlaylistLoader();
        
        if (playlistLoader != null)
        {   
            try
            {
                // Taken before loading starts, so the age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);
                // loading may have been cancelled or may have failed
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) 
                {
                	// A failure sets ERROR_LOADING; a plain cancellation returns null without a
                	// status change, leaving LOADING.
                	if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                	return null;
                }
 
                final long lastModifiedMillisecs = playlistLoader.timestamp;
                final long ageMillisecs = now - lastModifiedMillisecs;
                // Checked only for a positive limit. Example: now = 10,000 and timestamp = 4,000
                // give an age of 6,000, which with a limit of 5,000 is STALE; a timestamp later
                // than now gives a negative age and is also STALE.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                // The status becomes FRESH only after getPlaylist returns.
                Playlist playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                // AudioService is told here, before onHandleIntent checks for cancellation, so it
                // is notified even for a load that is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
                
                return playlist;
            }
            catch (FileNotFoundException exc)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }            
        }
        return null;
    }
    
    private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo)
    {
        // The checks run before the status becomes SAVING, so an invalid request goes straight to
        // ERROR_SAVING.
        if (playlistToSave == null || filenameToSaveTo == null || "".equals(filenameToSaveTo))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSaveTo, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A loader built around the playlist does the writing; it replaces the field, so a CANCEL
        // or onDestroy sees this loader.
        playlistLoader = new PlaylistLoader(playlistToSave);
        
        if (playlistLoader != null)
        {
            try
            {
                playlistLoader.save(this, filenameToSaveTo); 
                // SAVED is set only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filenameToSaveTo);
                broadcaster.sendBroadcast(broadcastIntent); 
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filenameToSaveTo, null);
            }
        }
    }
  
    /**
     * Sets the shared playlist before sending LOADED, so a receiver calling getSharedPlaylist gets
     * the new one.
     */
    private void onPlaylistLoaded(Playlist loadedPlaylist, String filename)
    {
        if (loadedPlaylist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio556367_PlaylistManager.sharedPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent); 
        }
    }
        
    /**
     * Same order as onPlaylistLoaded: the expanded playlist becomes shared before EXPANDED is
     * sent; this broadcast carries no filename.
     */
    private void onPlaylistExpanded(Playlist expandedPlaylist)
    {
        if (expandedPlaylist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio556367_PlaylistManager.sharedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent); 
        }
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, ahead of the worker queue, so a
     * CANCEL takes effect while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) 
            {
                // The flag is set first, so the worker's later checks see it even when no loader
                // or expander exists yet.
                cancelled = true;
                if (playlistLoader != null)
                {
                    // Unlike onDestroy, this cancels the loader even during a save.
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                	playlistExpander.cancel();
                }
                // Stops the service; onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
